// Stands in for the Facebook SDK's CallbackManager (com.facebook): it hands the activity result of
// a share dialog to the callback registered for that dialog's request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    private final Map<Integer, FacebookCallback<Sharer.Result>> callbacks = new HashMap<Integer, FacebookCallback<Sharer.Result>>();

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, FacebookCallback<Sharer.Result> callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Returns false when the result is not a registered dialog's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Sharer.Result> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(new Sharer.Result());
        } else {
            callback.onCancel();
        }
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
