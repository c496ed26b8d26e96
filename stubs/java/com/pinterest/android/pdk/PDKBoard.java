// Stands in for the Pinterest SDK's PDKBoard (com.pinterest.android.pdk): one of the user's
// boards.
package com.pinterest.android.pdk;

public class PDKBoard {

    private final String uid;
    private final String name;

    public PDKBoard(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }
}
