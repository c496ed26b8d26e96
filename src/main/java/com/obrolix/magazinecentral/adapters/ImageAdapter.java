/*
 * Fills a grid with seven cells that each show the same cover placeholder drawable, centre-cropped
 * in a fixed 250 by 300 pixel frame. A cell is created only when no recycled view is given, and
 * getItem returns just the position.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obrolix.magazinecentral.R;

public class ImageAdapter extends BaseAdapter {
    private Context context;

    public ImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(context);
            // AbsListView.LayoutParams takes raw pixels, not dp, so the cell's size on screen
            // changes with display density.
            imageView.setLayoutParams(new AbsListView.LayoutParams(250, 300));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }
        imageView.setImageResource(R.drawable.cover_page);
        return imageView;

    }

    @Override
    public int getCount() {
        // The count is fixed at seven and does not depend on any data.
        return 7;
    }
}
