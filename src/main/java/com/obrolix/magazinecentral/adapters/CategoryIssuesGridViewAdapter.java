/*
 * Shows a grid of magazine issues taken from one of three shared lists in the GlobalContent
 * singleton, and lets the user open, read or download each one. The constructor's requestFrom
 * value decides which list is used: category results, search-page results, or (for any other
 * value) library search results. getView reuses one view holder per inflated cell, loads the cover
 * through Glide and sets the download icon and progress bar from the issue's current state. Its
 * click listeners send taps to openIssueDetailPage, readMagazine or downloadIssue. downloadIssue
 * checks storage permission and then calls startIssueDownload, which marks the Content as
 * downloading and passes it to DownloadService.
 */
package com.obrolix.magazinecentral.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.constants.Constants.DOWNLOAD_TYPE;
import com.obrolix.magazinecentral.constants.Constants.RequestFrom;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.Utility;

import java.io.File;

import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStateDownloaded;
import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStateDownloading;
import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStateNone;

public class CategoryIssuesGridViewAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private Activity activity;
    /**
     * Decides which GlobalContent list getCount and getItem read; any value other than CATEGORY or
     * SEARCH_PAGE falls through to the library search list.
     */
    private RequestFrom requestFrom;
    /**
     * The adapter keeps no data of its own and reads the singleton's lists on every call, so the
     * grid shows list changes only after it is told to refresh.
     */
    private GlobalContent globalContent;

    public CategoryIssuesGridViewAdapter(Context context, Activity activity, RequestFrom requestFrom) {
        super();
        this.context = context;
        this.activity= activity;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.requestFrom=requestFrom;
        globalContent = GlobalContent.getInstance();
    }

    @Override
    public int getCount() {
        // getCount and getItem must choose the same list in the same way, or positions would index
        // a list of a different length.
        if (requestFrom==RequestFrom.CATEGORY){
            return globalContent.getCategoryIssuesList().size();
        }else if (requestFrom==RequestFrom.SEARCH_PAGE){
            return globalContent.getSearchResultIssuesList().size();
        }else{
            return globalContent.getLibrarySearchResultIssuesList().size();
        }
    }

    @Override
    public Content getItem(int position) {
        if (requestFrom==RequestFrom.CATEGORY){
            return globalContent.getCategoryIssuesList().get(position);
        }else if (requestFrom==RequestFrom.SEARCH_PAGE){
            return globalContent.getSearchResultIssuesList().get(position);
        }else{
            return globalContent.getLibrarySearchResultIssuesList().get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not stay attached to an issue when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            if (convertView == null) {
                // Category screens use one layout and both search cases share the other; each
                // layout needs every id looked up below, or a holder field stays null and binding
                // fails inside the catch.
                rowView = layoutInflater.inflate((requestFrom == RequestFrom.CATEGORY) ? R.layout.magazine_issue_for_category : R.layout.magazine_issue_for_search_results, parent, false);

                MagazineIssueViewViewHolder holder = new MagazineIssueViewViewHolder();
                holder.cover_page = (ImageView) rowView.findViewById(R.id.cover_page);
                holder.product_name = (MCTextView) rowView.findViewById(R.id.product_name);
                holder.issue_name = (MCTextView) rowView.findViewById(R.id.issue_name);
                holder.download_status_icon = (ImageView) rowView.findViewById(R.id.download_status_icon);
                holder.download_progress_bar = (ProgressBar) rowView.findViewById(R.id.download_progress_bar);

                // Visibility is set only at inflation because a resource boolean cannot change at
                // runtime, so recycled cells keep the correct value.
                if (context.getResources().getBoolean(R.bool.is_branded_app)){
                    holder.product_name.setVisibility(View.GONE);
                }else{
                    holder.product_name.setVisibility(View.VISIBLE);
                }

                rowView.setTag(holder);
            } else {
                rowView = convertView;
            }

            final MagazineIssueViewViewHolder magazineIssueViewViewHolder = (MagazineIssueViewViewHolder) rowView.getTag();

            final Content content = getItem(position);

            // Records which issue this possibly recycled cell currently shows.
            magazineIssueViewViewHolder.setContentId(content.getId());
            magazineIssueViewViewHolder.product_name.setText(content.getProductName());
            magazineIssueViewViewHolder.issue_name.setText(content.getName());

            // The cover address takes the publisher id and the issue id plus a "_200" suffix; for
            // example, publisher P1 and issue 42 give the query pid=P1&tid=42_200&tp=i.
            String url = String.format("%s?pid=%s&tid=%s_200&tp=i", "https://www.publisher-portal.example/Distributionv3/Handlers/Downloadv3.ashx", content.getPublisherId(), content.getId());
            Log.e("CoverLoader",url);
            RequestOptions requestOptions =new RequestOptions();
            requestOptions.placeholder(R.drawable.cover_page);
            // Glide ties the load to the activity's lifecycle, and loading into a recycled
            // ImageView replaces any earlier request still pending for that view.
            Glide.with(activity).load(url).apply(requestOptions).into(magazineIssueViewViewHolder.cover_page);


            // None shows the download icon and Downloaded shows the preview icon; every other
            // state gets the downloading icon and a visible bar that restarts at 0 on each bind.
            ContentState currentStateOfMagazine = globalContent.getCurrentStateOfMagazine(content);
            if(currentStateOfMagazine == ContentStateNone){
                magazineIssueViewViewHolder.download_status_icon.setImageResource(R.drawable.icon_download);
                magazineIssueViewViewHolder.download_progress_bar.setVisibility(View.INVISIBLE);
            }else if(currentStateOfMagazine == ContentStateDownloaded){
                magazineIssueViewViewHolder.download_status_icon.setImageResource(R.drawable.icon_preview);
                magazineIssueViewViewHolder.download_progress_bar.setVisibility(View.INVISIBLE);
            }else{
                magazineIssueViewViewHolder.download_status_icon.setImageResource(R.drawable.icon_downloading);
                magazineIssueViewViewHolder.download_progress_bar.setVisibility(View.VISIBLE);
                magazineIssueViewViewHolder.download_progress_bar.setProgress(0);
            }

            magazineIssueViewViewHolder.cover_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is read at tap time, not at bind time, so a download started after the
                    // cell was drawn changes what the tap does.
                    if(globalContent.getCurrentStateOfMagazine(content) == ContentStateNone){
                        //Open Issue Detail Page.
                        openIssueDetailPage(content);
                    }else{
                        //Read the magazine if available, otherwise show the download progress alert.
                        readMagazine(content);
                    }
                }
            });
            magazineIssueViewViewHolder.download_status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only an issue that has not been downloaded starts a download; in any other
                    // state the icon opens the detail page.
                    if(globalContent.getCurrentStateOfMagazine(content) == ContentStateNone){
                        //Start Downloading Issue.
                        downloadIssue(content, magazineIssueViewViewHolder.download_status_icon, magazineIssueViewViewHolder.download_progress_bar);
                    }else{
                        openIssueDetailPage(content);
                    }
                }
            });

        } catch (Exception e) {
            // Binding errors are only printed, and whatever rowView holds is returned, so a cell
            // may be only partly bound.
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * SINGLE_TOP makes Android reuse a details screen already at the top of the stack instead of
     * stacking a second one. The slide animation is set right after startActivity, which is when
     * overridePendingTransition has effect.
     */
    public void openIssueDetailPage(Content content){
        Intent i = new Intent(context, IssueDetailsActivity.class);
        i.putExtra("selectedIssueContent", content);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity (i);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    //region Start Downloading Issue
    public void downloadIssue(Content currentDownloadingIssue, ImageView download_status_icon, ProgressBar download_progress_bar){
        // Checking the state again means a second tap on an issue that is already downloading does
        // nothing.
        if(globalContent.getCurrentStateOfMagazine(currentDownloadingIssue) == ContentStateNone){
            // When permission is granted, the cell switches to downloading at once, before the
            // service reports anything. Only one deferred issue is kept in the static field, so a
            // later denied tap replaces an earlier one.
            if (Utility.verifyStoragePermissions(activity)) {
                //Change Magazine state cell image to downloading.
                download_status_icon.setImageResource(R.drawable.icon_downloading);
                download_progress_bar.setVisibility(View.VISIBLE);
                download_progress_bar.setProgress(0);

                // Start Downloading.
                startIssueDownload(currentDownloadingIssue);


            } else {
                //Cancel Current Operation and Perform it on Success of Permissions.
                GlobalContent.currentDownloadingIssue = currentDownloadingIssue;
            }
        }

    }

    /**
     * The download type and state are set on the Content before it goes into the bundle, so
     * DownloadService receives it already marked as a read-as-you-download in progress.
     */
    public void startIssueDownload(Content currentDownloadingIssue){
        //Set Content State to Downloading.
        currentDownloadingIssue.setDownloadType(DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD);
        currentDownloadingIssue.setContentState(ContentStateDownloading);
        Intent intent = new Intent(context, DownloadService.class);

        Bundle b = new Bundle();
        b.putSerializable("content", currentDownloadingIssue);
        intent.putExtras(b);

        // startService returns immediately; the download itself runs in DownloadService.
        context.startService(intent);
    }
    //endregion

    public void readMagazine(Content content){
        // An issue counts as readable when issue.xml exists in its folder; for id 42 the path is
        // issueFolderPath + "42/issue.xml", so issueFolderPath must end with a separator.
        String issueXMLFilePath = GlobalContent.issueFolderPath+content.getId()+"/issue.xml";
        File issueXMLFile = new File(issueXMLFilePath);
        if(issueXMLFile.exists()){
            Intent intent = new Intent(context, ViewIssueActivity.class);
            intent.putExtra("content",content);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }else{
            // Without issue.xml, only a downloading issue gets feedback, and any progress dialog
            // is closed first so the alert is not hidden behind it; other states make the tap do
            // nothing.
            if(globalContent.getCurrentStateOfMagazine(content) == ContentStateDownloading){
                MCProgressDialog.hideProgressDialog();
                MCAlertDialog.showAlertDialog(context, context.getResources().getString(R.string.download_progress), context.getResources().getString(R.string.download_wait_message));
            }
        }
    }

    /**
     * Caches the cell's child views so findViewById runs once per inflated cell rather than on
     * every bind.
     */
    public static class MagazineIssueViewViewHolder {
        public ImageView cover_page, download_status_icon;
        public MCTextView product_name, issue_name;
        public ProgressBar download_progress_bar;
        public String contentId;

        public String getContentId() {
            return contentId;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }
    }
}
