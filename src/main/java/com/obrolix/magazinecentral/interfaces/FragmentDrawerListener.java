package com.obrolix.magazinecentral.interfaces;

import android.view.View;

/**
 * The host implements this to respond to navigation drawer item picks.
 */
public interface FragmentDrawerListener {

    /**
     * Callback for fragment listener when one of the menu item is selected.
     *
     * @param view
     * @param position
     */
    public void onDrawerItemSelected(View view, int position);
}
