/*
 * Supplies server-side search suggestions for an autocomplete field. performFiltering runs on the
 * Filter's worker thread. It checks connectivity, runs GetSearchPredictionsAsyncTask, blocks until
 * the task returns its response string, and parses that string's "Predictions" JSON array into a
 * list. publishResults then installs the list for getCount, getItem and getView. The request URL
 * carries the typed text, URL-encoded, and the current time in milliseconds encrypted by
 * EncryptDecryptStringWithDES. With no connection, a toast is shown and no results are set.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.util.EncryptDecryptStringWithDES;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;
import com.obrolix.magazinecentral.util.NetworkManager;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPredictionsAdapter extends BaseAdapter implements Filterable {
    private static final int MAX_RESULTS = 10;
    private Context context;
    /**
     * Replaced as a whole by publishResults; it starts empty, so nothing shows before the first
     * reply.
     */
    private ArrayList<String> searchPredictionsArrayList = new ArrayList<>();
    private LayoutInflater inflater;

    public SearchPredictionsAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return searchPredictionsArrayList.size();
    }

    @Override
    public String getItem(int position) {
        return searchPredictionsArrayList.get(position);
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
                // Uses the platform dropdown row, with text1 set to black once at inflation.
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
                    try {

                        // Connectivity is checked on every filter run, so each keystroke that
                        // triggers filtering can make one request.
                        NetworkConnectionDetector networkConnectionDetector = new NetworkConnectionDetector(context);
                        if (networkConnectionDetector.isNetworkConnected()) {
                            ArrayList<String> predictionsArrayList = new ArrayList<>();
                            GetSearchPredictionsAsyncTask getSearchPredictionsAsyncTask = new GetSearchPredictionsAsyncTask();
                            // get() blocks this filtering thread until doInBackground finishes;
                            // the list built below comes from the string that get() returns.
                            String responseString = getSearchPredictionsAsyncTask.execute(constraint.toString()).get();
                            // A null response leaves count at 0, so publishResults treats it as no
                            // results.
                            if (responseString != null) {
                                JSONObject responseJson = new JSONObject(responseString);
                                // A reply without a "Predictions" key still sets an empty list
                                // with count 0.
                                if (responseJson.has("Predictions")) {
                                    JSONArray predictionsJsonArray = responseJson.getJSONArray("Predictions");
                                    for (int i = 0; i < predictionsJsonArray.length(); i++) {
                                        String predictionsText = predictionsJsonArray.getString(i);
                                        predictionsArrayList.add(predictionsText);
                                    }
                                }
                                // For example, {"Predictions":["cars","cards"]} gives a count of 2
                                // and those two strings in that order.
                                filterResults.values = predictionsArrayList;
                                filterResults.count = predictionsArrayList.size();
                            }

                        } else {
                            // Nothing is placed in filterResults on this branch, so the adapter is
                            // only invalidated.
                            Toast.makeText(context, context.getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero results, the previous suggestions stay in the list and the adapter
                // only signals invalidation.
                if (results != null && results.count > 0) {
                    searchPredictionsArrayList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Fetches the raw reply for one search string and returns it as the task result, or null if
     * any step throws.
     */
    private class GetSearchPredictionsAsyncTask extends AsyncTask<String, Void, String> {
        String responseString = null;

        @Override
        protected String doInBackground(String... params) {
            try {

                String prediction = params[0];

                EncryptDecryptStringWithDES encryptDecryptStringWithDES = new EncryptDecryptStringWithDES();
                // The current time in milliseconds, as a decimal string, is encrypted and sent
                // with the request.
                String encyptedDateTimeTicks = encryptDecryptStringWithDES.getEncryptedString(String.valueOf(System.currentTimeMillis()));

                // The typed text is URL-encoded as UTF-8, so "car & bike" goes out as
                // car+%26+bike.
                String getSearchPredictionsUrl = String.format("%s/Search?dtticks=%s&&prediction=%s", "https://www.issue-host.example/BrandedApp/DigitalService.svc", encyptedDateTimeTicks, URLEncoder.encode(prediction, "UTF-8"));
                NetworkManager networkManager = new NetworkManager();

                // If this call or any earlier step throws, responseString stays null and the
                // caller sets no results.
                responseString = networkManager.makeHttpGetConnection(getSearchPredictionsUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        protected void onPostExecute(String responseString) {
            if (responseString != null) {
                try {
                    JSONObject responseJson = new JSONObject(responseString);
                    if (responseJson.has("Predictions")) {
                        JSONArray predictionsJsonArray = responseJson.getJSONArray("Predictions");
                        ArrayList<String> predictions = new ArrayList<>();
                        for (int i = 0; i < predictionsJsonArray.length(); i++) {
                            String predictionsText = predictionsJsonArray.getString(i);
                            predictions.add(predictionsText);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class SearchPredictionsViewHolder {
        TextView textView;
    }
}
