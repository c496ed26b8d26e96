/*
 * Supplies search suggestions from the product names held in GlobalContent, without using the
 * network. The Filter keeps the names that contain the typed text, ignoring case. publishResults
 * installs that list as filteredList, which getCount, getItem and getView read. Before the first
 * successful filter the list is empty, so no suggestions show. Each filter run also stores the
 * typed text in LibrarySearchActivity.searchKeyword.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.LibrarySearchActivity;
import com.obrolix.magazinecentral.beans.GlobalContent;

import java.util.ArrayList;

public class LibrarySearchPredictionsAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context context;

    /**
     * The reference is taken once at construction; items added to that same list later are seen,
     * but a list that replaces it in GlobalContent is not.
     */
    private ArrayList<String> productNames;
    /**
     * Holds the last non-empty result; it starts empty.
     */
    private ArrayList<String> filteredList;

    private LayoutInflater inflater;

    public LibrarySearchPredictionsAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.filteredList = new ArrayList<>();

        GlobalContent globalContent = GlobalContent.getInstance();
        productNames = globalContent.getProductNames();
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public String getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchPredictionsViewHolder viewHolder;
        try {
            if (convertView != null) {
                viewHolder = (SearchPredictionsViewHolder) convertView.getTag();
            } else {
                // Uses the platform dropdown row; its text1 view is set to black once, at
                // inflation.
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);

                viewHolder = new SearchPredictionsViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                viewHolder.textView.setTextColor(ContextCompat.getColor(context, R.color.black));

                convertView.setTag(viewHolder);
            }

            viewHolder.textView.setText(getItem(position));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new Filter.FilterResults();
                if (constraint != null) {
                    // This static field is written on the Filter's worker thread each time
                    // filtering runs with non-null text.
                    LibrarySearchActivity.searchKeyword = constraint.toString();
                    try {

                        ArrayList<String> filteredList = new ArrayList<>();
                        for (String productName : productNames) {
                            // A plain substring test on lowercased text: the typed text "OG"
                            // matches "Vogue", and an empty string matches every name.
                            if (productName.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filteredList.add(productName);
                            }
                        }
                        filterResults.values = filteredList;
                        filterResults.count = filteredList.size();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, or with null text, filteredList keeps its previous contents and
                // the adapter only signals invalidation.
                if (results != null && results.count > 0) {
                    filteredList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }


    private class SearchPredictionsViewHolder {
        TextView textView;
    }
}
