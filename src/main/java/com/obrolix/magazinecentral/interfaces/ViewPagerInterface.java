package com.obrolix.magazinecentral.interfaces;

import android.view.View;

/**
 * The class <code>ViewPagerInterface</code> handles the custom view pager events.
 */
public interface ViewPagerInterface {

    /**
     * Disable scrolling, swiping of the viewpager items.
     */
    void disable();

    /**
     * Enable scrolling, swiping of the viewpager items.
     */
    void enable();

    /**
     * Handles the zoom values and passes to the current zoom value to respective listener
     */
    void updateZoomValue(float zoomValue);

    /**
     * Handles interception on the zoom values
     * @param view
     */
    void enablePinch(View view);

    /**
     * Listener for tap events
     */
    void onSingleTapConfirmed();

    /**
     * Gets the position of the tapped thumbnail, as opposed to jumping by page index or page name.
     */
    void thumbTapped(int pos);
}
