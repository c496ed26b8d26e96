/*
 * Backs a library grid of magazine issues, reading every item from the shared GlobalContent
 * library list, so the grid shows whatever that list holds at the time of each call. getView
 * reuses rows through a view holder and picks a cover source: a local catalog file if one exists,
 * else a remote image loaded by Glide. It then styles the row as downloaded or downloading
 * according to GlobalContent's downloaded-issues list. Each row sends taps on its cover, status
 * icon and delete icon to readMagazine, openIssueDetailPage and deleteMagazine. deleteMagazine
 * removes nothing itself; it posts a local broadcast carrying the issue id.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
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
import com.obrolix.magazinecentral.activities.LibraryActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.io.File;

public class LibraryIssuesGridViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private GlobalContent globalContent;

    /**
     * Used as the Glide lifecycle owner, to start the details screen and to apply slide
     * transitions; context handles inflation, resources and starting the reader.
     */
    private LibraryActivity activity;

    public LibraryIssuesGridViewAdapter(Context context, LibraryActivity activity) {
        this.context = context;
        this.activity = activity;

        layoutInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        globalContent = GlobalContent.getInstance();

    }

    @Override
    public int getCount() {
        // The list is fetched again on every call, so changes to the shared list appear after
        // notifyDataSetChanged; a null list would throw here.
        return globalContent.getLibraryIssuesList().size();
    }

    @Override
    public Content getItem(int position) {
        return globalContent.getLibraryIssuesList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order rather than the issue itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LibraryIssueViewViewHolder libraryIssueViewViewHolder;

        // Any exception while binding is only printed, and the view is returned as far as it got;
        // if inflation itself failed, null is returned.
        try {
            if (convertView != null) {
                // Reused rows carry the holder stored in their tag when they were first inflated.
                libraryIssueViewViewHolder = (LibraryIssueViewViewHolder) convertView.getTag();
            } else {
                convertView = layoutInflater.inflate(R.layout.magazine_issue_for_library, parent, false);
                libraryIssueViewViewHolder = new LibraryIssueViewViewHolder();
                libraryIssueViewViewHolder.cover_page = (ImageView) convertView.findViewById(R.id.cover_page);
                libraryIssueViewViewHolder.product_name = (MCTextView) convertView.findViewById(R.id.product_name);
                libraryIssueViewViewHolder.issue_name = (MCTextView) convertView.findViewById(R.id.issue_name);
                libraryIssueViewViewHolder.download_status_icon = (ImageView) convertView.findViewById(R.id.download_status_icon);
                libraryIssueViewViewHolder.delete_magazine_icon = (ImageView) convertView.findViewById(R.id.delete_magazine_icon);
                libraryIssueViewViewHolder.download_progress_bar = (ProgressBar) convertView.findViewById(R.id.download_progress_bar);

                // The branded flag is applied only when a row is first inflated; reused rows keep
                // the visibility they were given then.
                if (context.getResources().getBoolean(R.bool.is_branded_app)) {
                    libraryIssueViewViewHolder.product_name.setVisibility(View.GONE);
                } else {
                    libraryIssueViewViewHolder.product_name.setVisibility(View.VISIBLE);
                }

                convertView.setTag(libraryIssueViewViewHolder);
            }

            final Content content = getItem(position);

            libraryIssueViewViewHolder.setContentId(content.getId());
            libraryIssueViewViewHolder.product_name.setText(content.getProductName());
            libraryIssueViewViewHolder.issue_name.setText(content.getName());

            // For example, issue id 123 looks for <filesDir>/Catalog/123_370.jpeg.
            File coverPage = new File(GlobalContent.context.getFilesDir() + "/Catalog/" + content.getId() + "_370.jpeg");
            if (coverPage.exists()) {
                // Clearing the view's Glide request first stops a remote load started for an
                // earlier item in this reused view from later replacing the local cover.
                Glide.with(activity).clear(libraryIssueViewViewHolder.cover_page);
                // The file is decoded in full on each bind, with no caching; if decoding fails,
                // decodeFile returns null and the image is left empty.
                Bitmap bitmap = BitmapFactory.decodeFile(coverPage.getAbsolutePath());
                libraryIssueViewViewHolder.cover_page.setImageBitmap(bitmap);
            } else {
                // The remote request asks for the _200 cover, with the publisher id as pid and the
                // issue id as tid; the placeholder shows until the load finishes.
                String coverPageUrl = String.format("%s?pid=%s&tid=%s_200&tp=i", "https://www.issue-host.example/Distributionv3/Handlers/Downloadv3.ashx", content.getPublisherId(), content.getId());
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.cover_page);
                Glide.with(activity).load(coverPageUrl).apply(options).into(libraryIssueViewViewHolder.cover_page);
            }

            // The issue id's membership in the downloaded list is the only thing that decides the
            // row state; INVISIBLE keeps the progress bar's layout space so the row does not
            // shift.
            if (globalContent.getDownloadedIssuesList().contains(content.getId())) {
                libraryIssueViewViewHolder.download_status_icon.setImageResource(R.drawable.icon_preview);
                libraryIssueViewViewHolder.delete_magazine_icon.setVisibility(View.VISIBLE);
                libraryIssueViewViewHolder.download_progress_bar.setVisibility(View.INVISIBLE);
            } else {
                //in downloading state
                libraryIssueViewViewHolder.download_status_icon.setImageResource(R.drawable.icon_downloading);
                libraryIssueViewViewHolder.delete_magazine_icon.setVisibility(View.GONE);
                libraryIssueViewViewHolder.download_progress_bar.setVisibility(View.VISIBLE);
                // The adapter never sets a progress value other than 0.
                libraryIssueViewViewHolder.download_progress_bar.setProgress(0);
            }

            // Listeners are replaced on every bind, so a reused view acts on the final content
            // captured for its current position.
            libraryIssueViewViewHolder.cover_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readMagazine(content);
                }
            });

            libraryIssueViewViewHolder.download_status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIssueDetailPage(content);
                }
            });

            libraryIssueViewViewHolder.delete_magazine_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMagazine(content);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * The reader opens only when issue.xml exists in the issue's folder. Otherwise an alert is
     * shown only while the issue is downloading, and in any other state the tap does nothing.
     */
    public void readMagazine(Content content) {

        if (new File(GlobalContent.issueFolderPath + content.getId() + "/issue.xml").exists()) {
            Intent viewIssueIntent = new Intent(context, ViewIssueActivity.class);
            viewIssueIntent.putExtra("content", content);
            context.startActivity(viewIssueIntent);
            // The transition is applied through the activity, although the intent is started from
            // context.
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } else {
            if (globalContent.getCurrentStateOfMagazine(content) == Constants.ContentState.ContentStateDownloading) {
                MCProgressDialog.hideProgressDialog();
                MCAlertDialog.showAlertDialog(context, context.getResources().getString(R.string.download_progress), context.getResources().getString(R.string.download_wait_message));
            }
        }
    }

    public void openIssueDetailPage(Content content) {
        Intent intentOpenIssueDetailPage = new Intent(context, IssueDetailsActivity.class);
        intentOpenIssueDetailPage.putExtra("selectedIssueContent", content);
        // SINGLE_TOP reuses the details screen when it is already on top instead of stacking a
        // second copy.
        intentOpenIssueDetailPage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intentOpenIssueDetailPage);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void deleteMagazine(Content content) {
        // Only receivers registered with LocalBroadcastManager in this process receive this; the
        // grid is not refreshed here.
        Intent intent = new Intent("com.obrolix.ArchiveIssue");
        intent.putExtra("contentId", content.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Cached row views plus the issue id last bound to the row, set on every getView.
     */
    public static class LibraryIssueViewViewHolder {
        public ImageView cover_page;
        public MCTextView product_name;
        public MCTextView issue_name;
        public ImageView download_status_icon;
        public ImageView delete_magazine_icon;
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
