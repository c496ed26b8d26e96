/*
 * Prepares storage and shared state for the app, then fills the home screen either from the server
 * or from values kept in static fields. onCreate sets GlobalContent's context and issue folder,
 * makes the Issues and Catalog folders, starts the download service once per launch, and then
 * either calls refreshData or redraws from the statics. The update methods take an isFromServer
 * flag: true stores the value in the statics and, for the home page catalog, stamps
 * LastRefreshedTimeInDashboard, while false only draws it. A local broadcast receiver keeps the
 * visible home tiles in step with downloads. onRequestPermissionsResult and alertDialogCallback
 * ask for storage permission again and again until it is granted or refused for good, and a grant
 * starts the waiting download.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.adapters.ImageAdapter;
import com.obrolix.magazinecentral.adapters.SpinnerAdapter;
import com.obrolix.magazinecentral.beans.Category;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.HomePageCatalog;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.AlertDialogSelectionListener;
import com.obrolix.magazinecentral.models.CatalogDownloaderModel;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.MCSharedPreferences;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;
import com.obrolix.magazinecentral.util.Utility;

import java.io.File;
import java.util.ArrayList;

/**
 * Home screen: sets up the issue folder, the downloaded contents and the download service, then
 * shows the magazines count, the categories and the home page issues.
 */
public class MainActivity extends AppCompatActivity implements AlertDialogSelectionListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * The server's answers, kept for the whole launch so that coming back home redraws them
     * without asking again. The splash empties LastRefreshedTimeInDashboard on every launch.
     */
    private static String magazinesCount;
    /**
     * Each stays null until its own answer arrives; onCreate redraws only the ones that are set,
     * so a part whose request failed stays blank until refreshData runs again.
     */
    private static ArrayList<Category> categoriesList;
    private static HomePageCatalog homePageCatalog;

    private Context activityContext;
    private MCSharedPreferences sharedPreferences;
    private MCTextView magazines_count;
    private GridView categories_grid_view, home_issues_grid_view;
    private CategoryIssuesGridViewAdapter homeIssuesAdapter;
    /**
     * updateHomePageCatalog replaces this list as a whole rather than editing it; the adapter's
     * overrides read the field on every call, so they see the new list.
     */
    private ArrayList<Content> homeIssuesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            activityContext = this;
            sharedPreferences = new MCSharedPreferences(activityContext);

            // Every screen, the adapters and the download task read these.
            GlobalContent.context = getApplicationContext();
            // Ends with a separator, so callers append a content id directly, as in
            // issueFolderPath + id + "/issue.xml"; a files dir of /files gives /files/Issues/.
            GlobalContent.issueFolderPath = getFilesDir() + File.separator + "Issues" + File.separator;
            // Also stored in preferences, so the value outlives this process's statics.
            sharedPreferences.putString("issueFolderPath", GlobalContent.issueFolderPath);
            // DownloadTask makes only the issue's own folder, and stores covers under Catalog.
            new File(GlobalContent.issueFolderPath).mkdirs();
            new File(getFilesDir() + "/Catalog/").mkdirs();
            // Runs only after issueFolderPath is set and both folders are made.
            GlobalContent.getInstance().updateDownloadedContents();

            magazines_count = (MCTextView) findViewById(R.id.magazines_count);
            categories_grid_view = (GridView) findViewById(R.id.categories_grid_view);
            home_issues_grid_view = (GridView) findViewById(R.id.home_issues_grid_view);

            // Placeholder covers until the home page catalog arrives.
            home_issues_grid_view.setAdapter(new ImageAdapter(activityContext));

            // The category grid's tiles, over the home page issues instead of a GlobalContent list.
            homeIssuesAdapter = new CategoryIssuesGridViewAdapter(activityContext, this, Constants.RequestFrom.CATEGORY) {
                @Override
                public int getCount() {
                    return homeIssuesList.size();
                }

                @Override
                public Content getItem(int position) {
                    return homeIssuesList.get(position);
                }
            };

            categories_grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    Intent intent = new Intent(activityContext, CategoryIssuesActivity.class);
                    // Position 0 is the "All" row from updateCategories, so its label string is
                    // passed like any category name.
                    intent.putExtra("categoryName", adapterView.getItemAtPosition(position).toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
            });

            // Once per launch, so that downloads left pending resume.
            if (!sharedPreferences.getBoolean("IsDownloadServiceStarted")) {
                startService(new Intent(activityContext, DownloadService.class));
                // Stored at once, so a later home screen's onCreate in the same launch does not
                // start the service again.
                sharedPreferences.putBoolean("IsDownloadServiceStarted", true);
            }

            // Empty means no home page catalog has been stamped since the splash cleared the
            // value, so the server is asked; otherwise the kept values are drawn.
            if (sharedPreferences.getString("LastRefreshedTimeInDashboard").isEmpty()) {
                refreshData();
            } else {
                // Passing false keeps these calls from rewriting the statics or the refresh time.
                if (magazinesCount != null) updateMagazinesCountInHeader(magazinesCount, false);
                if (categoriesList != null) updateCategories(categoriesList, false);
                if (homePageCatalog != null) updateHomePageCatalog(homePageCatalog, false);
            }

            // Six actions go to one receiver; onDestroy's single unregister removes all of them.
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
    protected void onPause() {
        super.onPause();
        // The dialogs are static, so they are closed here rather than left bound to this window.
        if (MCProgressDialog.isProgressDialogShown) {
            MCProgressDialog.hideProgressDialog();
        }
        if (MCAlertDialog.isAlertDialogShown) {
            // The flag alone is not relied on; the dialog itself is checked for null before it is
            // dismissed.
            if (MCAlertDialog.alertDialog != null) {
                MCAlertDialog.alertDialog.dismiss();
            }
        }
    }

    /**
     * Asks the server for the magazines count, the categories and the home page issues.
     */
    public void refreshData() {
        // Offline, nothing is requested and no refresh time is stamped, so the next home screen
        // tries again.
        if (new NetworkConnectionDetector(activityContext).isNetworkConnected()) {
            // Skipped when a dialog is already up, so two refreshes do not stack two dialogs.
            if (!MCProgressDialog.isProgressDialogShown) {
                MCProgressDialog.showProgressDialog(activityContext, "Loading Please wait..");
            }
            // Three separate requests share the one progress dialog. Only updateHomePageCatalog
            // and onVolleyErrorResponse hide it, so it stays up until the home page issues are
            // drawn or an error arrives.
            CatalogDownloaderModel catalogDownloaderModel = new CatalogDownloaderModel(activityContext, this);
            catalogDownloaderModel.getMagazinesCountForHomePage();
            catalogDownloaderModel.getCategoriesList();
            catalogDownloaderModel.getHomePageCatalog();
        } else {
            NetworkConnectionDetector.displayNoNetworkError(activityContext);
        }
    }

    /**
     * @param count
     * @param isFromServer true keeps the value for the rest of the launch
     */
    public void updateMagazinesCountInHeader(String count, boolean isFromServer) {
        // Example: a count of "120" from the server is kept and shown through the magazines_count
        // format; a redraw passes false and leaves the kept value as it is.
        if (isFromServer) magazinesCount = count;
        magazines_count.setText(String.format(getResources().getString(R.string.magazines_count), count));
    }

    /**
     * Lists "All" and then every category; a pick opens that category's issues.
     */
    public void updateCategories(ArrayList<Category> categories, boolean isFromServer) {
        if (isFromServer) categoriesList = categories;
        ArrayList<String> categoryNames = new ArrayList<>();
        // "All" goes first, so category i of the list sits at grid position i + 1.
        categoryNames.add(getResources().getString(R.string.all_categories));
        for (Category category : categories) {
            categoryNames.add(category.getName());
        }
        // A new adapter on every call replaces any earlier list of names.
        categories_grid_view.setAdapter(new SpinnerAdapter(activityContext, R.layout.spinner_row_item, categoryNames));
    }

    /**
     * Replaces the placeholder covers with the home page issues. The time of a server answer is
     * recorded, so the rest of the launch redraws from the kept data.
     */
    public void updateHomePageCatalog(HomePageCatalog catalog, boolean isFromServer) {
        if (isFromServer) {
            homePageCatalog = catalog;
            // Milliseconds since the epoch; onCreate checks only whether the value is empty.
            sharedPreferences.putString("LastRefreshedTimeInDashboard", String.valueOf(System.currentTimeMillis()));
        }
        // Set before the adapter is attached, because getCount reads this field.
        homeIssuesList = catalog.getIssues();
        // Attaching the adapter replaces the ImageAdapter placeholders and redraws every tile.
        home_issues_grid_view.setAdapter(homeIssuesAdapter);
        // Also runs on redraws from kept data, when refreshData opened no dialog.
        MCProgressDialog.hideProgressDialog();
    }

    /**
     * Called on a failed request; the error may be null.
     *
     * @param error
     */
    public void onVolleyErrorResponse(VolleyError error) {
        // The error is not read, so a null one is handled like any other.
        if (MCProgressDialog.isProgressDialogShown) {
            MCProgressDialog.hideProgressDialog();
        }
        MCAlertDialog.showAlertDialog(activityContext,
                getResources().getString(R.string.error_title),
                getResources().getString(R.string.error_failure));
    }

    public void showSearch(View view) {
        startActivity(new Intent(activityContext, SearchActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void showLibrary(View view) {
        startActivity(new Intent(activityContext, LibraryActivity.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    // Updates the visible tiles from the download service's broadcasts, as the category grid does.
    private BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Read for every action, though RefreshView does not use it.
                String contentId = intent.getStringExtra("contentId");
                if (intent.getAction().equals("com.obrolix.RefreshView")) {
                    // Redraws every home tile from the adapter.
                    homeIssuesAdapter.notifyDataSetChanged();
                } else {
                    // Only the tiles on screen are walked.
                    for (int gridChildIndex = 0; gridChildIndex < home_issues_grid_view.getChildCount(); gridChildIndex++) {
                        // Placeholder covers carry no holder.
                        CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder viewHolder = (CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) home_issues_grid_view.getChildAt(gridChildIndex).getTag();
                        // Content ids are compared ignoring case.
                        if (viewHolder != null && viewHolder.getContentId().equalsIgnoreCase(contentId)) {
                            ImageView download_status_icon = viewHolder.download_status_icon;
                            ProgressBar download_progress_bar = viewHolder.download_progress_bar;
                            if (intent.getAction().equals("com.obrolix.DownloadProgressReceive")) {
                                // Example: downloaded 30 of total 120 gives (30 / 120) * 100 = 25;
                                // missing extras give 0 / 1 = 0.
                                float total = intent.getFloatExtra("total", 1);
                                float downloaded = intent.getFloatExtra("downloaded", 0);
                                download_progress_bar.setVisibility(View.VISIBLE);
                                download_progress_bar.setProgress((int) ((downloaded / total) * 100));
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.DownloadFinish")) {
                                // Finished: the bar is hidden and the preview icon shown.
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                download_status_icon.setImageResource(R.drawable.icon_preview);
                            } else if (intent.getAction().equals("com.obrolix.PauseDownload")) {
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                // Paused: the bar is hidden and reset to 0 while the icon stays as
                                // downloading; after a resume, the next progress broadcast sets
                                // the bar again.
                                download_progress_bar.setProgress(0);
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.ResumeDownload")) {
                                // Resumed: the bar shows again at its current progress.
                                download_progress_bar.setVisibility(View.VISIBLE);
                                download_status_icon.setImageResource(R.drawable.icon_downloading);
                            } else if (intent.getAction().equals("com.obrolix.CancelDownload")) {
                                download_progress_bar.setVisibility(View.INVISIBLE);
                                // Cancelled: the bar is hidden and the plain download icon
                                // restored.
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

    /**
     * A tile's download waits in GlobalContent.currentDownloadingIssue while storage permission is
     * asked for (request code 1); it starts once granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored; 1 is the code alertDialogCallback asks with.
        if (requestCode == 1) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (GlobalContent.currentDownloadingIssue != null) {
                    homeIssuesAdapter.startIssueDownload(GlobalContent.currentDownloadingIssue);
                }
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Set before the dialog shows, so its callback reaches this activity's
                // alertDialogCallback.
                MCAlertDialog.listener = this;
                MCAlertDialog.showAlertDialogWithCallback(activityContext,
                        getResources().getString(R.string.need_storage_permission_title),
                        getResources().getString(R.string.need_storage_permission));
            } else {
                Utility.displayToast(activityContext, getResources().getString(R.string.storage_permission_not_given), Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void alertDialogCallback() {
        // Asks with code 1, so the answer comes back through onRequestPermissionsResult, where a
        // grant starts the waiting download.
        ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 1);
    }
}
