package com.obrolix.magazinecentral.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.obrolix.magazinecentral.asynctasks.DownloadTask;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.database.DBHelper;
import com.obrolix.magazinecentral.interfaces.DownloadServiceInterface;
import com.obrolix.magazinecentral.util.MCSharedPreferences;
import com.obrolix.magazinecentral.util.NetworkConnectionDetector;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps the download queue (GlobalContent's downloading contents, backed by the CONTENT table) and
 * runs one DownloadTask at a time. It answers the download manager's pause, resume and cancel
 * broadcasts, and starts a task made while offline once the network comes back.
 */
public class DownloadService extends Service implements DownloadServiceInterface {

    private DBHelper dbHelper;
    private MCSharedPreferences sharedPreferences;
    // The task running now, or one made while offline and waiting for the network.
    private DownloadTask downloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DBHelper(this);
        sharedPreferences = new MCSharedPreferences(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.PauseDownload"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.ResumeDownload"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadManagerBroadcastReceiver, new IntentFilter("com.obrolix.CancelDownload"));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadManagerBroadcastReceiver);
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * With the extra "content" the issue joins the queue; without it (the home screen's start, or
     * a restart by the system) the rows left unfinished in the database are queued again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Content content = (intent == null) ? null : (Content) intent.getSerializableExtra("content");
        ArrayList<Content> downloadingContents = GlobalContent.getInstance().getDownloadingContents();
        if (content != null) {
            if (!downloadingContents.contains(content)) {
                dbHelper.insertContent(content);
                downloadingContents.add(content);
                // The library lists unfinished downloads too.
                GlobalContent.getInstance().updateDownloadedContents();
            }
        } else {
            for (Content pendingContent : dbHelper.getPendingDownloads()) {
                if (!downloadingContents.contains(pendingContent)) {
                    downloadingContents.add(pendingContent);
                }
            }
        }
        startNextDownload();
        return START_STICKY;
    }

    /**
     * Called by DownloadTask.onPostExecute, which a paused or cancelled task never reaches. Only a
     * task that fetched every file leaves the content marked downloaded.
     */
    @Override
    public void downloadFinished(Content content) {
        GlobalContent.isDownloadRunning = false;
        downloadTask = null;
        if (content.getContentState() == ContentState.ContentStateDownloaded) {
            dbHelper.updateContentDownloadStatus(content.getId(), ContentState.ContentStateDownloaded);
            GlobalContent.getInstance().getDownloadingContents().remove(content);
            GlobalContent.getInstance().updateDownloadedContents();

            Intent intent = new Intent("com.obrolix.DownloadFinish");
            intent.putExtra("contentId", content.getId());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if (new NetworkConnectionDetector(this).isNetworkConnected()) {
            // Stopped short while online: kept queued as paused, so it is not retried in a loop.
            // Offline it stays downloading, and its next task waits for the network.
            setState(content, ContentState.ContentStatePaused);
            sendRefreshView();
        }
        startNextDownload();
    }

    /**
     * Starts the first queued issue that is not paused, unless a task is running already.
     */
    private void startNextDownload() {
        if (GlobalContent.isDownloadRunning) {
            return;
        }
        for (Content content : GlobalContent.getInstance().getDownloadingContents()) {
            if (content.getContentState() != ContentState.ContentStatePaused) {
                startDownload(content);
                return;
            }
        }
    }

    /**
     * The task is made with the queued Content itself, so GlobalContent.currentDownloadingIssue
     * (set by DownloadTask) is the object the download manager's grid holds. Offline, the task
     * waits until connectivityReceiver runs it.
     */
    private void startDownload(Content content) {
        GlobalContent.isDownloadRunning = true;
        setState(content, ContentState.ContentStateDownloading);
        downloadTask = new DownloadTask(sharedPreferences, this, content);
        if (new NetworkConnectionDetector(this).isNetworkConnected()) {
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Stops the task if it is downloading the given issue.
     */
    private void stopDownload(String contentId) {
        if (downloadTask != null && downloadTask.getContent().getId().equalsIgnoreCase(contentId)) {
            downloadTask.cancel(true);
            downloadTask = null;
            GlobalContent.isDownloadRunning = false;
        }
    }

    private void setState(Content content, ContentState state) {
        content.setContentState(state);
        dbHelper.updateContentDownloadStatus(content.getId(), state);
    }

    private Content getQueuedContent(String contentId) {
        for (Content content : GlobalContent.getInstance().getDownloadingContents()) {
            if (content.getId().equalsIgnoreCase(contentId)) {
                return content;
            }
        }
        return null;
    }

    private void sendRefreshView() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.obrolix.RefreshView"));
    }

    private void deleteFolder(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteFolder(child);
            }
        }
        file.delete();
    }

    // Pause keeps the issue queued as paused; resume runs it (now, if nothing else runs); cancel
    // drops it from the queue, the database and the disk. Each ends with RefreshView.
    private BroadcastReceiver downloadManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String contentId = intent.getStringExtra("contentId");
            Content content = getQueuedContent(contentId);
            if (content != null) {
                if (intent.getAction().equals("com.obrolix.PauseDownload")) {
                    stopDownload(contentId);
                    setState(content, ContentState.ContentStatePaused);
                } else if (intent.getAction().equals("com.obrolix.ResumeDownload")) {
                    if (GlobalContent.isDownloadRunning) {
                        setState(content, ContentState.ContentStateDownloading);
                    } else {
                        startDownload(content);
                    }
                } else if (intent.getAction().equals("com.obrolix.CancelDownload")) {
                    stopDownload(contentId);
                    content.setContentState(ContentState.ContentStateNone);
                    GlobalContent.getInstance().getDownloadingContents().remove(content);
                    dbHelper.deleteContent(contentId);
                    GlobalContent.getInstance().updateDownloadedContents();
                    deleteFolder(new File(GlobalContent.issueFolderPath + contentId));
                    startNextDownload();
                }
            }
            sendRefreshView();
        }
    };

    // CONNECTIVITY_ACTION arrives on every change; a waiting task is started once a network is up.
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.PENDING
                    && new NetworkConnectionDetector(context).isNetworkConnected()) {
                downloadTask.networkStateChanged(true);
            }
        }
    };
}
