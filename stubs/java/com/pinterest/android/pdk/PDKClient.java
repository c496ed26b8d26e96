// Stands in for the Pinterest SDK's PDKClient (com.pinterest.android.pdk): the sign-in service is
// not rebuilt here, so sign-in is refused and, with no one signed in, every request fails through
// its callback's onFailure.
package com.pinterest.android.pdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class PDKClient {

    public static final String PDKCLIENT_PERMISSION_READ_PUBLIC = "read_public";
    public static final String PDKCLIENT_PERMISSION_WRITE_PUBLIC = "write_public";

    private static PDKClient instance = null;
    private static boolean debugMode = false;

    private final String appId;

    private PDKClient(String appId) {
        this.appId = appId;
    }

    public static PDKClient configureInstance(Context context, String appId) {
        instance = new PDKClient(appId);
        return instance;
    }

    /**
     * Null until configureInstance has run.
     */
    public static PDKClient getInstance() {
        return instance;
    }

    /**
     * When on, each failure is also logged.
     */
    public static void setDebugMode(boolean debugMode) {
        PDKClient.debugMode = debugMode;
    }

    /**
     * Would restore a saved session; none is ever saved here.
     */
    public void onConnect(Context context) {
    }

    public void login(Context context, List<String> permissions, PDKCallback callback) {
        fail(callback, "Sign-in to app " + appId + " with " + permissions + " was refused.");
    }

    /**
     * No sign-in is ever started, so there is no answer to take in.
     */
    public void onOauthResponse(int requestCode, int resultCode, Intent data) {
    }

    public void getMyBoards(String fields, PDKCallback callback) {
        fail(callback, "Not signed in.");
    }

    public void createPin(String note, String boardId, String imageUrl, String link, PDKCallback callback) {
        fail(callback, "Not signed in.");
    }

    private void fail(PDKCallback callback, String message) {
        if (debugMode) {
            Log.d("PDKClient", message);
        }
        callback.onFailure(new PDKException(message));
    }
}
