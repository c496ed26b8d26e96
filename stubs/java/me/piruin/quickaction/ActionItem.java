// Stands in for ActionItem of the QuickAction library (me.piruin.quickaction): one entry of a
// QuickAction popup, an id with a title and an icon.
package me.piruin.quickaction;

public class ActionItem {

    private final int actionId;
    private final String title;
    private final int iconResId;

    public ActionItem(int actionId, String title, int iconResId) {
        this.actionId = actionId;
        this.title = title;
        this.iconResId = iconResId;
    }

    public int getActionId() {
        return actionId;
    }

    String getTitle() {
        return title;
    }

    int getIconResId() {
        return iconResId;
    }
}
