/*
 * Shows two pages side by side. Each page is fitted into half the screen width and the full screen
 * height, with hotspot and interactivity overlays placed over its image. The constructor builds a
 * RelativeLayout that holds a centered horizontal LinearLayout, with a small placeholder on top.
 * displayImage or displaySmallImage then starts a LoadImage task, which decodes both page files
 * off the UI thread and, in onPostExecute, fills the row with a left and a right RelativeLayout.
 * Zoom callbacks hide interactivities while zoomed in and restore them at zoom 1, and single taps
 * briefly reveal hotspots before notifying the pager.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Hotspot;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;

import java.io.File;

public class LandscapePageView extends ZoomView implements ZoomView.ZoomViewListener {

    /**
     * Either page may be null; a null side is shown as an empty half-width slot and gets no
     * hotspots or interactivities.
     */
    public Page leftPage;
    public Page rightPage;
    Content content = null;
    ViewPagerInterface viewPagerInterface = null;
    /**
     * Detects confirmed single taps from the events that dispatchTouchEvent passes to it.
     */
    GestureDetector mGesture = null;
    ImageView leftImageView;
    ImageView rightImageView;
    ImageView placeHolder;
    public RelativeLayout leftLayout;
    public RelativeLayout rightLayout;
    LinearLayout mainLayout = null;
    RelativeLayout superLayout = null;
    /**
     * Created with no arguments, so it is bound to the looper of the thread that constructs this
     * view; the delayed hotspot hide runs there.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the task started by displayImage or displaySmallImage; displayLeftImage and
     * displayRightImage start a local task instead.
     */
    LoadImage loadImage;
    /**
     * Point at the last InteractivityView added to the left and the right page by the newest load;
     * earlier ones stay in their layouts but are no longer referenced here.
     */
    public InteractivityView liv = null, riv = null;
    /**
     * Becomes true when hideInteractivities hides overlays at zoom above 1 and false when it
     * restores them at zoom 1; triggerVideo does nothing while it is true.
     */
    public boolean isZoomed = false;
    /**
     * Tracks whether interactivity overlays are visible, so hideInteractivities acts only on a
     * change of zoom state; it starts false, and each interactivity a load places sets it true.
     */
    private boolean isShownInteractivites;
    /**
     * Static, so every instance shares one flag; when false, the next confirmed tap in
     * GestureListener skips the pager callback and sets the flag back to true.
     */
    public static boolean handleEvent=true;


    /**
     * Builds only the ZoomView base and leaves every field below at its declared default: no
     * layouts, pages or gesture detector.
     */
    public LandscapePageView(Context context) {
        super(context);
    }

    /**
     * Sets up the view tree without loading any image; the placeholder stays over the empty row
     * until a LoadImage finishes.
     */
    public LandscapePageView(Context context, Page leftPage, Page rightPage, Content content, ViewPagerInterface viewPagerInterface) {
        super(context);
        mGesture = new GestureDetector(context, new GestureListener());

        // A null page stays null; any other page is wrapped in a new Page built from the given
        // one, so this view holds its own Page object.
        if (leftPage == null) {
            this.leftPage = leftPage;
        } else {
            this.leftPage = new Page(leftPage);
        }

        if (rightPage == null) {
            this.rightPage = rightPage;
        } else {
            this.rightPage = new Page(rightPage);
        }

        this.content = content;
        this.viewPagerInterface = viewPagerInterface;
        // superLayout fills this view and hosts both the page row and the placeholder; mainLayout
        // centers the two page layouts side by side, horizontally and vertically.
        superLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        superLayout.setLayoutParams(lp);


        mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainLayout.setLayoutParams(lp1);
        // Asks ancestor views not to intercept touch events, so gestures reach this view and its
        // zoom handling.
        this.requestDisallowInterceptTouchEvent(true);
        superLayout.addView(mainLayout);

        addView(superLayout);
        // Hands this view to ZoomView's setListner, which matches the ZoomViewListener callbacks
        // implemented below.
        setListner(LandscapePageView.this);
        // The LoadImage constructor replaces these two image views before anything is added, so
        // the ones created here never reach the screen.
        leftImageView = new ImageView(context);
        rightImageView = new ImageView(context);
        placeHolder=new ImageView(context);
        placeHolder.setImageResource(R.drawable.action_bar_holo_dark_style);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(100, 100);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeHolder.setLayoutParams(lp2);
        // It is added after mainLayout, so the 100 by 100 placeholder draws above the page row
        // until onPostExecute removes it.
        superLayout.addView(placeHolder);
    }

    /**
     * Clears the current page layouts and then the row. LoadImage calls it before adding its own
     * layouts, so pages from an earlier load do not stay next to the new ones.
     */
    public void dismissAllViews() {
        if (leftLayout != null)
            leftLayout.removeAllViews();
        if (rightLayout != null)
            rightLayout.removeAllViews();
        if (mainLayout != null)
            mainLayout.removeAllViews();

    }


    /**
     * Loads both pages at full resolution; doInBackground builds its paths from leftPage and
     * rightPage, not from the string passed here.
     */
    public void displayImage() {
        loadImage = new LoadImage(true);
        loadImage.isSmall = false;
        loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Same as displayImage, but isSmall is set, so each file name gets a _t suffix before the
     * extension.
     */
    public void displaySmallImage() {
        loadImage = new LoadImage(true);
        loadImage.isSmall = true;
        loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Starts a task that lays out both pages, not only the left one. doInBackground reads the
     * pages rather than the path passed here, and isSmall keeps its default of false, so the
     * full-size files are used.
     */
    public void displayLeftImage() {
        LoadImage loadImage = new LoadImage(true);
        if (leftPage == null) {
            loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalContent.issueFolderPath + content.getId() + "/" + leftPage.imageName + "." + leftPage.imageType);

        }
    }

    /**
     * Like displayLeftImage, this lays out both pages from their full-size files.
     */
    public void displayRightImage() {
        LoadImage loadImage = new LoadImage(false);
        if (rightPage == null) {
            loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            loadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalContent.issueFolderPath + content.getId() + "/" + rightPage.imageName + "." + rightPage.imageType);

        }
    }

    /**
     * Each zoom callback defers to hideInteractivities, which reads the current zoom and changes
     * the overlays only when zoom moves between exactly 1 and above 1.
     */
    @Override
    public void onZoomStarted(float zoom, float zoomx, float zoomy) {
        hideInteractivities();
    }

    @Override
    public void onZooming(float zoom, float zoomx, float zoomy) {
        hideInteractivities();
    }

    @Override
    public void onZoomEnded() {
        hideInteractivities();
    }

    /**
     * Unlike GestureListener.onSingleTapConfirmed, this callback always notifies the pager and
     * ignores handleEvent; it also restarts the hotspot hide timer.
     */
    @Override
    public void onReceivedSingleTap() {
        showHotspotsBackground();
        viewPagerInterface.onSingleTapConfirmed();

    }

    /**
     * Every event goes through the gesture detector first, but its result is ignored, so the
     * normal dispatch below still decides which view consumes the event. ACTION_CANCEL is only
     * logged and is passed on like any other event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d("LandscapePageView", "Cancel");
        }
        mGesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Zoom above 1 with overlays shown pauses any playing video and hides each InteractivityView;
     * zoom exactly 1 with overlays hidden shows them again. Any other combination leaves the views
     * alone. For example, zooming to 1.5 and then 2.0 hides them once, and returning to 1 restores
     * them once.
     */
    public void hideInteractivities() {
        if (zoom > 1 && isShownInteractivites) {
            if (leftLayout != null) {
                for (int i = 0; i < leftLayout.getChildCount(); i++) {
                    // Matches the exact class, so a child whose class only extends
                    // InteractivityView is neither paused nor hidden here.
                    if (leftLayout.getChildAt(i).getClass().equals(InteractivityView.class)) {
                        InteractivityView interactive = (InteractivityView) leftLayout.getChildAt(i);
                        if (interactive.videoView != null) {
                            if (interactive.videoView.isPlaying()) {
                                interactive.videoView.pause();
                            }
                        }
                        interactive.setVisibility(View.GONE);
                    }
                }
            }
            if (rightLayout != null) {
                for (int i = 0; i < rightLayout.getChildCount(); i++) {
                    if (rightLayout.getChildAt(i).getClass().equals(InteractivityView.class)) {
                        InteractivityView interactive = (InteractivityView) rightLayout.getChildAt(i);
                        if (interactive.videoView != null) {
                            if (interactive.videoView.isPlaying()) {
                                interactive.videoView.pause();
                            }
                        }
                        interactive.setVisibility(View.GONE);
                    }
                }
            }
            isShownInteractivites = false;
            isZoomed = true;
        } else if (zoom == 1 && !isShownInteractivites) {
            if (leftLayout != null) {
                for (int i = 0; i < leftLayout.getChildCount(); i++) {
                    if (leftLayout.getChildAt(i).getClass().equals(InteractivityView.class))
                        leftLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            if (rightLayout != null) {
                for (int i = 0; i < rightLayout.getChildCount(); i++) {
                    if (rightLayout.getChildAt(i).getClass().equals(InteractivityView.class))
                        rightLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
            isShownInteractivites = true;
            isZoomed = false;
        }
        // Runs on every call, whichever branch was taken: it builds a new AudioInteractivityView
        // with a null interactivity and calls setIconForPlayAudioButton on it.
        AudioInteractivityView audioInteractivityView = new AudioInteractivityView(getContext(), null);
        audioInteractivityView.setIconForPlayAudioButton();
    }

    /**
     * Does nothing while zoomed. Otherwise it plays the first InteractivityView on the left page
     * if its first item has an empty vSource and its type is not 5. Only if that did not play is
     * the right page's first one tried with the same test, so a type 5 view on the left lets the
     * right page's video start.
     */
    public void triggerVideo() {
        if (!isZoomed) {

            // Only the first interactivity view of each page is considered
            boolean isPlayed = false;
            for (int i = 0; i < leftLayout.getChildCount(); i++) {
                if (leftLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(InteractivityView.class.getName())) {
                    InteractivityView interactive = (InteractivityView) leftLayout.getChildAt(i);
                    try {
                        // An empty items list or any other failure is printed, and the break below
                        // still ends the scan of the left page.
                        if (interactive.interactivity.items.get(0).vSource.length() == 0 && interactive.interactivity.type != 5) {
                            interactive.playVideo();
                            isPlayed=true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

            // isPlayed is set only after playVideo returns, so a failure on the left page also
            // lets the right page be tried.
            if (!isPlayed) {
                for (int i = 0; i < rightLayout.getChildCount(); i++) {
                    if (rightLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(InteractivityView.class.getName())) {
                        InteractivityView interactive = (InteractivityView) rightLayout.getChildAt(i);
                        try {
                            if (interactive.interactivity.items.get(0).vSource.length() == 0 && interactive.interactivity.type != 5) {
                                interactive.playVideo();
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hides every HotspotView on both pages; showHotspotsBackground posts it to run 3000 ms after
     * the latest tap.
     */
    public void hideHotspotsBackground() {
        if (leftLayout != null) {
            for (int i = 0; i < leftLayout.getChildCount(); i++) {
                if (leftLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(HotspotView.class.getName())) {
                    leftLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
        if (rightLayout != null) {
            for (int i = 0; i < rightLayout.getChildCount(); i++) {
                if (rightLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(HotspotView.class.getName())) {
                    rightLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called on each confirmed single tap; the hotspots stay visible until the delayed hide below
     * runs.
     */
    public void showHotspotsBackground() {
        if (leftLayout != null) {
            for (int i = 0; i < leftLayout.getChildCount(); i++) {
                if (leftLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(HotspotView.class.getName())) {
                    leftLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
        if (rightLayout != null) {
            for (int i = 0; i < rightLayout.getChildCount(); i++) {
                if (rightLayout.getChildAt(i).getClass().getName().equalsIgnoreCase(HotspotView.class.getName())) {
                    rightLayout.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }

        // Each call cancels the hide an earlier tap posted and posts its own after 3000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHotspotsBackground();
            }
        }, 3000);
    }


    /**
     * Decodes both page files on a pool thread, then builds the two page layouts with their
     * overlays on the UI thread.
     */
    public class LoadImage extends AsyncTask<String, Void, String> {
        boolean isSmall;
        /**
         * Shared by both halves and overwritten by each; -1 only until the first non-null bitmap
         * is measured.
         */
        int originalWidth = -1, originalHeight = -1;
        double xScale, yScale, scale;
        int scaledWidth, scaledHeight;
        /**
         * Filled in doInBackground and read again on the UI thread for the bounds decode and the
         * sampled decode; they stay empty for a null page.
         */
        String leftPath = "", rightPath = "";
        BitmapFactory.Options bitmapOptions;
        /**
         * Full-resolution decodes made in the background. They supply the original size and the
         * null check, while the bitmap shown is a second, sampled decode of the same file.
         */
        Bitmap leftBitmap = null, rightBitmap = null;

        public LoadImage(boolean direction) {
            // Each LoadImage replaces the outer leftLayout and rightLayout, and the image views
            // they hold. From then on, hotspot, interactivity and video lookups see only the
            // layouts of the newest task.
            leftLayout = new RelativeLayout(getContext());
            rightLayout = new RelativeLayout(getContext());
            leftImageView = new ImageView(getContext());
            rightImageView = new ImageView(getContext());

        }

        /**
         * Builds each path from issueFolderPath, the content id, a slash, the image name, a _t
         * suffix for small images, a dot and the image type. For example, name p3 and type jpg
         * give p3_t.jpg when isSmall is set and p3.jpg otherwise. A null page, or a file
         * BitmapFactory cannot decode, leaves that bitmap null.
         */
        protected String doInBackground(String... args) {

            if (leftPage != null) {
                if (isSmall) {
                    leftPath = GlobalContent.issueFolderPath + content.getId() + "/" + leftPage.imageName + "_t." + leftPage.imageType;
                } else {
                    leftPath = GlobalContent.issueFolderPath + content.getId() + "/" + leftPage.imageName + "." + leftPage.imageType;
                }
                leftBitmap = BitmapFactory.decodeFile(leftPath);
            }

            if (rightPage != null) {
                if (isSmall) {
                    rightPath = GlobalContent.issueFolderPath + content.getId() + "/" + rightPage.imageName + "_t." + rightPage.imageType;
                } else {
                    rightPath = GlobalContent.issueFolderPath + content.getId() + "/" + rightPage.imageName + "." + rightPage.imageType;
                }

                rightBitmap = BitmapFactory.decodeFile(rightPath);
            }

            return "";
        }

        /**
         * This runs on the UI thread. The left side must be fully laid out, hotspots included,
         * before the right side starts, because both sides share scaledWidth and scaledHeight and
         * the right side overwrites them. The placeholder is removed only after both halves have
         * been added. What an earlier load showed is cleared first.
         */
        protected void onPostExecute(String file_url) {
            dismissAllViews();
            displayLeftImage(leftBitmap);
            displayRightImage(rightBitmap);
            superLayout.removeView(placeHolder);


        }

        /**
         * With no bitmap, it adds an empty image view half the screen wide and the full height
         * tall, so the right page keeps its place, and adds no overlays. Otherwise the image is
         * fitted and its overlays are laid out over it. Any exception is printed and stops the
         * rest of this side.
         */
        public void displayLeftImage(Bitmap leftBitmap) {

            try {
                if (leftBitmap == null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GlobalContent.screenWidth / 2, GlobalContent.screenHeight);
                    leftImageView.setLayoutParams(lp);
                    leftLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    leftLayout.addView(leftImageView);
                    mainLayout.addView(leftLayout);
                    return;
                }
                originalWidth = leftBitmap.getWidth();
                originalHeight = leftBitmap.getHeight();


                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;


                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // returns no pixels; calculateInSampleSize reads those sizes.
                BitmapFactory.decodeFile(leftPath, bitmapOptions);

                // Set the inSampleSize if our image is larger than our desired size
                bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, GlobalContent.screenWidth / 2, GlobalContent.screenHeight);
                bitmapOptions.inJustDecodeBounds = false;


                // Fits the page inside half the screen width and the full height using the smaller
                // ratio. For example, a half width of 1000 and a height of 1200 with a 1536 by
                // 2048 image give xScale 0.651 and yScale 0.586, so scale is 0.586 and the display
                // size is 900 by 1200.
                xScale = (double) (GlobalContent.screenWidth / 2) / (double) originalWidth;
                yScale = (double) GlobalContent.screenHeight / (double) originalHeight;

                if (xScale < yScale) {
                    scale = xScale;
                } else {
                    scale = yScale;
                }

                scaledWidth = Math.min((GlobalContent.screenWidth / 2), (int) (originalWidth * scale));
                scaledHeight = (int) (originalHeight * scale);

                //scale normal image to display purpose
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                leftImageView.setLayoutParams(lp);
                leftLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                // FIT_XY below stretches the sampled bitmap to exactly scaledWidth by
                // scaledHeight, so the sample size changes only memory use and sharpness, not the
                // size on screen.
                leftImageView.setImageBitmap(BitmapFactory.decodeFile(leftPath, bitmapOptions));


                //to scale image
                leftImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // The image view is added first, at the layout's top-left, so overlays positioned
                // by margins afterwards sit over it and draw above it.
                leftLayout.addView(leftImageView);
                mainLayout.addView(leftLayout);
                displayLeftHotspots();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts each interactivity from the design space of GlobalContent.width by
         * GlobalContent.height into the displayed page size. For example, a page shown 900 wide
         * with a design width of 1800 gives xRatio 0.5, so x 400 and width 200 become 200 and 100.
         * A null list adds nothing.
         */
        public void displayLeftInteractivities() {

            float xRatio = (float) scaledWidth / (float) GlobalContent.width;
            float yRatio = (float) scaledHeight / (float) GlobalContent.height;

            if (leftPage.getActivities() == null) {
                return;
            }

            for (Interactivity activity : leftPage.getActivities()) {

                // Scales a new Interactivity built from the page's entry and marks it scaled, so
                // the page's own entry keeps its design coordinates for later loads.
                Interactivity copyAct = new Interactivity(activity);
                // Set for every entry, including an audio entry that is then skipped, so
                // hideInteractivities treats the overlays as shown once any entry exists.
                isShownInteractivites = true;
                if (!copyAct.scaled) {
                    copyAct.x = (int) (copyAct.x * xRatio);
                    copyAct.y = (int) (copyAct.y * yRatio);
                    copyAct.width = (int) (copyAct.width * xRatio);
                    copyAct.height = (int) (copyAct.height * yRatio);
                    copyAct.scaled = true;
                }
                // Audio entries need at least one item whose source file exists, or they are
                // skipped. Every other type, including audio with no items, becomes an
                // InteractivityView.
                if (copyAct.type == 4 && copyAct.items.size() > 0) { // audio

                    InteractivityItem item = copyAct.items.get(0);

                    if (new File(item.source).exists()) {
                        AudioInteractivityView audioView = new AudioInteractivityView(getContext(), copyAct, content, leftPage.imageName);
                        RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyAct.width, copyAct.height);
                        lpImg.setMargins(copyAct.x, copyAct.y, 0, 0);
                        audioView.setLayoutParams(lpImg);
                        leftLayout.addView(audioView);

                    }
                } else {
                    // liv ends up pointing at the last non-audio interactivity of the left page.
                    liv = new InteractivityView(getContext(), copyAct, content, leftPage.imageName);
                    RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyAct.width, copyAct.height);
                    lpImg.setMargins(copyAct.x, copyAct.y, 0, 0);
                    liv.setLayoutParams(lpImg);
                    leftLayout.addView(liv);
               }

            }

        }

        /**
         * Places each hotspot with the same design-to-display scaling, as margins from the page
         * layout's top-left. It then adds the interactivities, which draw above the hotspots where
         * they overlap.
         */
        public void displayLeftHotspots() {
            float xRatio = (float) scaledWidth / (float) GlobalContent.width;
            float yRatio = (float) scaledHeight / (float) GlobalContent.height;


            for (Hotspot itemHotspot : leftPage.getHotspots()) {
                Hotspot copyHotspot = new Hotspot(itemHotspot);
                if (!copyHotspot.scaled) {
                    copyHotspot.setX((int) (copyHotspot.getX() * xRatio));
                    copyHotspot.setY((int) (copyHotspot.getY() * yRatio));
                    copyHotspot.setWidth((int) (copyHotspot.getWidth() * xRatio));
                    copyHotspot.setHeight((int) (copyHotspot.getHeight() * yRatio));
                    copyHotspot.scaled = true;
                }

                HotspotView hotspotView = new HotspotView(getContext(), copyHotspot, content.getId());
                RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyHotspot.getWidth(), copyHotspot.getHeight());
                lpImg.setMargins(copyHotspot.getX(), copyHotspot.getY(), 0, 0);
                hotspotView.setLayoutParams(lpImg);
                leftLayout.addView(hotspotView);

            }
            displayLeftInteractivities();
        }

        /**
         * Mirrors displayLeftImage for the right page, overwriting the shared size fields with the
         * right page's values before its overlays are scaled. The null branch keeps an empty
         * half-width slot.
         */
        public void displayRightImage(Bitmap rightBitmap) {
            try {
                if (rightBitmap == null) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GlobalContent.screenWidth / 2, GlobalContent.screenHeight);
                    rightLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    rightImageView.setLayoutParams(lp);
                    rightLayout.addView(rightImageView);
                    mainLayout.addView(rightLayout);
                    return;
                }

                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;


                BitmapFactory.decodeFile(rightPath, bitmapOptions);

                // Set the inSampleSize if our image is larger than our desired size
                bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, GlobalContent.screenWidth / 2, GlobalContent.screenHeight);
                bitmapOptions.inJustDecodeBounds = false;

                originalWidth = rightBitmap.getWidth();
                originalHeight = rightBitmap.getHeight();

                xScale = (double) (GlobalContent.screenWidth / 2) / (double) originalWidth;
                yScale = (double) GlobalContent.screenHeight / (double) originalHeight;

                if (xScale < yScale) {
                    scale = xScale;
                } else {
                    scale = yScale;
                }

                scaledWidth = Math.min(GlobalContent.screenWidth / 2, (int) (originalWidth * scale));
                scaledHeight = (int) (originalHeight * scale);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
                rightLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                rightImageView.setLayoutParams(lp);
                rightImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                rightImageView.setImageBitmap(BitmapFactory.decodeFile(rightPath, bitmapOptions));
                rightLayout.addView(rightImageView);
                mainLayout.addView(rightLayout);
                displayRightHotspots();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Same scaling as displayLeftHotspots, but the ratios come from the right page's fitted
         * size; displayRightInteractivities runs afterwards.
         */
        public void displayRightHotspots() {
            float xRatio = (float) scaledWidth / (float) GlobalContent.width;
            float yRatio = (float) scaledHeight / (float) GlobalContent.height;

            for (Hotspot itemHotspot : rightPage.getHotspots()) {
                Hotspot copyHotspot = new Hotspot(itemHotspot);
                if (!copyHotspot.scaled) {
                    copyHotspot.setX((int) (copyHotspot.getX() * xRatio));
                    copyHotspot.setY((int) (copyHotspot.getY() * yRatio));
                    copyHotspot.setWidth((int) (copyHotspot.getWidth() * xRatio));
                    copyHotspot.setHeight((int) (copyHotspot.getHeight() * yRatio));
                    copyHotspot.scaled = true;
                }
                HotspotView hotspotView = new HotspotView(getContext(), copyHotspot, content.getId());
                RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyHotspot.getWidth(), copyHotspot.getHeight());
                lpImg.setMargins(copyHotspot.getX(), copyHotspot.getY(), 0, 0);
                hotspotView.setLayoutParams(lpImg);
                rightLayout.addView(hotspotView);

            }

            displayRightInteractivities();
        }

        /**
         * Mirrors displayLeftInteractivities. Audio needs a non-empty item list and an existing
         * first source file, riv keeps the last other interactivity, and each entry sets
         * isShownInteractivites.
         */
        public void displayRightInteractivities() {
            float xRatio = (float) scaledWidth / (float) GlobalContent.width;
            float yRatio = (float) scaledHeight / (float) GlobalContent.height;

            if (rightPage.getActivities() == null) {
                return;
            }

            for (Interactivity activity : rightPage.getActivities()) {

                Interactivity copyAct = new Interactivity(activity);
                isShownInteractivites = true;
                if (!copyAct.scaled) {
                    copyAct.x = (int) (copyAct.x * xRatio);
                    copyAct.y = (int) (copyAct.y * yRatio);
                    copyAct.width = (int) (copyAct.width * xRatio);
                    copyAct.height = (int) (copyAct.height * yRatio);
                    copyAct.scaled = true;
                }

                if (copyAct.type == 4 && copyAct.items.size() != 0) { // audio
                    InteractivityItem item = copyAct.items.get(0);
                    if (new File(item.source).exists()) {
                        AudioInteractivityView audioView = new AudioInteractivityView(getContext(), copyAct, content, rightPage.imageName);
                        RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyAct.width, copyAct.height);
                        lpImg.setMargins(copyAct.x, copyAct.y, 0, 0);
                        audioView.setLayoutParams(lpImg);
                        rightLayout.addView(audioView);
                    }
                } else {
                    riv = new InteractivityView(getContext(), copyAct, content, rightPage.imageName);
                    RelativeLayout.LayoutParams lpImg = new RelativeLayout.LayoutParams(copyAct.width, copyAct.height);
                    lpImg.setMargins(copyAct.x, copyAct.y, 0, 0);
                    riv.setLayoutParams(lpImg);
                    rightLayout.addView(riv);
                }

            }


        }

        /**
         * Picks the smaller of the rounded height and width ratios, then raises it until the
         * sampled pixel count is at most twice the requested area; an image no larger than the
         * request gets 1. For example, 1536 by 2048 against 1000 by 1200 gives ratios 2 and 2, and
         * 3145728 pixels divided by 4 is 786432, under the cap of 2400000, so 2 is kept.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);

                // Taking the smaller ratio reduces the image only as much as the side needing less
                // reduction allows, so that side stays close to the requested size.
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

                final float totalPixels = width * height;

                final float totalReqPixelsCap = reqWidth * reqHeight * 2;

                while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                    inSampleSize++;
                }
            }
            return inSampleSize;
        }

    }

    /**
     * Receives every touch event through dispatchTouchEvent and reacts only to confirmed single
     * taps.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        /**
         * Reveals the hotspots, then forwards the tap to the pager unless handleEvent is false; in
         * that case this one tap is not forwarded and the flag is reset, so the next tap is
         * forwarded again.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            showHotspotsBackground();
            if(handleEvent) {
                viewPagerInterface.onSingleTapConfirmed();
            }else {
                handleEvent=true;
            }
            // SimpleOnGestureListener returns false here, and dispatchTouchEvent ignores the
            // detector's result anyway.
            return super.onSingleTapConfirmed(e);

        }
    }
}
