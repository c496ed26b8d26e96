/*
 * Shows a paged grid of magazine issues for the category named by the "categoryName" intent extra,
 * and asks for the next page when the user scrolls near the end. Pages are requested through
 * CatalogDownloaderModel. Responses are handled in updateCatalogIssues and failures in
 * onVolleyErrorResponse. The issue list is kept in the shared GlobalContent singleton, which the
 * grid adapter reads, while the paging counters are saved and restored across recreation. A local
 * broadcast receiver updates the download icon and progress bar of matching visible cells. A
 * storage-permission flow starts DownloadService for GlobalContent.currentDownloadingIssue.
 */
package com.obrolix.magazinecentral.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.beans.CatalogIssues;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.controller.AppController;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.AlertDialogSelectionListener;
import com.obrolix.magazinecentral.models.CatalogDownloaderModel;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;
import com.obrolix.magazinecentral.util.Utility;


public class CategoryIssuesActivity extends AppCompatActivity implements AlertDialogSelectionListener {
    /**
     * Also used as the tag whose pending requests are cancelled in onStop.
     */
    public static final String TAG = CategoryIssuesActivity.class.getSimpleName();

    // to handle the loading while scrolling
    private boolean isLoading = false;
    // to handle the initial requests while scrolling
    private boolean isInitialRequest = false;

    private MCTextView header_title, no_issues_found_message;

    private String selectedCategoryName;
    private GridView category_issues_grid_view;
    private Context activityContext, applicationContext;
    private CategoryIssuesGridViewAdapter gridViewAdapter;

    private CatalogDownloaderModel catalogDownloaderModel;
    private GlobalContent globalContent;
    /**
     * currentPageNumber is the 1-based page most recently requested. totalNoOfPages stays -1 until
     * the first page's response sets it. pageSize is chosen per device in onCreate.
     */
    protected int currentPageNumber, pageSize, totalNoOfPages;
    protected int totalNoOfRecords;
    // to decide the further scrolling after getting the all the records of the selected category.
    private boolean isAllRecordsLoaded = false;

    // keys for maintaining the old values while rotating the device
    private String CURRENT_PAGE_NUMBER = "currentPageNumber";
    /**
     * These keys pair each paging field with its Bundle entry in onSaveInstanceState and onCreate;
     * isLoading is not among them.
     */
    private String TOTAL_NO_OF_PAGES = "totalNoOfPages";
    private String TOTAL_NO_OF_RECORDS = "totalNoOfRecords";
    private String IS_ALL_RECORDS_LOADED = "isAllRecordsLoaded";
    private String IS_INITIAL_REQUEST = "isInitialRequest";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_issues);

        try {
            applicationContext = this.getApplicationContext();
            activityContext = this;

            header_title = (MCTextView) findViewById(R.id.header_title);
            category_issues_grid_view = (GridView) findViewById(R.id.category_issues_grid_view);
            no_issues_found_message = (MCTextView) findViewById(R.id.no_issues_found_message);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedCategoryName = extras.getString("categoryName");
            }

            // The pseudo-category "all" shows the app name as the header, and any other category
            // shows its own name.
            if (selectedCategoryName.equalsIgnoreCase("all")) {
                header_title.setText(getResources().getString(R.string.app_name));
            } else {
                header_title.setText(selectedCategoryName);
            }
            // The model is handed this activity as well as the context.
            catalogDownloaderModel = new CatalogDownloaderModel(activityContext, CategoryIssuesActivity.this);
            globalContent = GlobalContent.getInstance();

            // a variable is to manage the number of issues for device specific.
            if (Utility.isLargeScreen(activityContext) || Utility.isTabletDevice(activityContext)) {
                // Larger screens fit more cells, so they get 25 issues per request against 20 on
                // other devices.
                pageSize = 25;
            } else {
                pageSize = 20;
            }

            gridViewAdapter = new CategoryIssuesGridViewAdapter(activityContext, CategoryIssuesActivity.this, Constants.RequestFrom.CATEGORY);
            category_issues_grid_view.setAdapter(gridViewAdapter);

            // On recreation the counters are restored and no request is sent, because the issues
            // already live in the GlobalContent singleton. An empty list means the empty message
            // must be shown again.
            if (savedInstanceState != null) {

                currentPageNumber = savedInstanceState.getInt(CURRENT_PAGE_NUMBER);
                totalNoOfPages = savedInstanceState.getInt(TOTAL_NO_OF_PAGES);
                totalNoOfRecords = savedInstanceState.getInt(TOTAL_NO_OF_RECORDS);
                isAllRecordsLoaded = savedInstanceState.getBoolean(IS_ALL_RECORDS_LOADED);
                isInitialRequest = savedInstanceState.getBoolean(IS_INITIAL_REQUEST);

                if (globalContent.getCategoryIssuesList().size() <= 0) {
                    category_issues_grid_view.setVisibility(View.GONE);
                    no_issues_found_message.setVisibility(View.VISIBLE);
                }
            } else {
                // A fresh start clears the shared list and requests page 1.
                resetValues();
            }

            category_issues_grid_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (!isAllRecordsLoaded) {
                        if (!isLoading) {
                            // Loads the next page once the visible window comes within two items
                            // of the end. For example, first 10, visible 8, total 20 gives 10 + 8
                            // + 2 = 20 >= 20, so page currentPageNumber + 1 is requested. onScroll
                            // fires repeatedly, so the isLoading check keeps one request in flight
                            // at a time.
                            if ((firstVisibleItem + visibleItemCount + 2) >= totalItemCount) {
                                getIssuesForSelectedCategory(currentPageNumber + 1);
                            }
                        }
                    }
                }
            });

            // One receiver serves all six actions, and the single unregister call in onDestroy
            // removes it for every filter.
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(downloadManagerBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt(CURRENT_PAGE_NUMBER, currentPageNumber);
            outState.putInt(TOTAL_NO_OF_PAGES, totalNoOfPages);
            outState.putInt(TOTAL_NO_OF_RECORDS, totalNoOfRecords);
            outState.putBoolean(IS_ALL_RECORDS_LOADED, isAllRecordsLoaded);
            outState.putBoolean(IS_INITIAL_REQUEST, isInitialRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress and alert dialogs are static and shared, so they are dismissed here rather
        // than left attached to a paused screen.
        if (MCProgressDialog.isProgressDialogShown) {
            MCProgressDialog.hideProgressDialog();
        }
        if (MCAlertDialog.isAlertDialogShown) {
            if (MCAlertDialog.alertDialog != null) {
                MCAlertDialog.alertDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any queued network requests tagged with TAG once the screen is no longer visible.
        AppController.getInstance(applicationContext).cancelPendingRequests(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide animation when leaving.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * A view click handler. It and goToHomePage both just go back.
     */
    public void closeActivity(View view) {
        onBackPressed();
    }

    public void goToHomePage(View view) {
        onBackPressed();
    }

    /**
     * This method will be called due to volley error response.
     *
     * @param error
     */
    public void onVolleyErrorResponse(VolleyError error) {
        // The page was not loaded, so the next scroll asks for it again.
        isLoading = false;
        // For example, if page 3 fails the counter drops back to 2, and the next near-end scroll
        // asks for page 3 again.
        currentPageNumber--;
        if (MCProgressDialog.isProgressDialogShown) {
            MCProgressDialog.hideProgressDialog();
        }
        MCAlertDialog.showAlertDialog(activityContext,
                getResources().getString(R.string.error_title),
                getResources().getString(R.string.error_failure));
    }

    /**
     * Starts paging over from page 1 and clears the shown issues.
     */
    public void resetValues() {

        currentPageNumber = 1;
        totalNoOfPages = -1;
        totalNoOfRecords = 0;
        // isLoading is set before the request, so the scroll listener cannot fire a second page-1
        // request while this one is pending.
        isLoading = true;
        // isInitialRequest lets page 1 through the check in getIssuesForSelectedCategory, which
        // would otherwise compare 1 <= -1 and send nothing.
        isInitialRequest = true;
        isAllRecordsLoaded = false;

        // Clearing the shared list and notifying the adapter empties the grid before new results
        // arrive.
        globalContent.setCategoryIssuesList(null);
        gridViewAdapter.notifyDataSetChanged();
        getIssuesForSelectedCategory(currentPageNumber);
    }

    /**
     * Requests the given page of issues for the selected category.
     *
     * @param pageNumber
     */
    public void getIssuesForSelectedCategory(int pageNumber) {
        // When offline, neither the page counter nor isLoading changes, and only the no-network
        // error is shown.
        if (new NetworkConnectionDetector(activityContext).isNetworkConnected()) {
            currentPageNumber = pageNumber;

            // Every "&" becomes "-" before the request, and the result is stored back in the
            // field, so later pages use the same name.
            if (selectedCategoryName.contains("&")) {
                selectedCategoryName = selectedCategoryName.replace("&", "-");
            }
            // After the first response, a page beyond totalNoOfPages sends nothing. For example,
            // with 4 pages a request for page 5 only moves the counter.
            if (isInitialRequest || (currentPageNumber <= totalNoOfPages)) {
                if (!MCProgressDialog.isProgressDialogShown) {
                    MCProgressDialog.showProgressDialog(activityContext, "Loading Please wait..");
                }
                catalogDownloaderModel.getIssuesForCategory(selectedCategoryName, currentPageNumber, pageSize);
                // Cleared again by updateCatalogIssues or onVolleyErrorResponse when the response
                // arrives.
                isLoading = true;
            }
        } else {
            NetworkConnectionDetector.displayNoNetworkError(activityContext);
        }
    }

    /**
     * Updates the grid with the issues received for the selected category.
     *
     * @param catalogIssues
     */
    public void updateCatalogIssues(CatalogIssues catalogIssues) {
        try {
            // Only an empty first page means the category has no issues. An empty later page goes
            // through the normal path.
            if ((currentPageNumber == 1) && (catalogIssues.getCatalogIssues().size() <= 0)) {
                category_issues_grid_view.setVisibility(View.GONE);
                no_issues_found_message.setVisibility(View.VISIBLE);
                isLoading = false;
            } else {
                if (currentPageNumber == 1) {
                    // The page and record totals are read only from the first page's response.
                    totalNoOfPages = catalogIssues.getPageCount();
                    totalNoOfRecords = catalogIssues.getTotalNoOfRecords();
                }
                globalContent.setCategoryIssuesList(catalogIssues.getCatalogIssues());
                gridViewAdapter.notifyDataSetChanged();
                // Reaching the last page stops further scroll loads. For example, with 3 pages the
                // response for page 3 sets the flag.
                if (currentPageNumber == totalNoOfPages) {
                    isAllRecordsLoaded = true;
                }
                isLoading = false;
            }
            // From now on, requests must pass the currentPageNumber <= totalNoOfPages check.
            isInitialRequest = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the update throws, so the dialog is always hidden.
        MCProgressDialog.hideProgressDialog();
    }

    public void displayToast(String message) {
        Utility.displayToast(CategoryIssuesActivity.this, message, Toast.LENGTH_LONG);
    }

    // Broadcast receiver for receiving messages sent from Download Manager.
    private BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String contentId = intent.getStringExtra("contentId");
                // RefreshView rebinds the whole grid. Every other action only touches the cells
                // currently laid out whose content id matches.
                if (intent.getAction().equals("com.obrolix.RefreshView")) {
                    gridViewAdapter.notifyDataSetChanged();
                } else if (category_issues_grid_view != null) {
                    // GridView children are only the visible, recycled cells, so each holder is
                    // looked up by its tag rather than by adapter position.
                    for (int gridChildIndex = 0; gridChildIndex < category_issues_grid_view.getChildCount(); gridChildIndex++) {
                        CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder viewHolder = (CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) category_issues_grid_view.getChildAt(gridChildIndex).getTag();
                        if (viewHolder.getContentId().equalsIgnoreCase(contentId)) {
                            ImageView download_status_icon = viewHolder.download_status_icon;
                            ProgressBar download_progress_bar = viewHolder.download_progress_bar;
                            if (intent.getAction().equals("com.obrolix.DownloadProgressReceive")) {
                                float total = intent.getFloatExtra("total", 1);
                                float downloaded = intent.getFloatExtra("downloaded", 0);
                                // For example, 2.5 downloaded of 10 gives (2.5 / 10) * 100 = 25.
                                // If the extras are missing, the defaults 0 of 1 give 0.
                                int percentage = (int) ((downloaded / total) * 100);
                                download_progress_bar.setVisibility(View.VISIBLE);
                                download_progress_bar.setProgress(percentage);
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.DownloadFinish")) {
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                download_status_icon.setImageResource(R.drawable.icon_preview);
                            } else if (intent.getAction().equals("com.obrolix.PauseDownload")) {
                                // A pause hides the bar and resets it to 0 but keeps the
                                // downloading icon.
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                download_progress_bar.setProgress(0);
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.ResumeDownload")) {
                                download_progress_bar.setVisibility(View.VISIBLE);
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.CancelDownload")) {
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                // A cancel restores the plain download icon.
                                download_status_icon.setImageResource(R.drawable.icon_download);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is the same code alertDialogCallback uses, so repeated requests land
            // here too.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Starts the issue stored in the static GlobalContent field, which was set
                    // before the permission was requested.
                    startIssueDownload(GlobalContent.currentDownloadingIssue);
                } else {
                    // Check if we should show request explanation...
                    if (ActivityCompat.shouldShowRequestPermissionRationale(CategoryIssuesActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // We can show explanation to user..
                        MCAlertDialog.listener = CategoryIssuesActivity.this;
                        MCAlertDialog.showAlertDialogWithCallback(activityContext,
                                getResources().getString(R.string.need_storage_permission_title),
                                getResources().getString(R.string.need_storage_permission));
                    } else {
                        displayToast(getResources().getString(R.string.storage_permission_not_given));
                    }
                }
                break;
            }
        }
    }

    @Override
    public void alertDialogCallback() {
        // Asks again with code 1 so the result is handled by the case above.
        ActivityCompat.requestPermissions(CategoryIssuesActivity.this, Constants.STORAGE_PERMISSIONS, 1);
    }


    /**
     * Starts downloading the given issue.
     *
     * @param content
     */
    public void startIssueDownload(Content content) {
        // A null issue does nothing.
        if (content != null) {
            // The download type and state are set before the issue goes into the Bundle, so
            // DownloadService receives it already marked as downloading.
            content.setDownloadType(Constants.DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD);
            content.setContentState(Constants.ContentState.ContentStateDownloading);
            // Start the Download Service with the issue to download.
            Intent downloadServiceIntent = new Intent(activityContext, DownloadService.class);
            Bundle bundle = new Bundle();
            // DownloadService reads the issue from the "content" extra.
            bundle.putSerializable("content", content);
            downloadServiceIntent.putExtras(bundle);
            startService(downloadServiceIntent);
        }
    }
}
