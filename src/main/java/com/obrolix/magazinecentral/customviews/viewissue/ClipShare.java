/*
 * Draws a movable, resizable dashed crop box over a dimmed screen, with an ArcMenu of share icons
 * fixed near the top-left corner. All interaction goes through onTouchEvent. On ACTION_DOWN it
 * decides between resizing, when the touch is within touchThreshold of an edge, and moving, when
 * it is inside the box, and records the anchor edges and offsets in fields. ACTION_MOVE then
 * applies the change using those fields. A GestureDetector handles taps, and the hosting Context,
 * cast to ClipShareListener, receives share and dismiss requests. onDraw paints four dark strips
 * around whatever area changeView currently covers.
 */
package com.obrolix.magazinecentral.customviews.viewissue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.capricorn.ArcMenu;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.interfaces.ClipShareListener;

public class ClipShare extends FrameLayout {



    /**
     * Each drawable's index is used as the ordinal of Constants.SocialType in the click handler,
     * so this order must match that enum's declared order.
     */
    private static final int[] ITEM_DRAWABLES = {R.drawable.c_email, R.drawable.c_facebook, R.drawable.c_twitter,
            R.drawable.c_pinterest, R.drawable.c_tumblr, R.drawable.c_linkedin};


    FrameLayout thisLayout=null;
    Paint clearPaint = new Paint();
    GestureDetector mDetector=null;
    private int _xDelta;
    private int _yDelta;
    private float x1,x2,y1,y2;
    boolean left,right,top,bottom;
    public View changeView = null;

    ArcMenu arcMenu=null;
    boolean isShareOptionsShown=false;

    ClipShareListener clipShareListener=null;

    int clipPadding=0;
    /**
     * These defaults apply only to the attribute-set constructors. The Context constructor
     * overwrites them from integer resources.
     */
    int minClipSize=100;
    int touchThreshold=50;

    boolean shouldMove=false;
    boolean isDraggable=false;

    public ClipShare(Context context) {
        super(context);
        try {
            // The host Context must implement ClipShareListener. If the cast fails, the catch
            // below skips the rest of the setup, so no detector, menu or clip box is created.
            clipShareListener=(ClipShareListener)context;
            mDetector = new GestureDetector(context, new GestureListener());

            arcMenu =new ArcMenu(context);

            final int itemCount = ITEM_DRAWABLES.length;

            float scale = getResources().getDisplayMetrics().density;

            clipPadding= getResources().getInteger(R.integer.clipPadding);
            minClipSize = getResources().getInteger(R.integer.minClipSize);
            touchThreshold = getResources().getInteger(R.integer.thresholdTouch);

            for (int i = 0; i < itemCount; i++) {
                ImageView item = new ImageView(context);
                // The size is 100dp converted to pixels and rounded to the nearest pixel. For
                // example, a density of 2.0 gives (int)(200.5) = 200px.
                int itemSizePx = (int) (100 * scale + 0.5f);
                item.setLayoutParams(new RelativeLayout.LayoutParams(itemSizePx, itemSizePx));
                item.setScaleType(ImageView.ScaleType.FIT_XY);
                item.setImageResource(ITEM_DRAWABLES[i]);

                final int position = i;
                arcMenu.addItem(item, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Runnable() {
                            @Override
                            public void run() {
                                arcMenu.setVisibility(View.INVISIBLE);
                                // The Runnable is run directly, not posted, so clipImage executes
                                // synchronously between hiding the menu and showing it again.
                                clipShareListener.clipImage(Constants.SocialType.values()[position]);
                                arcMenu.setVisibility(View.VISIBLE);
                            }
                        }.run();
                    }
                });
            }

            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            arcMenu.setLayoutParams(lp);
            arcMenu.setGravity(Gravity.TOP | Gravity.LEFT);
            // The menu is shifted up and left by the radius resource, so its origin sits outside
            // the top-left corner of the layout.
            arcMenu.setX(-getResources().getInteger(R.integer.radius));
            arcMenu.setY(-getResources().getInteger(R.integer.radius));
            arcMenu.setClickable(true);

            thisLayout=(FrameLayout)LayoutInflater.from(context).inflate(R.layout.clip_share_layout,null);

            changeView = new View(context);
            changeView.setBackgroundResource(R.drawable.dashed_border);
            // The initial box is a square, 2*minClipSize on each side, centred on the screen. For
            // example, with a screen width of 1080 and minClipSize 100, x = 540 - 100 = 440, so
            // the box spans 440 to 640.
            LayoutParams layoutParams = new LayoutParams(2*minClipSize, 2*minClipSize);
            changeView.setLayoutParams(layoutParams);

            changeView.setX(GlobalContent.screenWidth/2-minClipSize);
            changeView.setY(GlobalContent.screenHeight/2-minClipSize);

            addView(thisLayout);
            // A FrameLayout skips onDraw by default. Clearing this flag is what lets the dimming
            // in onDraw run.
            setWillNotDraw(false);
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            thisLayout.addView(arcMenu);
            thisLayout.addView(changeView);


        }catch (Exception exec){
            exec.printStackTrace();
        }
    }


    public ClipShare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipShare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        try{
            Paint dimPaint = new Paint();
            dimPaint.setColor(Color.BLACK);
            dimPaint.setAlpha(180);

            // dim everything around the clip area, inset by 15px on each side
            float left = changeView.getX()+15.0f;
            float top = changeView.getY()+15.0f;
            float right = changeView.getWidth()+left-30.0f;
            float down = changeView.getHeight()+top-30.0f;

            // The box is inset 15px on each side, leaving the hole 30px smaller than changeView.
            // For a box at (100,200) sized 200x200, left=115, top=215, right=285 and down=385. The
            // side strips cover the full height, and the top and bottom strips fill the gaps
            // between them.
            RectF leftStrip = new RectF(0, 0, left,GlobalContent.screenHeight);

            RectF topStrip = new RectF(left, 0, right,top);
            RectF rightStrip = new RectF(right,0,GlobalContent.screenWidth,GlobalContent.screenHeight);
            RectF bottomStrip = new RectF(left,down,right,GlobalContent.screenHeight);

            canvas.drawRect(leftStrip,dimPaint);
            canvas.drawRect(topStrip,dimPaint);
            canvas.drawRect(rightStrip,dimPaint);
            canvas.drawRect(bottomStrip,dimPaint);

        }catch (Exception exec){
            exec.printStackTrace();
        }
        super.onDraw(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The method always returns true, so this view consumes every event and the detector and
        // the move and resize logic see the whole gesture.
        super.onTouchEvent(event);
        mDetector.onTouchEvent(event);
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                arcMenu.setVisibility(GONE);
                // isDraggable sets the edge flags as a side effect. The MOVE case reads those
                // flags, together with the fixed opposite edges x1, x2, y1 and y2 captured here.
                if (isDraggable(changeView, X, Y)) {
                    //you're touching the edge
                    isDraggable = true;
                    x1 = changeView.getX();
                    x2 = changeView.getX() + changeView.getWidth();
                    y1 = changeView.getY();
                    y2 = changeView.getY() + changeView.getHeight();
                    _xDelta = (int) (X - x1);
                    _yDelta = (int) (Y - y1);
                }
                // A touch inside the box also arms moving and recomputes the offsets in the box's
                // parent coordinates. The break stops this touch from reaching the reset below.
                if(isViewContains(changeView,X,Y)){
                    shouldMove=true;
                    _xDelta = X - (int) changeView.getX();
                    _yDelta = Y - (int) changeView.getY();
                    break;
                }
                // a touch outside the clip area falls through and resets the drag state
            case MotionEvent.ACTION_UP:
                arcMenu.setVisibility(VISIBLE);
                shouldMove=false;
                isDraggable=false;
                left=right=top=bottom=false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Resizing takes priority: while isDraggable is set, this case breaks before the
                // move logic, so one gesture never both resizes and moves.
                if (isDraggable) {
                    FrameLayout.LayoutParams lParams = (LayoutParams) changeView.getLayoutParams();
                    if (left) {
                        // Dragging the left edge keeps x2 fixed and clamps the width between
                        // minClipSize and screenWidth - minClipSize/2. For example, with
                        // minClipSize 100, x2=300 and X=250, max(100,50) gives width 100 and x =
                        // 200.
                        lParams.width = (int) Math.min(GlobalContent.screenWidth - (minClipSize/2), Math.max(minClipSize, x2 - X));
                        changeView.setLayoutParams(lParams);
                        changeView.setX(x2 - lParams.width);
                    }

                    if(right){
                        lParams.width = (int) Math.min(GlobalContent.screenWidth - (minClipSize/2), Math.max(minClipSize, X - x1));
                        changeView.setLayoutParams(lParams);
                        changeView.setX(x1);
                    }

                    if(top){
                        lParams.height = (int) Math.min(Math.max(minClipSize,y2-Y), GlobalContent.screenHeight - (minClipSize/2));
                        changeView.setLayoutParams(lParams);
                        changeView.setY(y2 - lParams.height);
                    }

                    if(bottom){
                        lParams.height = (int) Math.min(Math.max(minClipSize,Y-y1), GlobalContent.screenHeight - (minClipSize/2));
                        changeView.setLayoutParams(lParams);
                        changeView.setY(y1);
                    }

                    break;
                }

                if(shouldMove) {
                    // The new position is clamped to stay on screen. For example, with a screen
                    // width of 1080 and a box width of 200, a raw x of 950 overflows
                    // (950+200>1080), so x becomes 880.
                    float x = Math.max(0, X - _xDelta);
                    if (changeView.getWidth() + x > GlobalContent.screenWidth) {
                        x = GlobalContent.screenWidth - changeView.getWidth();
                    }
                    changeView.setX(x);

                    float y = Math.max(0, Y - _yDelta);
                    if (changeView.getHeight() + y > GlobalContent.screenHeight) {
                        y = GlobalContent.screenHeight - changeView.getHeight();
                    }

                    changeView.setY(y);
                    requestLayout();


                }
                break;
            case MotionEvent.ACTION_CANCEL:
                arcMenu.setVisibility(VISIBLE);
                break;
        }
        return true;
    }




    /**
     * The test works in screen coordinates, matching getRawX and getRawY. Both bounds are
     * inclusive.
     */
    private boolean isViewContains(View view, int rx, int ry) {
        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();

        if (rx < x || rx > x + w || ry < y || ry > y + h) {
            return false;
        }
        return true;
    }

    private boolean isDraggable(View view, int rx, int ry) {

        int[] l = new int[2];
        view.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = view.getWidth();
        int h = view.getHeight();


        // Each edge is checked on its own, so a touch near a corner sets two flags and resizes in
        // both directions at once.
        if(Math.abs(rx-x)<touchThreshold) {
            left = true;
            x2 = changeView.getX() + changeView.getWidth();
        }

        if(Math.abs(rx-(x+w))<touchThreshold) {
            right = true;
            x1 = changeView.getX();
        }

        if(Math.abs(ry-y)<touchThreshold) {
            top = true;
            y2 = changeView.getY() + changeView.getWidth();
        }

        if(Math.abs(ry-(y+h))<touchThreshold) {
            bottom = true;
            y1 = changeView.getY();
        }

        // The method returns true when at least one edge flag is set.
        if(!left&&!right&&!top&&!bottom){
            isDraggable=false;
            return false;
        }else{
            isDraggable=true;
            return true;
        }

    }



    private class GestureListener extends
            android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The two checks are independent. A tap outside the box asks the host to dismiss, and
            // a tap on the menu toggles its items and the isShareOptionsShown flag.
            if (!isViewContains(changeView, (int) e.getRawX(), (int) e.getRawY())) {
                clipShareListener.dismissClipShare();
            }
            if(isViewContains(arcMenu,(int)e.getRawX(),(int)e.getRawY())){
                arcMenu.showOrHide();
                isShareOptionsShown =!isShareOptionsShown;

            }


            return super.onSingleTapConfirmed(e);
        }

    }

}
