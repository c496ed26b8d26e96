/*
 * A single callback that reports the Constants.SelectionType chosen in a dialog.
 */
package com.obrolix.magazinecentral.interfaces;

import com.obrolix.magazinecentral.constants.Constants;

public interface DialogSelectionListener {
    public void dialogSelectionCallback(Constants.SelectionType selectionType);
}
