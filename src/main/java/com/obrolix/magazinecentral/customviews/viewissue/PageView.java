/*
 * Shows one magazine page as a zoomable layer: the constructor decodes the page image, fits it to
 * the screen, then places hotspot and interactivity views on a centred RelativeLayout, scaling
 * their coordinates to the fitted image. displayImage must run first, because the other two
 * display methods read the scaledWidth and scaledHeight it sets. The view is its own ZoomView
 * listener, so every zoom callback goes to hideInteractivities, which hides InteractivityView
 * children (pausing a playing video) once zoom rises above 1 and shows them again back at 1. A
 * confirmed single tap briefly shows the hotspot highlights and forwards the tap to the
 * ViewPagerInterface unless the static handleEvent flag was cleared.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Hotspot;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

import java.io.File;

public class PageView extends ZoomView implements ZoomView.ZoomViewListener {

    public Page page = null;
    Content content = null;
    ViewPagerInterface viewPagerInterface = null;
    public RelativeLayout mainLayout = null;
    int originalWidth = -1;
    int originalHeight = -1;

    double xScale, yScale, scale;
    GestureDetector mGesture = null;

    int scaledWidth, scaledHeight;

    boolean isShownInteractivites = false;

    ImageView imageView;

    private Handler handler = new Handler();

    public PageView(Context context, Page page, Content content, ViewPagerInterface viewPagerInterface) {
        super(context);

        mGesture = new GestureDetector(context, new GestureListener());

        // Keeps a Page built by the Page copy constructor rather than the instance passed in.
        this.page = new Page(page);
        this.content = content;
        this.viewPagerInterface = viewPagerInterface;

        mainLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setGravity(Gravity.CENTER);

        PageView.this.requestDisallowInterceptTouchEvent(true);

        PageView.this.addView(mainLayout);

        // Routes ZoomView's zoom and tap callbacks back into this class.
        setListner(this);

        // An exception in any step skips the steps after it, leaving the page partly built; the
        // catch keeps the constructor from failing.
        try {

            displayImage();

            displayHotspots();

            displayInteractivities();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void displayImage() {

        imageView = new ImageView(getContext());

        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(GlobalContent.issueFolderPath + content.getId() + "/" + page.imageName + "." + page.imageType, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or undecodable image leaves the page blank at the issue's page size, so its
        // hotspots and interactivities are still placed.
        originalWidth = bitmap == null ? GlobalContent.width : bitmap.getWidth();
        originalHeight = bitmap == null ? GlobalContent.height : bitmap.getHeight();

        // Fits the image inside the screen by taking the smaller ratio, keeping its aspect ratio;
        // e.g. a 1080x1920 screen and a 1536x2048 image give 0.703 and 0.9375, so the scale is
        // 0.703 and the image is shown at 1080x1440.
        xScale = GlobalContent.screenWidth / (double) originalWidth;
        yScale = GlobalContent.screenHeight / (double) originalHeight;

        if (xScale < yScale) {
            scale = xScale;
        } else {
            scale = yScale;
        }

        scaledWidth = (int) (originalWidth * scale);
        scaledHeight = (int) (originalHeight * scale);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);

        imageView.setImageBitmap(bitmap);

        mainLayout.addView(imageView);
    }

    public void displayHotspots() {

        // Hotspot coordinates are in the issue's page space (GlobalContent.width by height) and
        // are mapped to the fitted image; e.g. a page width of 1536 shown 1080 wide turns hotspot
        // x 768 into 540. These locals hide the double fields of the same name.
        float xScale = (float) scaledWidth / GlobalContent.width;
        float yScale = (float) scaledHeight / GlobalContent.height;

        for (Hotspot oHotspot : page.getHotspots()) {

            Hotspot hotspot = new Hotspot(oHotspot);

            // The scaled flag stops a hotspot whose copy is already marked scaled from being
            // scaled a second time.
            if (!hotspot.scaled) {
                hotspot.setX((int) (hotspot.getX() * xScale));
                hotspot.setY((int) (hotspot.getY() * yScale));
                hotspot.setWidth((int) (hotspot.getWidth() * xScale));
                hotspot.setHeight((int) (hotspot.getHeight() * yScale));

                hotspot.scaled = true;
            }

            HotspotView hotspotView = new HotspotView(getContext(), hotspot, content.getId());

            RelativeLayout.LayoutParams hotspotLayoutParams = new RelativeLayout.LayoutParams(hotspot.getWidth(), hotspot.getHeight());
            hotspotLayoutParams.setMargins(hotspot.getX(), hotspot.getY(), 0, 0);
            hotspotView.setLayoutParams(hotspotLayoutParams);

            mainLayout.addView(hotspotView);

        }
    }

    /**
     * Each holds only the most recently created view of its kind; earlier ones stay reachable only
     * as children of mainLayout.
     */
    public InteractivityView iv = null;
    public AudioInteractivityView aiv = null;

    public void displayInteractivities() {

        float xScale = (float) scaledWidth / GlobalContent.width;
        float yScale = (float) scaledHeight / GlobalContent.height;

        if (page.getActivities() == null)
            return;

        for (Interactivity oInteractivity : page.getActivities()) {

            Interactivity interactivity = new Interactivity(oInteractivity);

            // Set as soon as the page has any interactivity, even one whose audio file is missing
            // and so never gets a view; hideInteractivities reads it as whether interactivities
            // are currently showing.
            isShownInteractivites = true;

            if (!interactivity.scaled) {
                interactivity.x = (int) (interactivity.x * xScale);
                interactivity.y = (int) (interactivity.y * yScale);
                interactivity.width = (int) (interactivity.width * xScale);
                interactivity.height = (int) (interactivity.height * yScale);

                interactivity.scaled = true;
            }

            // Type 4 with at least one item becomes an audio view, and only if its first item's
            // source file exists on disk, otherwise nothing is added; every other interactivity,
            // including type 4 with no items, becomes an InteractivityView.
            if (interactivity.type == 4 && interactivity.items.size() > 0) {

                InteractivityItem interactivityItem = interactivity.items.get(0);

                File file = new File(interactivityItem.source);

                if (file.exists()) {
                    aiv = new AudioInteractivityView(getContext(), interactivity, content, page.imageName);

                    RelativeLayout.LayoutParams interactivityLayoutParams = new RelativeLayout.LayoutParams(interactivity.width, interactivity.height);

                    interactivityLayoutParams.setMargins(interactivity.x, interactivity.y, 0, 0);
                    aiv.setLayoutParams(interactivityLayoutParams);

                    mainLayout.addView(aiv);
                }

            } else {
                iv = new InteractivityView(getContext(), interactivity, content, page.imageName);

                RelativeLayout.LayoutParams interactivityLayoutParams = new RelativeLayout.LayoutParams(interactivity.width, interactivity.height);

                interactivityLayoutParams.setMargins(interactivity.x, interactivity.y, 0, 0);
                iv.setLayoutParams(interactivityLayoutParams);

                mainLayout.addView(iv);
            }

        }
    }

    /**
     * Acts only at the two transitions: above zoom 1 while shown hides them, exactly 1 while
     * hidden shows them; calls in between change nothing. The exact class comparison touches only
     * children whose runtime class is InteractivityView itself. isZoomed is what triggerVideo
     * checks.
     */
    public void hideInteractivities() {
        if (zoom > 1 && isShownInteractivites) {

            for (int i = 0; i < mainLayout.getChildCount(); i++) {

                if (mainLayout.getChildAt(i).getClass().equals(InteractivityView.class)) {
                    InteractivityView mInteractivityView = (InteractivityView) mainLayout.getChildAt(i);
                    if (mInteractivityView.videoView != null && mInteractivityView.videoView.isPlaying()) {

                        mInteractivityView.videoView.pause();

                    }
                    mInteractivityView.setVisibility(View.GONE);
                }
            }
            isShownInteractivites = false;
            isZoomed = true;
        } else if (zoom == 1.0f && !isShownInteractivites) {

            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                if (mainLayout.getChildAt(i).getClass().equals(InteractivityView.class)) {
                    mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            isShownInteractivites = true;
            isZoomed = false;
        }

        // Runs on every call, whichever branch above was taken, building a fresh
        // AudioInteractivityView with a null second argument just to call
        // setIconForPlayAudioButton.
        AudioInteractivityView mAudioInteractivityView = new AudioInteractivityView(getContext(), null);
        mAudioInteractivityView.setIconForPlayAudioButton();
    }

    /**
     * All three zoom callbacks funnel into hideInteractivities and ignore the zoom and focus
     * values passed in.
     */
    @Override
    public void onZoomStarted(float zoom, float zoomFocusX, float zoomFocusY) {
        hideInteractivities();
    }

    @Override
    public void onZooming(float zoom, float zoomFocusX, float zoomFocusY) {
        hideInteractivities();
    }

    @Override
    public void onZoomEnded() {
        hideInteractivities();
    }


    /**
     * Static, so shared by every PageView; while it is false the next confirmed single tap is not
     * forwarded and resets it to true.
     */
    public static boolean handleEvent = true;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            showHotspotsBackground();

            // Hotspot highlights are shown whether or not the tap is forwarded.
            if (handleEvent)
                viewPagerInterface.onSingleTapConfirmed();
            else
                handleEvent = true;
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return super.onDown(event);
        }
    }

    public boolean isZoomed = false;

    /**
     * Feeds every event to the gesture detector before ZoomView's handling, so tap detection sees
     * the raw screen position, not the point ZoomView later remaps into the zoomed content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {

            Log.d("PageView", "Cancel");
        }

        mGesture.onTouchEvent(event);

        return super.dispatchTouchEvent(event);

    }

    /**
     * Unlike the gesture path, this tap always reaches the ViewPagerInterface, regardless of
     * handleEvent.
     */
    @Override
    public void onReceivedSingleTap() {

        showHotspotsBackground();

        viewPagerInterface.onSingleTapConfirmed();
    }

    /**
     * Only when not zoomed: finds the first InteractivityView child and plays it when its first
     * item's vSource is empty and its type is not 5, then stops looking either way. A child with
     * no items throws inside the try and is skipped.
     */
    public void triggerVideo() {

        if (!isZoomed) {
            for (int i = 0; i < mainLayout.getChildCount(); i++) {

                if (mainLayout.getChildAt(i).getClass().getName()
                        .equalsIgnoreCase(InteractivityView.class.getName())) {
                    InteractivityView iv = (InteractivityView) mainLayout
                            .getChildAt(i);

                    try {

                        if (iv.interactivity.items.get(0).vSource.length() == 0 && iv.interactivity.type != 5) {
                            iv.playVideo();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                }
            }
        }
    }

    public void hideHotspotsBackground() {
        if (mainLayout != null) {
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                if (mainLayout.getChildAt(i).getClass().getName()
                        .equalsIgnoreCase(HotspotView.class.getName())) {
                    mainLayout.getChildAt(i).setVisibility(View.GONE);

                }
            }
        }
    }

    /**
     * Each call cancels the hide an earlier call posted and posts another after 3000 ms.
     */
    public void showHotspotsBackground() {
        if (mainLayout != null) {
            for (int i = 0; i < mainLayout.getChildCount(); i++) {
                if (mainLayout.getChildAt(i).getClass().getName()
                        .equalsIgnoreCase(HotspotView.class.getName())) {
                    mainLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }

        // hide the hotspot highlights again after three seconds
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHotspotsBackground();
            }
        }, 3 * 1000);

    }

    public void hotspotTouched() {
    }

    public void resize() {
    }
}
