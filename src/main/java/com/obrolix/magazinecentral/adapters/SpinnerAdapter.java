/*
 * Adapts a list of strings for a spinner. The closed spinner's rows are inflated from
 * spinner_row_item and show their text in an MCTextView. Dropdown rows use the platform layout set
 * in the constructor. getCount and getItem read this class's own objects field, which setObjects
 * can replace.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.util.ArrayList;

public class SpinnerAdapter extends ArrayAdapter<String> {

    private Context context;
    private int textViewResourceId;
    /**
     * Held separately from the list given to ArrayAdapter; setObjects changes only this field and
     * does not notify, so callers must call notifyDataSetChanged to redraw.
     */
    private ArrayList<String> objects;

    public SpinnerAdapter(Context context, int textViewResourceId,
                          ArrayList<String> objects) {

        super(context, textViewResourceId, objects);

        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.objects = objects;

        // Only dropdown rows use this layout; getView below builds the closed spinner's row
        // itself.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setObjects(ArrayList<String> objects) {
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public String getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder spinnerViewHolder;

        try {
            if (convertView != null) {
                spinnerViewHolder = (SpinnerViewHolder) convertView.getTag();
            } else {
                // The row is inflated with no parent, so the root's layout parameters are not
                // resolved against the spinner.
                convertView = View.inflate(context, R.layout.spinner_row_item, null);
                spinnerViewHolder = new SpinnerViewHolder();
                spinnerViewHolder.textView = (MCTextView) convertView.findViewById(R.id.spinner_row_text);

                convertView.setTag(spinnerViewHolder);
            }

            // If the position is out of range, the exception is only printed and the row keeps its
            // old text.
            spinnerViewHolder.textView.setText(getItem(position));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class SpinnerViewHolder {
        MCTextView textView;
    }
}
