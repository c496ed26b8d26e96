package com.obrolix.magazinecentral.forlinkedintesting;

import com.google.gson.annotations.SerializedName;

/**
 * LinkedIn's answer to the authorization-code exchange: the access token.
 */
public class AccessTokenResponseBean {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
