/*
 * Fills a dialog list with one text row per string. An empty list shows a single centred "No Data
 * Found." row. getCount reports 1 when the list is empty, and getView checks the list size again
 * so it writes the placeholder text instead of calling getItem on an empty list.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.util.List;

public class CustomDialogListAdapter extends ArrayAdapter {
    private final Context context;
    private final List<String> values;
    private LayoutInflater layoutInflater;
    private Constants.SelectionType selectionType;

    public CustomDialogListAdapter(Context context, int resourceId, List<String> values, Constants.SelectionType selectionType) {
        super(context, resourceId, values);
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = values;
        this.selectionType = selectionType;
    }

    @Override
    public int getCount() {
        // An empty list still reports one row, so the dialog shows the placeholder instead of an
        // empty list.
        if (values.size() <= 0) {
            return 1;
        }
        return values.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        // The position goes straight into the list; for the placeholder row of an empty list this
        // would throw IndexOutOfBoundsException, which is why getView does not call it there.
        return values.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            if (convertView == null) {
                rowView = layoutInflater.inflate(R.layout.custom_dialog_list_item, parent, false);

                ViewHolder holder = new ViewHolder();
                holder.textView = (MCTextView) rowView.findViewById(R.id.textView);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
            }

            ViewHolder viewHolder = (ViewHolder) rowView.getTag();

            if (values.size() <= 0) {
                viewHolder.textView.setText("No Data Found.");
                // Centring is applied only to the placeholder row; data rows keep the layout's own
                // gravity.
                viewHolder.textView.setGravity(Gravity.CENTER);
            }else{
                String item = getItem(position);
                viewHolder.textView.setText(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    static class ViewHolder {
        MCTextView textView;
    }
}
