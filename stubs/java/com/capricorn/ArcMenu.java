// Stands in for ArcMenu of the ArcMenu library (com.capricorn): a round hub with items on a
// quarter arc around it. A tap on the hub shows or hides the items; a tap on an item calls its
// listener and hides them.
package com.capricorn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ArcMenu extends RelativeLayout {

    private static final int HUB_SIZE_DP = 48;

    private final TextView hub;
    private final int hubSize;
    private final List<View> items = new ArrayList<View>();
    private int itemSize = 0;
    private boolean itemsShown = false;

    public ArcMenu(Context context) {
        super(context);
        hubSize = (int) (HUB_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(Color.WHITE);
        hub = new TextView(context);
        hub.setBackground(circle);
        hub.setGravity(Gravity.CENTER);
        hub.setTextColor(Color.BLACK);
        hub.setTextSize(12);
        hub.setText("Share");
        hub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHide();
            }
        });
        addView(hub, new LayoutParams(hubSize, hubSize));
    }

    /**
     * The item is drawn at the size of its layout params where the arc has room for it; it is
     * hidden until the menu is shown.
     */
    public void addItem(View item, final OnClickListener listener) {
        ViewGroup.LayoutParams params = item.getLayoutParams();
        itemSize = Math.max(itemSize, params.width);
        item.setVisibility(itemsShown ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (itemsShown) {
                    showOrHide();
                }
            }
        });
        addView(item, new LayoutParams(params.width, params.height));
        items.add(item);
    }

    public void showOrHide() {
        itemsShown = !itemsShown;
        for (View item : items) {
            item.setVisibility(itemsShown ? VISIBLE : GONE);
        }
    }

    /**
     * Only the hub and the items take touches; the rest of the menu's square passes them on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * ClipShare moves the menu up and left (setX, setY) to put its hub in the parent's corner, so
     * what shows of the menu starts at minus its translation. The hub sits in that corner and the
     * items lie on a quarter arc around it, from straight right to straight down, neighbours just
     * apart. Where that arc at the items' own size would leave the parent's square, the arc and
     * its items are drawn smaller.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = items.size();
        double step = Math.PI / 2 / Math.max(1, count - 1);
        double radiusPerSize = 1 / (2 * Math.sin(step / 2));
        int room = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        // One pixel is kept spare for the rounding up of the radius.
        int size = Math.min(itemSize, (int) ((room - 1) / (1 + radiusPerSize)));
        int radius = (int) Math.ceil(size * radiusPerSize);
        int centreX = (int) -getTranslationX() + Math.max(size, hubSize) / 2;
        int centreY = (int) -getTranslationY() + Math.max(size, hubSize) / 2;

        place(hub, centreX, centreY, hubSize);
        for (int i = 0; i < count; i++) {
            place(items.get(i), centreX + (int) Math.round(radius * Math.cos(i * step)),
                    centreY + (int) Math.round(radius * Math.sin(i * step)), size);
        }
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        super.onMeasure(unbounded, unbounded);
    }

    private static void place(View view, int centreX, int centreY, int size) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = size;
        params.height = size;
        params.leftMargin = centreX - size / 2;
        params.topMargin = centreY - size / 2;
    }
}
