/*
 * Wraps ViewPager with two touch gates: paging swipes are not intercepted while updateZoomValue
 * reports a zoom above 1.0, and userInteraction can turn off the pager's own touch handling.
 * enable and disable switch requestDisallowInterceptTouchEvent on and off. The other interface
 * methods do nothing.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

public class CustomViewPager extends ViewPager implements ViewPagerInterface {

    private boolean enabled = false;
    private float zoomValue = 1.0f;
    public boolean userInteraction = true;

    public CustomViewPager(Context context) {
        super(context);
    }



    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // When the view is zoomed in, this returns false, so child views get the drag instead
            // of the pager turning the page.
            return !(zoomValue > 1.0f) && super.onInterceptTouchEvent(ev);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // When userInteraction is false, the method returns false and the pager ignores the
            // gesture.
            return userInteraction && super.onTouchEvent(event);
        }catch (Exception exec){
            exec.printStackTrace();
        }
        return true;
    }

    @Override
    public void enable() {
        // The enabled flag starts false, so disable has no effect until enable has run once.
        // Repeated calls in the same state do nothing.
        if(!enabled)
        {
            this.requestDisallowInterceptTouchEvent(false);
            enabled = true;
        }
    }

    @Override
    public void disable() {

        if(enabled)
        {
            this.requestDisallowInterceptTouchEvent(true);
            enabled = false;
        }
    }

    @Override
    public void thumbTapped(int position) {

    }

    @Override
    public void enablePinch(View pinchView) {

    }

    @Override
    public void updateZoomValue(float zoomVal) {
        zoomValue = zoomVal;
    }

    @Override
    public void onSingleTapConfirmed() {

    }
}
