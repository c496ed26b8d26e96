// Stands in for ArcMenu of the ArcMenu library (com.capricorn): a round hub with items on a
// quarter arc around it. A tap on the hub shows or hides the items; a tap on an item calls its
// listener and hides them.
package com.capricorn;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ArcMenu extends RelativeLayout {

    private static final int HUB_SIZE_DP = 48;

    private final ImageView hub;
    private final int hubSize;
    private final List<View> items = new ArrayList<View>();
    private boolean itemsShown = false;

    public ArcMenu(Context context) {
        super(context);
        hubSize = (int) (HUB_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xCCFFFFFF);
        hub = new ImageView(context);
        hub.setImageDrawable(circle);
        hub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHide();
            }
        });
        addView(hub, new LayoutParams(hubSize, hubSize));
        arrange();
    }

    /**
     * The item keeps the size of its layout params; it is hidden until the menu is shown.
     */
    public void addItem(View item, final OnClickListener listener) {
        ViewGroup.LayoutParams params = item.getLayoutParams();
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
        arrange();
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
     * The hub's centre is (centre, centre); the items lie on an arc around it from straight right
     * to straight down, its radius large enough that neighbours do not overlap.
     */
    private void arrange() {
        int itemSize = 0;
        for (View item : items) {
            itemSize = Math.max(itemSize, item.getLayoutParams().width);
        }
        int count = items.size();
        double step = count > 1 ? Math.PI / 2 / (count - 1) : 0;
        int radius = count > 1 ? (int) Math.ceil(itemSize / (2 * Math.sin(step / 2))) : itemSize;
        int centre = radius + Math.max(itemSize, hubSize) / 2;

        LayoutParams hubParams = (LayoutParams) hub.getLayoutParams();
        hubParams.leftMargin = centre - hubSize / 2;
        hubParams.topMargin = centre - hubSize / 2;
        hub.setLayoutParams(hubParams);
        for (int i = 0; i < count; i++) {
            View item = items.get(i);
            LayoutParams params = (LayoutParams) item.getLayoutParams();
            params.leftMargin = centre + (int) Math.round(radius * Math.cos(i * step)) - itemSize / 2;
            params.topMargin = centre + (int) Math.round(radius * Math.sin(i * step)) - itemSize / 2;
            item.setLayoutParams(params);
        }
    }
}
