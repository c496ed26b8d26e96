package com.obrolix.magazinecentral.forlinkedintesting;

import com.google.gson.annotations.SerializedName;

/**
 * LinkedIn's answer for the signed-in member: the member's id.
 */
public class UserData {

    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
