/*
 * Shows the issues in GlobalContent's downloading list as a grid, with controls to read, view
 * details, pause or resume, and cancel each download. getView uses a locally saved catalog cover
 * when one exists and otherwise loads the remote cover through Glide. It picks the pause or
 * continue icon from isIssueCurrentlyDownloading and wires each cell's four tap targets. Pause,
 * resume and cancel change the Content's state and send local broadcasts carrying the content id
 * and the Content, for the download side to act on. Pause and resume treat the static
 * GlobalContent.currentDownloadingIssue as the one active download.
 */
package com.obrolix.magazinecentral.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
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
import com.obrolix.magazinecentral.activities.DownloadManagerActivity;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.customviews.MCTextView;

import java.io.File;

import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStateDownloading;
import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStateNone;
import static com.obrolix.magazinecentral.constants.Constants.ContentState.ContentStatePaused;

public class DownloadManagerIssuesGridViewAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Typed as the download manager screen; it is used for Glide lifecycle binding, starting
     * activities and screen transitions.
     */
    private DownloadManagerActivity activity;
    private GlobalContent globalContent;

    public DownloadManagerIssuesGridViewAdapter(Context context, DownloadManagerActivity activity) {
        super();
        this.context = context;
        this.activity= activity;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalContent = GlobalContent.getInstance();
    }

    @Override
    public int getCount() {
        // Read live from the shared list on each call, so the count follows that list's current
        // size.
        return globalContent.getDownloadingContents().size();
    }

    @Override
    public Content getItem(int position) {
        return globalContent.getDownloadingContents().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            if (convertView == null) {
                rowView = layoutInflater.inflate(R.layout.magazine_issue_for_download_manager, parent, false);

                DownloadManagerIssueViewViewHolder holder = new DownloadManagerIssueViewViewHolder();
                holder.cover_page = (ImageView) rowView.findViewById(R.id.cover_page);
                holder.product_name = (MCTextView) rowView.findViewById(R.id.product_name);
                holder.issue_name = (MCTextView) rowView.findViewById(R.id.issue_name);
                holder.download_status_icon = (ImageView) rowView.findViewById(R.id.download_status_icon);
                holder.cancel_download_icon = (ImageView) rowView.findViewById(R.id.cancel_download_icon);
                holder.pause_or_resume_download_icon = (ImageView) rowView.findViewById(R.id.pause_or_resume_download_icon);
                holder.download_progress_bar = (ProgressBar) rowView.findViewById(R.id.download_progress_bar);

                if (context.getResources().getBoolean(R.bool.is_branded_app)){
                    holder.product_name.setVisibility(View.GONE);
                }else{
                    holder.product_name.setVisibility(View.VISIBLE);
                }

                rowView.setTag(holder);
            } else {
                rowView = convertView;
            }

            DownloadManagerIssueViewViewHolder downloadManagerIssueViewViewHolder = (DownloadManagerIssueViewViewHolder) rowView.getTag();

            final Content content = getItem(position);
            downloadManagerIssueViewViewHolder.setContentId(content.getId());
            downloadManagerIssueViewViewHolder.product_name.setText(content.getProductName());
            downloadManagerIssueViewViewHolder.issue_name.setText(content.getName());
            // The local cover path is built from the static GlobalContent.context's files
            // directory, not the adapter's context; for id 42 it is
            // <filesDir>/Catalog/42_370.jpeg.
            File catalogImage = new File(GlobalContent.context.getFilesDir()+"/Catalog/"+content.getId()+"_370.jpeg");
            if(catalogImage.exists()){
                // Clearing the view's Glide request first stops an earlier remote load for this
                // recycled cell from finishing later and overwriting the local bitmap.
                Glide.with(activity).clear(downloadManagerIssueViewViewHolder.cover_page);
                // The file is decoded synchronously, on the thread running getView, at the image's
                // full size.
                Bitmap bm = BitmapFactory.decodeFile(catalogImage.getAbsolutePath());
                downloadManagerIssueViewViewHolder.cover_page.setImageBitmap(bm);
            }else {
                // When there is no local file, the cover comes from the same remote address
                // pattern as the category grid, with the "_200" size suffix.
                String url = String.format("%s?pid=%s&tid=%s_200&tp=i", "https://www.publisher-portal.example/Distributionv3/Handlers/Downloadv3.ashx", content.getPublisherId(), content.getId());
                Log.e("CoverLoader", url);
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.cover_page);
                Glide.with(activity).load(url).apply(requestOptions).into(downloadManagerIssueViewViewHolder.cover_page);
            }

            // Every cell in this grid shows the bar, and each bind restarts it at 0.
            downloadManagerIssueViewViewHolder.download_progress_bar.setVisibility(View.VISIBLE);
            downloadManagerIssueViewViewHolder.download_progress_bar.setProgress(0);

            // The icon shows the action a tap will take: pause for the issue currently
            // downloading, continue for the others.
            if(globalContent.isIssueCurrentlyDownloading(content.getId())){
                downloadManagerIssueViewViewHolder.pause_or_resume_download_icon.setImageResource(R.drawable.icon_pause_download);
            }else{
                downloadManagerIssueViewViewHolder.pause_or_resume_download_icon.setImageResource(R.drawable.icon_continue_download);
            }

            downloadManagerIssueViewViewHolder.cover_page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readMagazine(content);
                }
            });

            downloadManagerIssueViewViewHolder.download_status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openIssueDetailPage(content);
                }
            });



            downloadManagerIssueViewViewHolder.pause_or_resume_download_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pauseOrResumeMagazineDownload(content);
                }
            });
            downloadManagerIssueViewViewHolder.cancel_download_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelMagazineDownload(content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    public void readMagazine(Content content){
        String issueXMLFilePath = GlobalContent.issueFolderPath+content.getId()+"/issue.xml";
        File issueXMLFile = new File(issueXMLFilePath);
        if(issueXMLFile.exists()){
            Intent intent = new Intent(context, ViewIssueActivity.class);
            intent.putExtra("content",content);
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }else{
            if(globalContent.getCurrentStateOfMagazine(content) == ContentStateDownloading){
                MCProgressDialog.hideProgressDialog();
                MCAlertDialog.showAlertDialog(context, context.getResources().getString(R.string.download_progress), context.getResources().getString(R.string.download_wait_message));
            }
        }
    }

    public void openIssueDetailPage(Content content){
        Intent i = new Intent(context, IssueDetailsActivity.class);
        i.putExtra("selectedIssueContent", content);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity (i);
        activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void pauseOrResumeMagazineDownload(final Content content) {
        // The check compares object references, not ids. For example, with issue A active and B
        // tapped, A is marked paused and a pause broadcast goes out for A, then a resume broadcast
        // for B follows 200 ms later.
        if(GlobalContent.currentDownloadingIssue != content){
            GlobalContent.currentDownloadingIssue.setContentState(ContentStatePaused);
            Intent pauseDownload = new Intent("com.obrolix.PauseDownload");
            pauseDownload.putExtra("contentId", GlobalContent.currentDownloadingIssue.getId());
            pauseDownload.putExtra("content", GlobalContent.currentDownloadingIssue);
            LocalBroadcastManager.getInstance(context).sendBroadcast(pauseDownload);

            // The Handler is bound to the looper of the calling thread, here the main thread
            // running the click, so the resume is sent after the pause broadcast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent resumeDownloadIntent = new Intent("com.obrolix.ResumeDownload");
                    resumeDownloadIntent.putExtra("contentId", content.getId());
                    resumeDownloadIntent.putExtra("content", content);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(resumeDownloadIntent);
                }
            }, 200);

        }else if(content.getContentState() == ContentStateDownloading){
            content.setContentState(ContentStatePaused);
            Intent pauseDownload = new Intent("com.obrolix.PauseDownload");
            pauseDownload.putExtra("contentId", content.getId());
            pauseDownload.putExtra("content", content);
            LocalBroadcastManager.getInstance(context).sendBroadcast(pauseDownload);
        }else{
            content.setContentState(ContentStateDownloading);
            Intent resumeDownloadIntent = new Intent("com.obrolix.ResumeDownload");
            resumeDownloadIntent.putExtra("contentId", content.getId());
            resumeDownloadIntent.putExtra("content", content);
            LocalBroadcastManager.getInstance(context).sendBroadcast(resumeDownloadIntent);
        }

    }

    public void cancelMagazineDownload(Content content) {
        // The state is reset to None before broadcasting. The broadcast uses the
        // CancelDownloadConfirmation action, so whether the download actually stops is up to
        // whoever receives it.
        content.setContentState(ContentStateNone);
        Intent cancelDownload = new Intent("com.obrolix.CancelDownloadConfirmation");
        cancelDownload.putExtra("contentId", content.getId());
        cancelDownload.putExtra("content", content);
        LocalBroadcastManager.getInstance(context).sendBroadcast(cancelDownload);
    }


    /**
     * Caches the cell's child views, including the cancel and pause/resume buttons, so each
     * inflated cell looks them up once.
     */
    public static class DownloadManagerIssueViewViewHolder {
        public ImageView cover_page, download_status_icon, cancel_download_icon, pause_or_resume_download_icon;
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
