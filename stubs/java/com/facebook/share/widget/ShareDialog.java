// Stands in for the Facebook SDK's ShareDialog (com.facebook.share.widget) on a device without the
// Facebook app: no content can be shown, so canShow answers false and show fails.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public class ShareDialog {

    /**
     * The request code the dialog's activity result comes back with.
     */
    private static final int REQUEST_CODE = 0xface;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(Object content) {
        throw new FacebookException("The Facebook app is not installed.");
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }
}
