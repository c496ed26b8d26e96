/*
 * A single no-argument callback that reports an alert dialog's selection.
 */
package com.obrolix.magazinecentral.interfaces;

public interface AlertDialogSelectionListener {
    public void alertDialogCallback();
}
