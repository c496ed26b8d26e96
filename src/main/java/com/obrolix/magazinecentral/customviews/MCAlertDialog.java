package com.obrolix.magazinecentral.customviews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.interfaces.AlertDialogSelectionListener;

/**
 * The app's alert: a title, a message and one OK button, shown only when no other is. alertDialog
 * is the one shown, so a screen can dismiss it when it goes away; isAlertDialogShown stays true
 * until it closes.
 */
public class MCAlertDialog {

    public static AlertDialog alertDialog = null;
    public static boolean isAlertDialogShown = false;
    /**
     * Told when OK is pressed on an alert shown by showAlertDialogWithCallback; set it before.
     */
    public static AlertDialogSelectionListener listener = null;

    public static void showAlertDialog(Context context, String title, String message) {
        show(context, title, message, null);
    }

    public static void showAlertDialogWithCallback(Context context, String title, String message) {
        show(context, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.alertDialogCallback();
            }
        });
    }

    private static void show(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        // One alert at a time on a screen: failed requests would otherwise stack copies of the same
        // one. An alert left on a screen that is gone (recreated on a rotation) blocks none.
        Activity owner = (alertDialog == null) ? null : alertDialog.getOwnerActivity();
        if (isAlertDialogShown && alertDialog.isShowing() && (owner == null || !owner.isDestroyed())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The button closes the alert whether or not it has a listener.
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog == alertDialog) {
                    isAlertDialogShown = false;
                }
            }
        });
        alertDialog = builder.create();
        if (context instanceof Activity) {
            alertDialog.setOwnerActivity((Activity) context);
        }
        alertDialog.show();
        isAlertDialogShown = true;
    }
}
