/*
 * Shows the details page for one magazine issue and drives its downloads. onCreate reads the
 * selected issue from the launching intent, fills the header, cover, name, category and
 * description, and sets the download button from the locally known download state. When a network
 * is present it then asks the catalog model for full details. updateIssueDetails applies those
 * details and builds galleries of recent issues and, outside the branded build, similar issues;
 * each cell is tagged with its issue id. Downloads pass a storage-permission check before
 * DownloadService is started. Broadcasts from the service are matched back to the header progress
 * bar or to a gallery cell by that id, and the matched views are cached in fields until a finish,
 * cancel or refresh clears them.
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
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.IssueDetails;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.controller.AppController;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCButton;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.interfaces.AlertDialogSelectionListener;
import com.obrolix.magazinecentral.models.CatalogDownloaderModel;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;
import com.obrolix.magazinecentral.util.Utility;

import java.io.File;
import java.util.List;

/**
 * Implements AlertDialogSelectionListener so that the storage-permission rationale dialog can call
 * alertDialogCallback, which asks for the permission again.
 */
public class IssueDetailsActivity extends AppCompatActivity implements AlertDialogSelectionListener {
    private Toolbar mToolbar;
    private MCTextView header_title;
    private ImageView idp_cover_page;
    private MCTextView  idp_issue_name, idp_issue_category, idp_issue_description, idp_download_progress_text, no_recent_issues_found_message, idp_issue_size;
    private MCButton idp_download_button;
    private LinearLayout idp_recent_issues_gallery;
    /**
     * Left package-private like the other unmodified fields below; it is set in onCreate and
     * filled only by updateSimilarIssues.
     */
    LinearLayout idp_similar_issues_gallery;
    private ProgressBar idp_download_progress_bar;
    private String activityTitle;
    private CatalogDownloaderModel catalogDownloaderModel;
    private LayoutInflater mLayoutInflater;
    private GlobalContent globalContent;
    private Context activityContext, applicationContext;
    private Content currentIssueContent;
    private IssueDetails issueDetails;
    RelativeLayout idp_similar_issues_layout;
    MCTextView no_similar_issues_found_message;

    /**
     * Set once instantiateCurrentDownloadingMagazineViewRef has searched for the views of a
     * broadcast's issue. It is cleared on finish, cancel or refresh so that the next broadcast
     * searches again.
     */
    private boolean isCurrentlyDownloadingMagazineViewRefsInstantiated = false;
    /**
     * Progress bar of the issue named in the latest download broadcast. It is the header bar when
     * that issue is the one on this page, or a gallery cell's bar otherwise. While it is null,
     * every broadcast repeats the view lookup.
     */
    private ProgressBar currentlyDownloadingProgressBar = null;
    /**
     * Status icon of the gallery cell being downloaded. It stays null when the download is this
     * page's own issue, because the header has a button instead of an icon.
     */
    private ImageView currentlyDownloadingStatusIcon    = null;
    /**
     * True when the broadcast's issue id matches this page's issue. The receiver uses it to choose
     * between updating the header progress text and updating a gallery cell's icon.
     */
    private boolean isCurrentIssueDownloading = false;
    /**
     * Recorded by updateIssueDetails. A zero value lets the broadcast lookup skip the matching
     * gallery without walking its children.
     */
    private int recentIssuesSize = 0;
    int similarIssuesSize = 0;

    /**
     * Passed to AppController in onStop so that pending requests under this tag are cancelled.
     */
    public static final String TAG = "IssueDetailsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_details);

        // Every setup step sits in one try block. If any step throws, the exception is printed and
        // all later steps are skipped, including refreshData and the receiver registrations.
        try {
            applicationContext              = getApplicationContext();
            activityContext                 = this;
            mLayoutInflater                 = LayoutInflater.from(activityContext);

            // The same "selectedIssueContent" key is written by openIssueDetailPage, so a gallery
            // cell can open another instance of this page for its own issue.
            Bundle extras       = getIntent().getExtras();
            if (extras != null) {
                currentIssueContent = (Content)extras.getSerializable("selectedIssueContent");
                activityTitle       = currentIssueContent.getProductName();
            }

            // Initialize the references.
            header_title                    = (MCTextView)findViewById(R.id.header_title);
            header_title.setText(activityTitle);

            idp_cover_page                  = (ImageView)findViewById(R.id.idp_cover_page);
            idp_issue_name                  = (MCTextView)findViewById(R.id.idp_issue_name);
            idp_issue_category              = (MCTextView)findViewById(R.id.idp_issue_category);
            idp_issue_size                  = (MCTextView) findViewById(R.id.idp_issue_size);
            idp_issue_description           = (MCTextView)findViewById(R.id.idp_issue_description);
            idp_download_progress_text      = (MCTextView)findViewById(R.id.idp_download_progress_text);
            no_recent_issues_found_message  = (MCTextView)findViewById(R.id.no_recent_issues_found_message);
            no_similar_issues_found_message = (MCTextView) findViewById(R.id.no_similar_issues_found_message);
            idp_download_button             = (MCButton)findViewById(R.id.idp_download_button);
            idp_download_progress_bar       = (ProgressBar)findViewById(R.id.idp_download_progress_bar);
            idp_recent_issues_gallery       = (LinearLayout)findViewById(R.id.idp_recent_issues_gallery);
            idp_similar_issues_gallery      = (LinearLayout) findViewById(R.id.idp_similar_issues_gallery);

            idp_similar_issues_layout       = (RelativeLayout) findViewById(R.id.idp_similar_issues_layout);

            // The model gets this activity as well as its context. refreshData calls it to fetch
            // the issue details.
            catalogDownloaderModel          = new CatalogDownloaderModel(activityContext, this);

            globalContent               = GlobalContent.getInstance();
            idp_issue_name.setText(currentIssueContent.getName());
            // The category shown here comes from the content passed in the intent.
            // updateIssueDetails overwrites it with the fetched value, or with a bare label when
            // the fetched value is null.
            idp_issue_category.setText(String.format("CATEGORY: %s",currentIssueContent.getCategory()));
            if(currentIssueContent.getDescription() != null) {
                idp_issue_description.setText(currentIssueContent.getDescription());
                // The movement method lets a long description scroll inside its own TextView.
                idp_issue_description.setMovementMethod(new ScrollingMovementMethod());
            }
            // The same branded-app boolean resource is checked again in updateIssueDetails,
            // getMagazineView and the broadcast view lookup. Because of this, the similar-issues
            // section stays hidden and unsearched in a branded build.
            if (getResources().getBoolean(R.bool.is_branded_app)) {
                idp_similar_issues_layout.setVisibility(View.GONE);
            } else {
                idp_similar_issues_layout.setVisibility(View.VISIBLE);
            }
            // The state maps to the button as follows: None gives the download label with no
            // progress bar. Downloaded gives the read label. Any other state, which is in
            // progress, gives the read label plus a visible bar reset to 0 until the next progress
            // broadcast.
            Constants.ContentState state = globalContent.getCurrentStateOfMagazine(currentIssueContent);
            if (state == Constants.ContentState.ContentStateNone) {
                idp_download_button.setText(getResources().getString(R.string.download));
                idp_download_progress_bar.setVisibility(View.INVISIBLE);
            } else if (state == Constants.ContentState.ContentStateDownloaded) {
                idp_download_button.setText(getResources().getString(R.string.read_magazine));
                idp_download_progress_bar.setVisibility(View.INVISIBLE);
            } else {
                idp_download_button.setText(getResources().getString(R.string.read_magazine));
                idp_download_progress_bar.setVisibility(View.VISIBLE);
                idp_download_progress_bar.setProgress(0);
            }
            // Initial request for the issue details, if there is internet connection available.
            refreshData();

            // One receiver is registered under six separate filters, one for each action, and
            // onReceive tells them apart by the intent action. All six come from the local
            // broadcast manager, so only broadcasts sent inside this app are received.
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.DownloadFinish"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.RefreshView"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single unregister call removes the receiver from all six filters registered in
        // onCreate.
        LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(downloadManagerBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation runs in the opposite direction to the one used when a page opens, so
        // leaving looks like a step back.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance(applicationContext).cancelPendingRequests(TAG);
    }

    /**
     * Takes a View so that it can be used as a click handler. It goes through onBackPressed so the
     * same exit animation plays.
     */
    public void closeActivity(View view) {
        onBackPressed();
    }

    public void goToHomePage(View view){
        Intent intent = new Intent(activityContext, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
        // and every activity above it is closed. That includes any stacked detail pages opened
        // from galleries.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    // Handles all error responses from Volley call while fetching the issue data.
    public void onVolleyErrorResponse(VolleyError error) {
        // The dialog is hidden only if its shared flag says it is showing, so an error that
        // arrives after the dialog was dismissed does not act on it.
        if(MCProgressDialog.isProgressDialogShown) MCProgressDialog.hideProgressDialog();

        MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.error_title), getResources().getString(R.string.error_failure));
    }

    // Refreshes data by going to server.
    public void refreshData(){
        NetworkConnectionDetector network = new NetworkConnectionDetector(activityContext);
        if (network.isNetworkConnected()){
            // Make call to server and update data.
            if(!MCProgressDialog.isProgressDialogShown) MCProgressDialog.showProgressDialog(activityContext, "Loading Please wait..");

            // Call the api to get the issue details.
            catalogDownloaderModel.getIssueDetailsForProductNameAndIssueName(currentIssueContent.getProductName(), currentIssueContent.getName());
        } else {
            NetworkConnectionDetector.displayNoNetworkError(activityContext);
        }
    }

    // Updates the view with the issue details.
    public void updateIssueDetails(IssueDetails iDetails) {
        try {
            // When the details are null, the fields keep the values set in onCreate. The progress
            // dialog is still hidden after the try block.
            if (iDetails != null) {
                this.issueDetails = iDetails;
                String proxyURL = "https://catalog.example/Distributionv3/Handlers/Downloadv3.ashx";
                // The cover URL carries the issue's publisher id and id as query parameters.
                // getMagazineView builds gallery covers in the same form.
                String url = String.format("%s?pid=%s&tid=%s_370&tp=i", proxyURL, currentIssueContent.getPublisherId(), currentIssueContent.getId());
                Log.e("coverurl", url);
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.cover_page);
                // Glide shows the bundled cover drawable as a placeholder while the image loads.
                Glide.with(this).load(url).apply(requestOptions).into(idp_cover_page);

                idp_issue_name.setText(currentIssueContent.getName());
                if (iDetails.getIssueInfo().getCategory() != null) {
                    idp_issue_category.setText(String.format("CATEGORY: %s", iDetails.getIssueInfo().getCategory()));
                } else {
                    idp_issue_category.setText(String.format("CATEGORY: "));
                }
                if (iDetails.getIssueInfo().getContentSize() != null) {
                    // The size is divided by 1024 × 1024 as a float, so the result keeps its
                    // fraction. For example, 15728640 becomes "Size : 15.00 MB" and 1572864
                    // becomes "Size : 1.50 MB".
                    idp_issue_size.setText(String.format("Size : %.2f MB", (iDetails.getIssueInfo().getContentSize())/(1024 * 1024f)));
                } else {
                    // When no size is known, the size line is removed from the layout instead of
                    // showing an empty value.
                    idp_issue_size.setVisibility(View.GONE);
                }
                if (iDetails.getIssueInfo().getDescription() != null) {
                    idp_issue_description.setText(iDetails.getIssueInfo().getDescription());
                }

                // Load the recent and similar issues.
                List<Content> recentIssues = iDetails.getRecentIssues();
                List<Content> similarIssues = iDetails.getSimilarIssues();
                // Both counts are stored in fields so that the download broadcast lookup can skip
                // a gallery that has no cells.
                recentIssuesSize = recentIssues.size();
                similarIssuesSize = similarIssues.size();

                // An empty list hides its gallery and shows the matching "none found" message
                // instead.
                if (recentIssuesSize > 0) {
                    updateRecentIssues(recentIssues);
                } else {
                    idp_recent_issues_gallery.setVisibility(View.GONE);
                    no_recent_issues_found_message.setVisibility(View.VISIBLE);
                }
                // The similar-issues list is only applied outside the branded build, which matches
                // the section being hidden in onCreate.
                if (!getResources().getBoolean(R.bool.is_branded_app)) {
                    if (similarIssuesSize > 0) {
                        updateSimilarIssues(similarIssues);
                    } else {
                        idp_similar_issues_gallery.setVisibility(View.GONE);
                        no_similar_issues_found_message.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // This runs after the try/catch, so the loading dialog is dismissed even when the details
        // are null or a step above throws.
        MCProgressDialog.hideProgressDialog();
    }

    /**
     * Appends one cell per issue to the recent gallery and skips cells that failed to inflate. An
     * exception stops the loop, but the cells already added stay.
     */
    public void updateRecentIssues(List<Content> recentIssues) {
        try {
            for (Content issue : recentIssues) {
                View magazineView = getMagazineView(issue, false);
                if (magazineView != null) idp_recent_issues_gallery.addView(magazineView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as updateRecentIssues, but passes true so that each similar-issue cell also shows its
     * product name.
     */
    public void updateSimilarIssues(List<Content> similarIssues) {
        try {
            for (Content issue : similarIssues) {
                View magazineView = getMagazineView(issue, true);
                if (magazineView != null) idp_similar_issues_gallery.addView(magazineView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one gallery cell for an issue. It returns null if inflation fails, or a partly set up
     * cell if a later step throws. The caller adds the cell to the gallery.
     */
    public View getMagazineView(final Content issue, boolean isSimilarIssue) {
        View magazineView = null;

        try {
            // The recent gallery is used only to supply layout params, because attach is false.
            // The caller then adds the view to whichever gallery it belongs to.
            magazineView = mLayoutInflater.inflate(R.layout.magazine_issue, idp_recent_issues_gallery, false);
            // The issue id stored as the tag is what instantiateCurrentDownloadingMagazineViewRef
            // matches against a broadcast's contentId.
            magazineView.setTag(issue.getId());
            final ImageView cover_page_image    = (ImageView)magazineView.findViewById(R.id.cover_page);
            final MCTextView product_name       = (MCTextView)magazineView.findViewById(R.id.product_name);
            final MCTextView issue_name         = (MCTextView)magazineView.findViewById(R.id.issue_name);
            final ImageView download_status_icon= (ImageView)magazineView.findViewById(R.id.download_status_icon);
            final ProgressBar download_progress_bar = (ProgressBar)magazineView.findViewById(R.id.download_progress_bar);
            final RelativeLayout rlLayout = (RelativeLayout) magazineView.findViewById(R.id.rl_magazineissue);
            // Branded builds use the issue dimensions and never show the product name. Other
            // builds use the category dimensions.
            if (getResources().getBoolean(R.bool.is_branded_app)) {
                product_name.setVisibility(View.GONE);
                cover_page_image.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.issue_height);
                rlLayout.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.magazine_layout_width);
            } else {
                cover_page_image.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.category_issue_height);
                rlLayout.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.category_issue_width);
                // The name is made visible and then decided by isSimilarIssue. The net effect is
                // that only similar-issue cells show a product name.
                product_name.setVisibility(View.VISIBLE);
                product_name.setText(issue.getProductName());
                if (isSimilarIssue) product_name.setVisibility(View.VISIBLE);
                else product_name.setVisibility(View.GONE);
            }
            issue_name.setText(issue.getName());

            String proxyURL = "https://catalog.example/Distributionv3/Handlers/Downloadv3.ashx";
            String url = String.format("%s?pid=%s&tid=%s_370&tp=i", proxyURL, issue.getPublisherId(), issue.getId());
            Log.e("coverurl", url);
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.cover_page);
            Glide.with(this).load(url).apply(requestOptions).into(cover_page_image);

            // Uses the same three-way state mapping as the header in onCreate, but shown as a
            // download, preview or downloading icon on the cell.
            Constants.ContentState state = globalContent.getCurrentStateOfMagazine(issue);
            if (state == Constants.ContentState.ContentStateNone) {
                download_status_icon.setImageResource(R.drawable.icon_download);
                download_progress_bar.setVisibility(View.INVISIBLE);
            } else if (state == Constants.ContentState.ContentStateDownloaded) {
                download_status_icon.setImageResource(R.drawable.icon_preview);
                download_progress_bar.setVisibility(View.INVISIBLE);
            } else {
                download_status_icon.setImageResource(R.drawable.icon_downloading);
                download_progress_bar.setVisibility(View.VISIBLE);
                download_progress_bar.setProgress(0);
            }
            // State is read again at click time rather than captured when the cell is built, so a
            // download started or finished since then is reflected. A cover with no content opens
            // that issue's detail page; otherwise the reader is tried.
            cover_page_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Constants.ContentState state = globalContent.getCurrentStateOfMagazine(issue);
                    if (state == Constants.ContentState.ContentStateNone) {
                        openIssueDetailPage(issue);
                    } else {
                        readMagazine(issue);
                    }
                }
            });
            // Tapping the icon starts a download only for an issue with no content yet. For a
            // downloaded or downloading issue it opens the issue's detail page instead.
            download_status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Constants.ContentState state = globalContent.getCurrentStateOfMagazine(issue);
                    if (state == Constants.ContentState.ContentStateNone) {
                        downloadIssue(issue, download_status_icon);
                    } else {
                        openIssueDetailPage(issue);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return magazineView;
    }

    // Download the Issue if not already downloaded.
    public void downloadIssue(View view) {
        if (currentIssueContent != null) {
            Constants.ContentState state = globalContent.getCurrentStateOfMagazine(currentIssueContent);
            if (state == Constants.ContentState.ContentStateNone) {
                // If permission has NOT yet been granted, ask the user for increased access.
                // When permission is not yet held, the issue is parked in
                // GlobalContent.currentDownloadingIssue. onRequestPermissionsResult starts it once
                // the user grants access.
                if (Utility.verifyStoragePermissions(this)) {
                    // The header switches to its downloading look before the service starts, which
                    // matches the in-progress branch in onCreate.
                    idp_download_button.setText(getResources().getString(R.string.read_magazine));
                    idp_download_progress_bar.setVisibility(View.VISIBLE);
                    idp_download_progress_bar.setProgress(0);
                    startIssueDownload(currentIssueContent);
                } else {
                    GlobalContent.currentDownloadingIssue = currentIssueContent;
                }
            } else {
                readMagazine(currentIssueContent);
            }
        }
    }

    /**
     * Gallery version of downloadIssue. It only updates the tapped cell's icon. When the issue
     * already has content it does nothing, because the icon's click handler opens the detail page
     * in that case.
     */
    public void downloadIssue(Content issue, ImageView download_status_icon) {
        Constants.ContentState state = globalContent.getCurrentStateOfMagazine(issue);
        if (state == Constants.ContentState.ContentStateNone) {
            // If permission has NOT yet been granted, ask the user for increased access.
            if (Utility.verifyStoragePermissions(this)) {
                download_status_icon.setImageResource(R.drawable.icon_downloading);
                startIssueDownload(issue);
            } else {
                // Parks the gallery issue so that onRequestPermissionsResult can start it after
                // permission is granted. This replaces any issue parked before.
                GlobalContent.currentDownloadingIssue = issue;
            }
        }
    }

    /**
     * Opens another instance of this activity on top of the current one, so Back returns to this
     * page.
     */
    public void openIssueDetailPage(Content issue) {
        Intent intent = new Intent(activityContext, IssueDetailsActivity.class);
        intent.putExtra("selectedIssueContent", issue);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    // Method will initiate issue download.
    public void startIssueDownload(Content contentData) {
        if (contentData != null) {
            contentData.setDownloadType(Constants.DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD);
            contentData.setContentState(Constants.ContentState.ContentStateDownloading);
            // Since permission has been granted, make the mag downloadable.
            Intent i = new Intent(activityContext, DownloadService.class);
            Bundle b = new Bundle();
            b.putSerializable("content", contentData);
            i.putExtras(b);
            startService(i);
        }
    }

    // Opens the downloaded magazine in the viewer.
    public void readMagazine(Content issue) {
        // The path is issueFolderPath followed directly by the id and "/issue.xml". For example, a
        // folder of "/data/issues/" with id "A1" gives "/data/issues/A1/issue.xml". The reader
        // opens only when that file exists.
        File file = new File(GlobalContent.issueFolderPath + issue.getId() + "/issue.xml");
        if(file.exists()) {
            Intent intent = new Intent(activityContext, ViewIssueActivity.class);
            intent.putExtra("content",issue);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            // A missing issue file shows a "please wait" alert only while the issue is still
            // downloading. In any other state, nothing happens.
            Constants.ContentState state = globalContent.getCurrentStateOfMagazine(issue);
            if (state == Constants.ContentState.ContentStateDownloading) {
                MCProgressDialog.hideProgressDialog();
                MCAlertDialog.showAlertDialog(activityContext, getResources().getString(R.string.download_progress), getResources().getString(R.string.download_wait_message));
            }
        }
    }

    // Handle download services intent call back.
    private BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The contentId extra says which issue the broadcast is about. It is matched
                // against this page's issue and the gallery cell tags.
                String currentUpdateContentId = intent.getStringExtra("contentId");
                // The views are looked up on the first broadcast after a reset. The second check
                // repeats the lookup on every broadcast while no progress bar has been found, for
                // example when the id matches no cell yet.
                if (!isCurrentlyDownloadingMagazineViewRefsInstantiated) instantiateCurrentDownloadingMagazineViewRef(currentUpdateContentId);
                if (currentlyDownloadingProgressBar == null) instantiateCurrentDownloadingMagazineViewRef(currentUpdateContentId);
                if (intent.getAction().equals("com.obrolix.DownloadProgressReceive")) {
                    float totalSize = intent.getFloatExtra("total", 1);
                    float downloadedSize = intent.getFloatExtra("downloaded", 0);
                    // With the defaults of 1 and 0, missing extras give 0%. For example, 12.5
                    // downloaded of 50 total gives (12.5 / 50) × 100 = 25, and the cast to int
                    // drops any fraction.
                    int progress = (int) ((downloadedSize/totalSize) * 100);
                    if (isCurrentIssueDownloading) {
                        idp_download_progress_text.setVisibility(View.VISIBLE);
                        // The text changes only when the broadcast is for the issue parked in
                        // GlobalContent.currentDownloadingIssue. Both sizes are printed as sent,
                        // with two decimals, for example "12.50 MB of 50.00 MB".
                        if (TextUtils.equals(currentUpdateContentId, GlobalContent.currentDownloadingIssue.getId())) {
                            idp_download_progress_text.setText(String.format("%.2f MB of %.2f MB", downloadedSize, totalSize));
                        }
                    }
                    if (currentlyDownloadingProgressBar != null) {
                        currentlyDownloadingProgressBar.setVisibility(View.VISIBLE);
                        // The bar is shown for any broadcast issue, but its value is set only when
                        // the id matches the parked issue.
                        if (TextUtils.equals(currentUpdateContentId, GlobalContent.currentDownloadingIssue.getId())) {
                            currentlyDownloadingProgressBar.setProgress(progress);
                        }
                    }
                    // A gallery cell for the downloading issue gets the downloading icon. This
                    // also covers a cell built before its download began.
                    if (!isCurrentIssueDownloading) {
                        if (currentlyDownloadingStatusIcon != null) currentlyDownloadingStatusIcon.setImageResource(R.drawable.icon_downloading);
                    }
                } else if (intent.getAction().equals("com.obrolix.DownloadFinish")) {
                    // The header flag is cleared before the icon check below, so that check always
                    // runs. For the page's own issue the icon is null, and nothing changes.
                    if (isCurrentIssueDownloading) {
                        idp_download_progress_text.setVisibility(View.INVISIBLE);
                        isCurrentIssueDownloading = false;
                    }
                    if (currentlyDownloadingProgressBar != null) {
                        currentlyDownloadingProgressBar.setVisibility(View.INVISIBLE);
                        currentlyDownloadingProgressBar = null;
                    }
                    if (!isCurrentIssueDownloading) {
                        if (currentlyDownloadingStatusIcon != null) {
                            // A finished gallery download switches its cell to the preview icon,
                            // which matches the Downloaded state used when cells are built.
                            currentlyDownloadingStatusIcon.setImageResource(R.drawable.icon_preview);
                            currentlyDownloadingStatusIcon = null;
                        }
                    }
                    // Clearing this flag makes the next broadcast, possibly for a different issue,
                    // search for its views again.
                    isCurrentlyDownloadingMagazineViewRefsInstantiated = false;
                } else if (intent.getAction().equals("com.obrolix.PauseDownload")) {
                    // On pause, the header text and bar are hidden and the bar is reset to 0. The
                    // cached refs are kept so that a resume can reuse them.
                    if (isCurrentIssueDownloading) {
                        idp_download_progress_text.setVisibility(View.INVISIBLE);
                    }
                    if (currentlyDownloadingProgressBar != null) {
                        currentlyDownloadingProgressBar.setVisibility(View.INVISIBLE);
                        currentlyDownloadingProgressBar.setProgress(0);
                    }
                    if (!isCurrentIssueDownloading) {
                        if (currentlyDownloadingStatusIcon != null) currentlyDownloadingStatusIcon.setImageResource(R.drawable.icon_downloading);
                    }
                } else if (intent.getAction().equals("com.obrolix.ResumeDownload")) {
                    // On resume, the text and bar are shown again. Their values return with the
                    // next progress broadcast.
                    if (isCurrentIssueDownloading) {
                        idp_download_progress_text.setVisibility(View.VISIBLE);
                    }
                    if (currentlyDownloadingProgressBar != null) {
                        currentlyDownloadingProgressBar.setVisibility(View.VISIBLE);
                    }
                    if (!isCurrentIssueDownloading) {
                        if (currentlyDownloadingStatusIcon != null) currentlyDownloadingStatusIcon.setImageResource(R.drawable.icon_downloading);
                    }
                } else if (intent.getAction().equals("com.obrolix.CancelDownload") || intent.getAction().equals("com.obrolix.RefreshView")) {
                    if (isCurrentIssueDownloading) {
                        idp_download_progress_text.setVisibility(View.INVISIBLE);
                    }
                    if (currentlyDownloadingProgressBar != null) {
                        currentlyDownloadingProgressBar.setVisibility(View.INVISIBLE);
                    }
                    if (!isCurrentIssueDownloading) {
                        if (currentlyDownloadingStatusIcon != null) currentlyDownloadingStatusIcon.setImageResource(R.drawable.icon_download);
                    }
                    // As after a finish, the next broadcast looks the views up again.
                    isCurrentIssueDownloading = false;
                    currentlyDownloadingProgressBar = null;
                    currentlyDownloadingStatusIcon = null;
                    isCurrentlyDownloadingMagazineViewRefsInstantiated = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Shows the message through Utility for the long toast duration.
     */
    public void displayToast(String message) {
        Utility.displayToast(this, message, Toast.LENGTH_LONG);
    }

    // Storage Permissions
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one alertDialogCallback uses, so a repeated request after the
        // rationale dialog comes back here.
        if (requestCode == 1) {
            // An empty result array, which Android returns when the request is interrupted, is
            // handled the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted: start the download of the magazine kept in global content.
                startIssueDownload(GlobalContent.currentDownloadingIssue);
                // The header button label changes only when the parked issue is this page's issue.
                // A gallery cell's icon is updated later by broadcasts.
                if (GlobalContent.currentDownloadingIssue.equals(currentIssueContent)) {
                    idp_download_button.setText(getResources().getString(R.string.read_magazine));
                }
            } else {
                // While Android still allows a rationale, a dialog explains the need. After that,
                // the user only gets a toast.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // show the permission rationale dialog, and request again on ok select...
                    MCAlertDialog.listener = this;
                    // The dialog's listener is a shared static field. Setting it to this activity
                    // routes the OK press to alertDialogCallback.
                    MCAlertDialog.showAlertDialogWithCallback(activityContext, getResources().getString(R.string.need_storage_permission_title), getResources().getString(R.string.need_storage_permission));
                } else {
                    // permission denied even after asking once again, tell the user.
                    displayToast(getResources().getString(R.string.storage_permission_not_given));
                }
            }
        }
    }
    /**
     * Requests the storage permissions again with code 1, so the answer is handled by
     * onRequestPermissionsResult above.
     */
    @Override
    public void alertDialogCallback() {
        // clicked on ok button, request the permission again.
        ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 1);
    }

    /**
     * Finds the views to update for a broadcast's issue id, compared without regard to case. This
     * page's own issue maps to the header bar. Otherwise both galleries are scanned by cell tag.
     */
    public void instantiateCurrentDownloadingMagazineViewRef(String currentDownloadingIssueId) {
        if (currentIssueContent.getId().equalsIgnoreCase(currentDownloadingIssueId)) {
            currentlyDownloadingProgressBar = idp_download_progress_bar;
            // The header has no status icon, so the icon ref is cleared. The receiver then takes
            // its header branches.
            currentlyDownloadingStatusIcon  = null;
            isCurrentIssueDownloading       = true;
        } else {
            if (recentIssuesSize > 0) {
                for (int index = 0; index < idp_recent_issues_gallery.getChildCount(); index++) {
                    View magazineView = idp_recent_issues_gallery.getChildAt(index);
                    // Each cell's tag is the issue id set in getMagazineView. When an issue
                    // appears more than once, the last matching cell wins.
                    if (magazineView.getTag().toString().equalsIgnoreCase(currentDownloadingIssueId)) {
                        ImageView download_status_icon  = (ImageView)magazineView.findViewById(R.id.download_status_icon);
                        ProgressBar download_progress   = (ProgressBar)magazineView.findViewById(R.id.download_progress_bar);
                        currentlyDownloadingProgressBar = download_progress;
                        currentlyDownloadingStatusIcon  = download_status_icon;
                        isCurrentIssueDownloading       = false;
                    }
                }
            }
            // The similar gallery is scanned after the recent one, so a match here replaces a
            // recent-gallery match for the same id. It is skipped in branded builds, where the
            // section is hidden.
            if (!getResources().getBoolean(R.bool.is_branded_app)) {
                if (similarIssuesSize > 0) {
                    for (int index = 0; index < idp_similar_issues_gallery.getChildCount(); index++) {
                        View magazineView = idp_similar_issues_gallery.getChildAt(index);
                        if (magazineView.getTag().toString().equalsIgnoreCase(currentDownloadingIssueId)) {
                            ImageView download_status_icon  = (ImageView)magazineView.findViewById(R.id.download_status_icon);
                            ProgressBar download_progress   = (ProgressBar)magazineView.findViewById(R.id.download_progress_bar);
                            currentlyDownloadingProgressBar = download_progress;
                            currentlyDownloadingStatusIcon  = download_status_icon;
                            isCurrentIssueDownloading       = false;
                        }
                    }
                }
            }

        }

        // Set even when no view matched. The receiver still repeats the lookup while
        // currentlyDownloadingProgressBar stays null.
        isCurrentlyDownloadingMagazineViewRefsInstantiated = true;
    }
}
