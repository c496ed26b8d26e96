// Stands in for the Facebook SDK's ShareDialog (com.facebook.share.widget) on a device with the
// Facebook app: canShow answers true, and show starts that app's share screen for a result, with the
// content in the intent's extras. The result the screen gives comes back through the activity's
// onActivityResult to CallbackManager, which hands it to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {

    /** The Facebook app, whose share screen show starts. */
    public static final String FACEBOOK_APP = "com.facebook.katana";
    private static final String SHARE_ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";

    /**
     * The request code the dialog's activity result comes back with.
     */
    private static final int REQUEST_CODE = 0xface;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    /**
     * Photos go as the extras "photos" (bitmaps) and "captions"; a link as "link" (a Uri) and
     * "quote".
     */
    public void show(Object content) {
        Intent intent = new Intent(SHARE_ACTION).setPackage(FACEBOOK_APP);
        if (content instanceof SharePhotoContent) {
            ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
            ArrayList<String> captions = new ArrayList<String>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                photos.add(photo.getBitmap());
                captions.add(photo.getCaption());
            }
            intent.putParcelableArrayListExtra("photos", photos);
            intent.putStringArrayListExtra("captions", captions);
        } else {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.putExtra("link", link.getContentUrl());
            intent.putExtra("quote", link.getQuote());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }
}
