// Stands in for QuickAction of the QuickAction library (me.piruin.quickaction): a popup under an
// anchor view showing its items' icons in a row; a tap reports the item to the listener and
// closes the popup.
package me.piruin.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction extends PopupWindow {

    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    private final Context context;
    private final LinearLayout row;
    private OnActionItemClickListener listener = null;

    public QuickAction(Context context) {
        super(new LinearLayout(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.context = context;
        row = (LinearLayout) getContentView();
        row.setOrientation(LinearLayout.HORIZONTAL);
        // With a background, a touch outside the focusable popup closes it.
        setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
    }

    public void addActionItem(final ActionItem item) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(item.getIconResId());
        icon.setContentDescription(item.getTitle());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item);
                }
                dismiss();
            }
        });
        row.addView(icon);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
