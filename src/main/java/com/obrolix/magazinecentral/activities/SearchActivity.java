/*
 * Runs a magazine search screen. The user either picks a product name from type-ahead predictions
 * or filters with publisher, year and month spinners, then pages through matching issues in a
 * grid. Each choice updates the shared SearchCriteria, clears paging through resetValues, and
 * calls getIssuesForSelectedValues, which asks CatalogDownloaderModel for one page. The model
 * answers through updateIssuesListForSearchPage, updatePublishersList or onVolleyErrorResponse.
 * Result issues are kept in the GlobalContent singleton, so the saved Bundle carries only the
 * criteria and paging counters. Local download broadcasts update the cells on screen, and a
 * storage permission grant starts DownloadService.
 */
package com.obrolix.magazinecentral.activities;

import android.Manifest;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.adapters.SearchPredictionsAdapter;
import com.obrolix.magazinecentral.adapters.SpinnerAdapter;
import com.obrolix.magazinecentral.beans.CatalogIssues;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.Publisher;
import com.obrolix.magazinecentral.beans.SearchCriteria;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.controller.AppController;
import com.obrolix.magazinecentral.customviews.DelayAutoCompleteTextView;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.AlertDialogSelectionListener;
import com.obrolix.magazinecentral.models.CatalogDownloaderModel;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;
import com.obrolix.magazinecentral.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity is its own item-selected listener for all three spinners and the callback target
 * for the storage-permission rationale dialog, which calls alertDialogCallback.
 */
public class SearchActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AlertDialogSelectionListener {

    public static final String TAG = "SearchActivity";

    private Context activityContext, applicationContext;

    FrameLayout search_frame_layout;
    private DelayAutoCompleteTextView search_auto_complete_text_view;
    private Spinner publishers_spinner, years_spinner, months_spinner;
    private MCTextView search_results_count;
    private SpinnerAdapter publishersAdapter, yearsAdapter, monthsAdapter;

    private GridView search_result_issues_grid_view;
    private CategoryIssuesGridViewAdapter gridViewAdapter;

    private CatalogDownloaderModel catalogDownloaderModel;
    private Utility utilityInstance;

    private SearchPredictionsAdapter searchPredictionsAdapter;

    /**
     * currentPageNumber is the last page requested, starting at 1. totalNoOfPages is -1 after
     * resetValues and is filled from the first page's response; the paging guard in
     * getIssuesForSelectedValues compares against it.
     */
    private int currentPageNumber, totalNoOfPages, totalNoOfRecords, pageSize;

    private ArrayList<String> yearsList, monthsList, publishersNamesList;

    private ArrayList<Publisher> publisherList = new ArrayList<>();

    /**
     * isLoading blocks scroll-driven paging while a request is pending. isInitialRequest lets page
     * 1 through before totalNoOfPages is known. isAllRecordsLoaded stops paging after the last
     * page. isAutoCompleteTextViewReset keeps repeated spinner changes from clearing the text box
     * again.
     */
    private boolean isLoading = false, isInitialRequest = false, isAllRecordsLoaded = false, isAutoCompleteTextViewReset = false;
    /**
     * isSpinnersReset does the same for the spinners. canWeSendRequest carries the switch's
     * decision in onItemSelected out to a single request. isDeviceOrientationChanged mutes spinner
     * callbacks after state is restored, until a request goes out or a restored list is shown.
     */
    private boolean isSpinnersReset = false, canWeSendRequest = false, isDeviceOrientationChanged = false;

    private SearchCriteria searchCriteria;
    private GlobalContent globalContent;

    /**
     * Read when a prediction is chosen and copied into the criteria beside the chosen product
     * name.
     */
    public static String searchKeyword;
    /**
     * Spinner position 0 is the placeholder entry. Position 1 is treated by onItemSelected as
     * "All", which maps to -1 in the criteria.
     */
    public static final int SHOW_SELECT_INDEX = 0;
    public static final int SHOW_ALL_INDEX = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        // Keeps the soft keyboard closed when the screen first opens, even though the search box
        // can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try {
            applicationContext = getApplicationContext();
            activityContext = this;

            search_auto_complete_text_view = (DelayAutoCompleteTextView) findViewById(R.id.search_auto_complete_text_view);
            publishers_spinner = (Spinner) findViewById(R.id.publishers_spinner);
            years_spinner = (Spinner) findViewById(R.id.years_spinner);
            months_spinner = (Spinner) findViewById(R.id.months_spinner);
            search_results_count = (MCTextView) findViewById(R.id.search_results_count);
            search_result_issues_grid_view = (GridView) findViewById(R.id.search_result_issues_grid_view);

            // The model is given this activity so it can deliver publishers, result pages and
            // errors back through the public methods below.
            catalogDownloaderModel = new CatalogDownloaderModel(activityContext, this);

            globalContent = GlobalContent.getInstance();
            utilityInstance = Utility.getInstance();

            searchCriteria = new SearchCriteria();

            yearsList = utilityInstance.getFilterYears();
            monthsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.months_list)));
            // Both publisher lists come from GlobalContent. The spinner shows names, and
            // onItemSelected looks up the Publisher at the same position, so the two lists must
            // stay in the same order.
            publisherList = globalContent.getPublisherList();
            publishersNamesList = globalContent.getPublishersNamesList();

            // Only non-branded builds fetch publishers, and only when none are cached. The answer
            // arrives later in updatePublishersList, which also hides this progress dialog.
            if (!(getResources().getBoolean(R.bool.is_branded_app))) {
                if (publisherList.size() <= 0) {
                    NetworkConnectionDetector networkConnectionDetector = new NetworkConnectionDetector(activityContext);
                    if (networkConnectionDetector.isNetworkConnected()) {
                        if (!MCProgressDialog.isProgressDialogShown)
                            MCProgressDialog.showProgressDialog(activityContext, "Loading Please wait..");
                        catalogDownloaderModel.getPublishersList();
                    } else {
                        NetworkConnectionDetector.displayNoNetworkError(activityContext);
                    }
                }
            }

            // A placeholder publisher with id "0" is added to the list, and the list is stored
            // back into GlobalContent.
            Publisher selectPublisher = new Publisher("0", "Select Publisher");
            publisherList.add(selectPublisher);

            globalContent.setPublisherList(publisherList);

            searchPredictionsAdapter = new SearchPredictionsAdapter(activityContext);

            // A threshold of 1 asks for predictions from the first typed character.
            search_auto_complete_text_view.setThreshold(1);
            search_auto_complete_text_view.setAdapter(searchPredictionsAdapter);
            search_auto_complete_text_view.setLoadingIndicator((ProgressBar) findViewById(R.id.search_pb_loading_indicator));
            search_auto_complete_text_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    String selectedProductName = adapterView.getItemAtPosition(i).toString();

                    // Detaching the adapter while the chosen text is written stops
                    // AutoCompleteTextView from filtering on that text and reopening the dropdown.
                    // The adapter is then put back for later typing.
                    search_auto_complete_text_view.setAdapter(null);
                    search_auto_complete_text_view.setText(selectedProductName);
                    search_auto_complete_text_view.setAdapter(searchPredictionsAdapter);

                    searchCriteria.setSearchKeyword(searchKeyword);
                    searchCriteria.setSelectedProductName(selectedProductName);

                    // A product-name search clears the spinners to their placeholders, so the name
                    // is the only filter sent.
                    if (!isSpinnersReset) resetSpinners(SHOW_SELECT_INDEX);

                    hideKeyboard();
                    // resetValues must run first. It sets the page to 1 and isInitialRequest to
                    // true, so the request passes the guard in getIssuesForSelectedValues even
                    // though totalNoOfPages is still -1.
                    resetValues();
                    getIssuesForSelectedValues(currentPageNumber);
                }
            });

            publishersAdapter = new SpinnerAdapter(activityContext, R.layout.spinner_row_item, publishersNamesList);
            publishersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            publishersAdapter.setObjects(globalContent.getPublishersNamesList());
            publishers_spinner.setAdapter(publishersAdapter);
            // Passing false selects the placeholder without an animation.
            publishers_spinner.setSelection(SHOW_SELECT_INDEX, false);
            publishers_spinner.setOnItemSelectedListener(this);

            yearsAdapter = new SpinnerAdapter(activityContext, R.layout.spinner_row_item, yearsList);
            yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            years_spinner.setAdapter(yearsAdapter);
            years_spinner.setSelection(SHOW_SELECT_INDEX, false);
            years_spinner.setOnItemSelectedListener(this);

            // The months spinner gets no adapter here. It is only set to the placeholder and wired
            // to the shared listener.
            months_spinner.setSelection(SHOW_SELECT_INDEX, false);
            months_spinner.setOnItemSelectedListener(this);

            // Set to true so the scroll listener cannot start paging before any search has run.
            // resetValues and the response handlers manage it afterwards.
            isLoading = true;

            // Large screens and tablets show more cells, so they ask for 25 issues per page
            // instead of 20.
            if (Utility.isLargeScreen(activityContext) || Utility.isTabletDevice(activityContext))
                pageSize = 25;
            else
                pageSize = 20;

            gridViewAdapter = new CategoryIssuesGridViewAdapter(activityContext, this, Constants.RequestFrom.SEARCH_PAGE);
            search_result_issues_grid_view.setAdapter(gridViewAdapter);

            search_result_issues_grid_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Nothing is fetched while a page is pending or once the last page has
                    // arrived.
                    if (!isAllRecordsLoaded && !isLoading) {
                        // The next page is fetched when the visible end is within two items of the
                        // end. For example, with firstVisibleItem 10, visibleItemCount 8 and
                        // totalItemCount 20, 10 + 8 + 2 = 20 is at least 20, so page
                        // currentPageNumber + 1 is requested.
                        if ((firstVisibleItem + visibleItemCount + 2 >= totalItemCount)) {
                            getIssuesForSelectedValues(currentPageNumber + 1);
                        }
                    }
                }
            });

            // On recreation, the criteria and counters come from the Bundle and the issues from
            // GlobalContent. isDeviceOrientationChanged is set to true so the spinner selections
            // restored below do not start new searches.
            if (savedInstanceState != null) {
                searchCriteria = (SearchCriteria) savedInstanceState.get("SearchCriteria");
                isDeviceOrientationChanged = true;

                if (searchCriteria != null) {
                    if (searchCriteria.isSearchPerformed()) {
                        ArrayList<Content> searchResultsList = globalContent.getSearchResultIssuesList();
                        currentPageNumber = savedInstanceState.getInt("currentPageNumber");
                        totalNoOfPages = savedInstanceState.getInt("totalNoOfPages");
                        totalNoOfRecords = savedInstanceState.getInt("totalNoOfRecords");
                        isAllRecordsLoaded = savedInstanceState.getBoolean("isAllRecordsLoaded");

                        // A non-empty product name means the last search came from the text box.
                        // The text is set on a later frame, and the adapter is restored one frame
                        // after that, so the restored text does not open the prediction dropdown.
                        if (!(searchCriteria.getSelectedProductName().isEmpty())) {
                            search_auto_complete_text_view.setAdapter(null);
                            search_auto_complete_text_view.post(new Runnable() {
                                @Override
                                public void run() {
                                    search_auto_complete_text_view.setText(searchCriteria.getSelectedProductName());
                                    search_auto_complete_text_view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            search_auto_complete_text_view.setAdapter(searchPredictionsAdapter);
                                        }
                                    });
                                }
                            });

                            if (!isSpinnersReset) resetSpinners(SHOW_SELECT_INDEX);
                            hideKeyboard();
                            // The cached issues are reused if any exist or if every page had
                            // loaded. Otherwise the search is rerun from page 1, because
                            // resetValues sets currentPageNumber back to 1 before the call.
                            if (!searchResultsList.isEmpty() || isAllRecordsLoaded) {
                                updatePreviouslyLoadedIssuesList();
                            } else {
                                resetValues();
                                getIssuesForSelectedValues(currentPageNumber);
                            }
                        } else {
                            // Each saved name is matched back to its spinner position. indexOf
                            // gives -1 when the name is not in the current list.
                            int selectedPublisherIndex = publishersNamesList.indexOf(searchCriteria.getSelectedPublisherName());
                            int selectedYearIndex = yearsList.indexOf(searchCriteria.getYear());
                            int selectedMonthIndex = monthsList.indexOf(searchCriteria.getMonthName());
                            setSpinnerSelectionWithoutCallingListener(publishers_spinner, selectedPublisherIndex);
                            setSpinnerSelectionWithoutCallingListener(years_spinner, selectedYearIndex);
                            setSpinnerSelectionWithoutCallingListener(months_spinner, selectedMonthIndex);
                            // When all three spinners are on their placeholders, there is no
                            // filter to repeat, so no request is sent.
                            if (selectedPublisherIndex == SHOW_SELECT_INDEX && selectedYearIndex == SHOW_SELECT_INDEX && selectedMonthIndex == SHOW_SELECT_INDEX)
                                canWeSendRequest = false;
                            else
                                canWeSendRequest = true;
                            if (canWeSendRequest) {
                                if (!searchResultsList.isEmpty() || isAllRecordsLoaded) {
                                    updatePreviouslyLoadedIssuesList();
                                } else {
                                    canWeSendRequest = false;
                                    resetValues();
                                    getIssuesForSelectedValues(currentPageNumber);
                                }
                            }
                        }
                    } else {
                        // Criteria were saved but no search had run, so spinner callbacks stay
                        // live.
                        isDeviceOrientationChanged = false;
                    }
                }
            } else {
                // On a fresh start, paging is reset and the shared result list is cleared before
                // anything is shown.
                resetValues();
            }

            // One receiver is registered for six actions. The single unregister call in onDestroy
            // removes it for all of them.
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));

            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs outside the try, so the branded build still hides the publisher picker and its
        // frame even if setup above threw.
        search_frame_layout = (FrameLayout) findViewById(R.id.search_frame_layout);
        if (getResources().getBoolean(R.bool.is_branded_app)) {
            search_frame_layout.setVisibility(View.GONE);
            publishers_spinner.setVisibility(View.GONE);
        } else {
            search_frame_layout.setVisibility(View.VISIBLE);
            publishers_spinner.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String ContentId = intent.getStringExtra("contentId");
                // RefreshView redraws the whole grid. Every other action changes only the
                // on-screen child views whose content id matches, so issues that are off screen
                // are not touched here.
                if (intent.getAction().equals("com.obrolix.RefreshView")) {
                    gridViewAdapter.notifyDataSetChanged();
                } else {
                    if (search_result_issues_grid_view != null) {
                        for (int i = 0; i < search_result_issues_grid_view.getChildCount(); i++) {
                            CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder holder = (CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) search_result_issues_grid_view.getChildAt(i).getTag();
                            if (holder.getContentId().equalsIgnoreCase(ContentId)) {
                                ImageView download_status_icon = holder.download_status_icon;
                                ProgressBar download_progress_bar = holder.download_progress_bar;
                                if (intent.getAction().equals("com.obrolix.DownloadProgressReceive")) {
                                    // The total defaults to 1 and the downloaded amount to 0 when
                                    // missing. For example, 250 downloaded of 1000 gives (250 /
                                    // 1000) * 100 = 25 percent, truncated to an int.
                                    float total = intent.getFloatExtra("total", 1);
                                    float downloaded = intent.getFloatExtra("downloaded", 0);
                                    int percentage = (int) ((downloaded / total) * 100);
                                    download_progress_bar.setVisibility(View.VISIBLE);
                                    download_progress_bar.setProgress(percentage);
                                    download_status_icon.setImageResource(R.drawable.icon_downloading);

                                } else if (intent.getAction().equals("com.obrolix.DownloadFinish")) {
                                    download_progress_bar.setVisibility(View.INVISIBLE);
                                    download_status_icon.setImageResource(R.drawable.icon_preview);
                                } else if (intent.getAction().equals("com.obrolix.PauseDownload")) {
                                    // Pausing hides the bar and sets it back to 0, but keeps the
                                    // downloading icon.
                                    download_progress_bar.setVisibility(View.INVISIBLE);
                                    download_progress_bar.setProgress(0);
                                    download_status_icon.setImageResource(R.drawable.icon_downloading);
                                } else if (intent.getAction().equals("com.obrolix.ResumeDownload")) {
                                    download_progress_bar.setVisibility(View.VISIBLE);
                                    download_status_icon.setImageResource(R.drawable.icon_downloading);
                                } else if (intent.getAction().equals("com.obrolix.CancelDownload")) {
                                    // Cancelling hides the bar and shows the plain download icon.
                                    download_progress_bar.setVisibility(View.INVISIBLE);
                                    download_status_icon.setImageResource(R.drawable.icon_download);
                                }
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
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(downloadManagerBroadcastReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the criteria and paging counters go into the Bundle. The issues themselves stay
            // in GlobalContent and are read back in onCreate.
            outState.putSerializable("SearchCriteria", searchCriteria);
            outState.putInt("currentPageNumber", currentPageNumber);
            outState.putInt("totalNoOfPages", totalNoOfPages);
            outState.putInt("totalNoOfRecords", totalNoOfRecords);
            outState.putBoolean("isAllRecordsLoaded", isAllRecordsLoaded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shared progress and alert dialogs are dismissed so they are not left on screen over a
        // paused activity.
        if (MCProgressDialog.isProgressDialogShown) MCProgressDialog.hideProgressDialog();
        if (MCAlertDialog.isAlertDialogShown) {
            if (MCAlertDialog.alertDialog != null) MCAlertDialog.alertDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the requests that AppController holds under this activity's TAG once the screen
        // is no longer visible.
        AppController.getInstance(applicationContext).cancelPendingRequests(TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Plays the left-in, right-out slide as the activity finishes.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Both click handlers simply go back, so they get the same exit animation.
     */
    public void closeActivity(View view) {
        onBackPressed();
    }

    public void goToHomePage(View view) {
        onBackPressed();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_auto_complete_text_view.getWindowToken(), 0);
    }

    /**
     * Any request failure closes the progress dialog and shows one generic error alert. Paging
     * flags are left unchanged.
     */
    public void onVolleyErrorResponse(VolleyError error) {
        if (MCProgressDialog.isProgressDialogShown) MCProgressDialog.hideProgressDialog();

        MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), getResources().getString(R.string.error_failure));
    }

    /**
     * When isUpdateRequired is false, the list is kept only locally. The names shown are always
     * re-read from GlobalContent, and the adapter is refreshed in place.
     */
    public void updatePublishersList(ArrayList<Publisher> publishersList, boolean isUpdateRequired) {
        this.publisherList = publishersList;

        if (isUpdateRequired) globalContent.setPublisherList(this.publisherList);

        publishersNamesList = globalContent.getPublishersNamesList();

        publishersAdapter.setObjects(publishersNamesList);
        publishersAdapter.notifyDataSetChanged();

        if (MCProgressDialog.isProgressDialogShown) MCProgressDialog.hideProgressDialog();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // The spinner's tag is parsed as an integer. Tag 2 is handled as publishers, 3 as
            // years and 4 as months, going by the lists each branch reads.
            int spinnerId = Integer.parseInt(adapterView.getTag().toString());
            // Selections that arrive while restored state is being shown are ignored until the
            // flag is cleared.
            if(!isDeviceOrientationChanged) {
                // Any spinner change clears the product-name search, because the two kinds of
                // search are not combined.
                if (!isAutoCompleteTextViewReset) resetAutoCompleteTextView();

                switch (spinnerId) {
                    case 2:
                        if (i > 0) {
                            Publisher selectedPublisher = publisherList.get(i);

                            searchCriteria.setSelectedPublisherId(selectedPublisher.getPublisherId());
                            searchCriteria.setSelectedPublisherName(selectedPublisher.getPublisherName());

                            // Picking a publisher widens year and month to "All" (-1). Those
                            // spinners are moved to position 1 without firing this listener again.
                            searchCriteria.setYear("All");
                            searchCriteria.setSelectedYear(-1);
                            searchCriteria.setMonthName("All");
                            searchCriteria.setSelectedMonth(-1);

                            setSpinnerSelectionWithoutCallingListener(years_spinner, SHOW_ALL_INDEX);
                            setSpinnerSelectionWithoutCallingListener(months_spinner, SHOW_ALL_INDEX);
                            canWeSendRequest = true;
                        } else {
                            // The publisher placeholder sends id "-1" and clears the results
                            // without a request.
                            searchCriteria.setSelectedPublisherId("-1");
                            searchCriteria.setSelectedPublisherName("Select Publisher");
                            setSpinnerSelectionWithoutCallingListener(years_spinner, SHOW_SELECT_INDEX);
                            setSpinnerSelectionWithoutCallingListener(months_spinner, SHOW_SELECT_INDEX);

                            resetValues();
                        }
                        break;
                    case 3:
                        if (i > 0) {
                            String selectedYear = yearsList.get(i);

                            searchCriteria.setYear(selectedYear);
                            // Position 1 means every year and is sent as -1. Any other position
                            // sends the year text at that position parsed as an int.
                            if (i == SHOW_ALL_INDEX)
                                searchCriteria.setSelectedYear(-1);
                            else
                                searchCriteria.setSelectedYear(Integer.parseInt(selectedYear));

                            searchCriteria.setMonthName("All");
                            searchCriteria.setSelectedMonth(-1);
                            setSpinnerSelectionWithoutCallingListener(months_spinner, SHOW_ALL_INDEX);
                            canWeSendRequest = true;
                        } else {
                            searchCriteria.setYear("Select Year");
                            searchCriteria.setSelectedYear(-1);
                            setSpinnerSelectionWithoutCallingListener(months_spinner, SHOW_SELECT_INDEX);

                            // Results are cleared only when publisher and month are also on their
                            // placeholders. Otherwise the remaining filters are searched again.
                            if (searchCriteria.getSelectedPublisherName().equals("Select Publisher") && searchCriteria.getMonthName().equals("Select Month"))
                                resetValues();
                            else
                                canWeSendRequest = true;
                        }
                        break;
                    case 4:
                        if (i > 0) {
                            if(!isDeviceOrientationChanged) {
                                String selectedMonth = monthsList.get(i);

                                searchCriteria.setMonthName(selectedMonth);
                                // Position 1 means every month and is sent as -1. Other positions
                                // are shifted down by one, so position 2 sends month 1.
                                if (i == SHOW_ALL_INDEX)
                                    searchCriteria.setSelectedMonth(-1);
                                else
                                    searchCriteria.setSelectedMonth(i - 1);
                            }
                            canWeSendRequest = true;

                        } else {
                            searchCriteria.setMonthName("Select Month");
                            searchCriteria.setSelectedMonth(-1);

                            if (searchCriteria.getSelectedPublisherName().equals("Select Publisher") && searchCriteria.getYear().equals("Select Year"))
                                resetValues();
                            else
                                canWeSendRequest = true;
                        }
                        break;
                }

                // All three branches funnel into one request from page 1. The flag is cleared
                // first so a later callback does not resend.
                if (canWeSendRequest) {
                    resetValues();
                    canWeSendRequest = false;
                    getIssuesForSelectedValues(currentPageNumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Called by the model with one page of results. An empty first page only shows a zero count.
     * Otherwise the page is handed to GlobalContent and the grid is refreshed.
     */
    public void updateIssuesListForSearchPage(CatalogIssues catalogIssues) {

        try {
            if (currentPageNumber == 1 && catalogIssues.getCatalogIssues().size() <= 0) {
                search_results_count.setVisibility(View.VISIBLE);
                search_results_count.setText("0 magazine(s) found.");
            } else {
                globalContent.setSearchResultIssuesList(catalogIssues.getCatalogIssues());
                gridViewAdapter.notifyDataSetChanged();

                if (currentPageNumber == 1) {
                    totalNoOfPages = catalogIssues.getPageCount();
                    totalNoOfRecords = catalogIssues.getTotalNoOfRecords();

                    search_results_count.setVisibility(View.VISIBLE);
                    // The %,d pattern groups digits by locale. For example, 1234 records show as
                    // "1,234 magazine(s) found." in English.
                    search_results_count.setText(String.format("%,d magazine(s) found.", totalNoOfRecords));
                }

                // Reaching the last page stops scroll paging. For example, with 3 pages, receiving
                // page 3 sets the flag.
                if (currentPageNumber == totalNoOfPages) isAllRecordsLoaded = true;
            }

            isLoading = false;
            isInitialRequest = false;
            // Marking the search as performed makes onCreate restore these results after
            // recreation instead of waiting for input.
            searchCriteria.setSearchPerformed(true);
            hideKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is hidden even when an exception skipped the updates above.
        MCProgressDialog.hideProgressDialog();
    }

    public void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int position) {

        // If no listener is attached yet, the activity is attached first, so the listener restored
        // later is never null.
        if (spinner.getOnItemSelectedListener() == null) spinner.setOnItemSelectedListener(this);

        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();

        // Detach the listener while the selection changes, then reattach it on the next frame
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(position);
                // Reattaching is queued from inside the first posted task, so it runs only after
                // setSelection has been applied.
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }

    /**
     * Moves all three spinners to one position and writes the matching placeholder or "All" names.
     * Ids are always -1, so no filter value is left behind.
     */
    public void resetSpinners(int position) {
        isAutoCompleteTextViewReset = false;
        isSpinnersReset = true;

        setSpinnerSelectionWithoutCallingListener(publishers_spinner, position);
        setSpinnerSelectionWithoutCallingListener(years_spinner, position);
        setSpinnerSelectionWithoutCallingListener(months_spinner, position);

        if (position == SHOW_SELECT_INDEX) {
            searchCriteria.setSelectedPublisherName("Select Publisher");
            searchCriteria.setYear("Select Year");
            searchCriteria.setMonthName("Select Month");
        } else {
            searchCriteria.setSelectedPublisherName("All");
            searchCriteria.setYear("All");
            searchCriteria.setMonthName("All");
        }

        searchCriteria.setSelectedPublisherId("-1");
        searchCriteria.setSelectedYear(-1);
        searchCriteria.setSelectedMonth(-1);
    }

    /**
     * Empties the text box and the keyword and product name. It flips the reset flags so the next
     * text search clears the spinners again.
     */
    public void resetAutoCompleteTextView() {
        isAutoCompleteTextViewReset = true;
        isSpinnersReset = false;

        search_auto_complete_text_view.setText("");

        searchCriteria.setSearchKeyword("");
        searchCriteria.setSelectedProductName("");
    }

    /**
     * Starts paging over: page 1, unknown page count, and isInitialRequest set so the next request
     * passes the guard. isLoading stays true until a response arrives, and the shared result list
     * is cleared.
     */
    public void resetValues() {
        currentPageNumber = 1;
        totalNoOfPages = -1;
        totalNoOfRecords = 0;
        isLoading = true;
        isInitialRequest = true;
        isAllRecordsLoaded = false;

        globalContent.setSearchResultIssuesList(null);

        gridViewAdapter.notifyDataSetChanged();
        search_results_count.setVisibility(View.INVISIBLE);
    }

    /**
     * Nothing is requested while offline; only an error is shown. A page is fetched only on an
     * initial request or while it is within the known page count. For example, with totalNoOfPages
     * 3, page 4 is skipped.
     */
    public void getIssuesForSelectedValues(int pageNumber) {
        NetworkConnectionDetector networkConnectionDetector = new NetworkConnectionDetector(activityContext);
        if (networkConnectionDetector.isNetworkConnected()) {
            currentPageNumber = pageNumber;
            if (isInitialRequest || currentPageNumber <= totalNoOfPages) {
                if (!MCProgressDialog.isProgressDialogShown)
                    MCProgressDialog.showProgressDialog(activityContext, "Loading Please wait..");

                catalogDownloaderModel.getIssuesListForSearchPage(searchCriteria, currentPageNumber, pageSize);

                isLoading = true;
                // A request going out ends the restore phase, so spinner changes start new
                // searches again.
                isDeviceOrientationChanged = false;
            }
        } else {
            NetworkConnectionDetector.displayNoNetworkError(activityContext);
        }
    }

    public void updatePreviouslySelectedValues() {

    }

    /**
     * Shows the count and paging state of a search restored from GlobalContent without any network
     * request. It re-enables paging and spinner callbacks.
     */
    public void updatePreviouslyLoadedIssuesList() {
        try {
            search_results_count.setText(String.format("%,d magazine(s) found.", totalNoOfRecords));
            search_results_count.setVisibility(View.VISIBLE);

            if (currentPageNumber == totalNoOfPages) isAllRecordsLoaded = true;

            isLoading = false;
            isInitialRequest = false;
            searchCriteria.setSearchPerformed(true);
            isDeviceOrientationChanged = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both kinds of search and the results, then replaces the criteria with a new object.
     * The placeholder names written by resetSpinners go with the old object.
     */
    public void clearValues(View view) {
        resetAutoCompleteTextView();
        resetSpinners(SHOW_SELECT_INDEX);
        resetValues();
        isDeviceOrientationChanged = false;
        searchCriteria = new SearchCriteria();
    }

    public void displayToast(String msg) {
        Utility.displayToast(this, msg, Toast.LENGTH_LONG);
    }

    /**
     * Request code 1 is the same one that alertDialogCallback passes back to requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On a grant, the issue saved in GlobalContent.currentDownloadingIssue is
                    // downloaded.
                    startIssueDownload(GlobalContent.currentDownloadingIssue);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MCAlertDialog.listener = this;
                    MCAlertDialog.showAlertDialogWithCallback(activityContext, getResources().getString(R.string.need_storage_permission_title), getResources().getString(R.string.need_storage_permission));
                } else {
                    displayToast(getResources().getString(R.string.storage_permission_not_given));
                }
                break;
        }
    }

    @Override
    public void alertDialogCallback() {
        ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 1);
    }

    /**
     * A null issue is skipped. Otherwise it is marked for read-as-you-download and as downloading,
     * then passed whole to DownloadService in the intent extras.
     */
    public void startIssueDownload(Content contentToDownload) {
        if (contentToDownload != null) {
            contentToDownload.setDownloadType(Constants.DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD);
            contentToDownload.setContentState(Constants.ContentState.ContentStateDownloading);

            Intent downloadServiceIntent = new Intent(activityContext, DownloadService.class);
            Bundle issueBundle = new Bundle();
            issueBundle.putSerializable("content", contentToDownload);
            downloadServiceIntent.putExtras(issueBundle);
            startService(downloadServiceIntent);
        }
    }
}
