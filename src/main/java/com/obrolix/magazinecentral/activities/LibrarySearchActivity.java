/*
 * Lets the user find library issues by product name and keeps the shown tiles in step with
 * downloads. Typing feeds the prediction adapter. A picked prediction, or the keyboard's search or
 * done action, runs showLibraryIssues, which filters GlobalContent's library issues into
 * GlobalContent's search result list and notifies the grid adapter. The result list lives in
 * GlobalContent rather than in this activity, and onCreate empties it before the grid adapter is
 * made. A local broadcast receiver, registered in onCreate and removed in onDestroy, moves the
 * progress bars of visible tiles or redraws the grid.
 */
package com.obrolix.magazinecentral.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.adapters.LibrarySearchPredictionsAdapter;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.util.ArrayList;

/**
 * Searches the library by product name: the field predicts the library's product names, and a
 * picked name (or the typed text on the keyboard's search action) shows the library issues of that
 * product in a grid.
 */
public class LibrarySearchActivity extends AppCompatActivity {

    /**
     * The text typed last; LibrarySearchPredictionsAdapter writes it on every filter run.
     */
    public static String searchKeyword;

    /**
     * Set to this activity in onCreate; onDestroy uses it to reach the same LocalBroadcastManager
     * the receiver was registered with.
     */
    private Context activityContext;
    private AutoCompleteTextView library_search_auto_complete_text_view;
    private GridView library_search_issues_grid_view;
    private MCTextView no_issues_found_message;
    /**
     * Made once in onCreate and notified from two places: showLibraryIssues after new results, and
     * the receiver on finish or refresh broadcasts.
     */
    private CategoryIssuesGridViewAdapter gridViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_search);

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            activityContext = this;

            library_search_auto_complete_text_view = (AutoCompleteTextView) findViewById(R.id.library_search_auto_complete_text_view);
            library_search_issues_grid_view = (GridView) findViewById(R.id.library_search_issues_grid_view);
            no_issues_found_message = (MCTextView) findViewById(R.id.no_issues_found_message);

            // Predictions show from the first typed character.
            library_search_auto_complete_text_view.setThreshold(1);
            library_search_auto_complete_text_view.setAdapter(new LibrarySearchPredictionsAdapter(activityContext));
            library_search_auto_complete_text_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // A picked prediction is a full product name, so it is matched whole, ignoring
                    // case, rather than as a substring.
                    showLibraryIssues(adapterView.getItemAtPosition(i).toString(), true);
                }
            });
            library_search_auto_complete_text_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Both actions are handled, so the search runs whichever action the keyboard
                    // offers; the dropdown is closed first so predictions stay hidden over the
                    // results.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        library_search_auto_complete_text_view.dismissDropDown();
                        // Typed text is trimmed, so "  harbor " searches for "harbor", and it is
                        // matched as a substring.
                        showLibraryIssues(textView.getText().toString().trim(), false);
                        // Returning true consumes the action; other action ids return false and
                        // get the field's default handling.
                        return true;
                    }
                    return false;
                }
            });

            // The results of an earlier visit are cleared.
            GlobalContent.getInstance().setLibrarySearchResultIssuesList(null);
            gridViewAdapter = new CategoryIssuesGridViewAdapter(activityContext, this, Constants.RequestFrom.LIBRARY_SEARCH);
            library_search_issues_grid_view.setAdapter(gridViewAdapter);

            // Pause, resume and cancel are each followed by RefreshView from the download service.
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadBroadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadBroadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadBroadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One call removes every filter this receiver was registered with, so all three actions
        // stop at once.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(downloadBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide used when screens open, so this one leaves to the right.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    public void closeActivity(View view) {
        // Layout click handler; behaves exactly like the back key, animation included.
        onBackPressed();
    }

    public void goToHomePage(View view) {
        Intent intent = new Intent(activityContext, MainActivity.class);
        // With CLEAR_TOP an existing MainActivity has every activity above it closed; finish()
        // ends this one in any case, so the search is not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Fills the library search results with the library issues whose product name is the given
     * name (a picked prediction) or contains it (typed text), ignoring case, and shows them; an
     * empty result shows the "no issues" message instead of the grid.
     */
    public void showLibraryIssues(String productName, boolean isExactName) {
        // A fresh list on each call, so earlier results never mix with new ones.
        ArrayList<Content> results = new ArrayList<>();
        for (Content content : GlobalContent.getInstance().getLibraryIssuesList()) {
            String name = content.getProductName();
            // Null names are skipped. Example: typed "week" matches "Harbor Weekly" through the
            // lowercased contains, while a picked "harbor weekly" matches it only through
            // equalsIgnoreCase. Empty typed text is contained in every name, so it lists every
            // named issue.
            if (name != null && (isExactName ? name.equalsIgnoreCase(productName) : name.toLowerCase().contains(productName.toLowerCase()))) {
                results.add(content);
            }
        }
        GlobalContent.getInstance().setLibrarySearchResultIssuesList(null);
        GlobalContent.getInstance().setLibrarySearchResultIssuesList(results);
        // The adapter is told after the list is stored, so it redraws from the new results.
        gridViewAdapter.notifyDataSetChanged();

        // The grid and the message never show together: zero results hide the grid and show the
        // message, and any result does the reverse.
        library_search_issues_grid_view.setVisibility(results.isEmpty() ? View.GONE : View.VISIBLE);
        no_issues_found_message.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        // Hidden after both a pick and a keyboard action, so the keyboard does not cover the
        // results.
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the search field's window token; flag 0 hides the keyboard however it was opened.
        inputMethodManager.hideSoftInputFromWindow(library_search_auto_complete_text_view.getWindowToken(), 0);
    }

    // Progress moves the bar of the matching visible tile; any other broadcast redraws the grid.
    private BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // DownloadFinish and RefreshView fall to the else branch and redraw the whole
                // grid.
                if (intent.getAction().equals("com.obrolix.DownloadProgressReceive")) {
                    String contentId = intent.getStringExtra("contentId");
                    // Only the tiles on screen are walked, and content ids are compared ignoring
                    // case.
                    for (int i = 0; i < library_search_issues_grid_view.getChildCount(); i++) {
                        CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder holder = (CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) library_search_issues_grid_view.getChildAt(i).getTag();
                        if (holder.getContentId().equalsIgnoreCase(contentId)) {
                            // The defaults make the ratio 0 when the extras are missing. Example:
                            // downloaded 2.5 of total 10 gives (2.5 / 10) * 100 = 25.
                            float total = intent.getFloatExtra("total", 1);
                            float downloaded = intent.getFloatExtra("downloaded", 0);
                            ProgressBar download_progress_bar = holder.download_progress_bar;
                            download_progress_bar.setVisibility(View.VISIBLE);
                            download_progress_bar.setProgress((int) ((downloaded / total) * 100));
                        }
                    }
                } else {
                    gridViewAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
