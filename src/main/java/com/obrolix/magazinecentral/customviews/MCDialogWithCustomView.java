package com.obrolix.magazinecentral.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.interfaces.DialogSelectionListener;

/**
 * A dialog with a title around the given view (a list, for instance) and one button, which closes
 * it and reports the dialog's selection type to the listener.
 */
public class MCDialogWithCustomView {

    private final AlertDialog dialog;

    public MCDialogWithCustomView(Context context, final DialogSelectionListener listener, final Constants.SelectionType selectionType,
                                  String title, String buttonText, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                listener.dialogSelectionCallback(selectionType);
            }
        });
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
