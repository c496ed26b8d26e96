package com.obrolix.magazinecentral.beans;

import android.content.Context;

import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.constants.Constants.OrientationType;
import com.obrolix.magazinecentral.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The state the screens, the adapters and the download share for the life of the process.
 */
public class GlobalContent {

    private static GlobalContent instance;

    /**
     * The application context, set by the home screen.
     */
    public static Context context;

    /**
     * The folder holding one subfolder per issue. It ends with a separator once set; the same
     * path is kept in the shared preference "issueFolderPath".
     */
    public static String issueFolderPath = "";

    public static Content currentDownloadingIssue;

    public static boolean isDownloadRunning;

    public static OrientationType orientation;

    public static int screenWidth, screenHeight;

    /**
     * The size of the open issue's pages, the space hotspot and interactivity coordinates are
     * given in.
     */
    public static int width, height;

    public String primaryEmail;

    private ArrayList<Content> categoryIssuesList = new ArrayList<>();
    private ArrayList<Content> searchResultIssuesList = new ArrayList<>();
    private ArrayList<Content> librarySearchResultIssuesList = new ArrayList<>();

    private ArrayList<Content> libraryIssuesList = new ArrayList<>();
    private List<String> downloadedIssuesList = new ArrayList<>();
    private ArrayList<String> productNames = new ArrayList<>();

    /**
     * The download queue, kept by the download service.
     */
    private ArrayList<Content> downloadingContents = new ArrayList<>();

    private ArrayList<Publisher> publisherList = new ArrayList<>();
    private final ArrayList<String> publishersNamesList = new ArrayList<>();

    private GlobalContent() {
    }

    public static synchronized GlobalContent getInstance() {
        if (instance == null) instance = new GlobalContent();
        return instance;
    }

    public ArrayList<Content> getCategoryIssuesList() {
        return categoryIssuesList;
    }

    /**
     * Adds one page of results; null clears the list.
     */
    public void setCategoryIssuesList(ArrayList<Content> issues) {
        if (issues == null) categoryIssuesList.clear();
        else categoryIssuesList.addAll(issues);
    }

    public ArrayList<Content> getSearchResultIssuesList() {
        return searchResultIssuesList;
    }

    /**
     * Adds one page of results; null clears the list.
     */
    public void setSearchResultIssuesList(ArrayList<Content> issues) {
        if (issues == null) searchResultIssuesList.clear();
        else searchResultIssuesList.addAll(issues);
    }

    public ArrayList<Content> getLibrarySearchResultIssuesList() {
        return librarySearchResultIssuesList;
    }

    /**
     * Adds one page of results; null clears the list.
     */
    public void setLibrarySearchResultIssuesList(ArrayList<Content> issues) {
        if (issues == null) librarySearchResultIssuesList.clear();
        else librarySearchResultIssuesList.addAll(issues);
    }

    public ArrayList<Content> getLibraryIssuesList() {
        return libraryIssuesList;
    }

    /**
     * Ids of the issues whose download is complete.
     */
    public List<String> getDownloadedIssuesList() {
        return downloadedIssuesList;
    }

    /**
     * The distinct product names of the library's issues.
     */
    public ArrayList<String> getProductNames() {
        return productNames;
    }

    /**
     * Reads the library, the downloaded ids and the library's product names again from the
     * database.
     */
    public void updateDownloadedContents() {
        DBHelper dbHelper = new DBHelper(context);
        libraryIssuesList = dbHelper.getLibrary();
        downloadedIssuesList = dbHelper.getDownloadCompletedContentIds();
        productNames = new ArrayList<>();
        for (Content content : libraryIssuesList) {
            if (!productNames.contains(content.getProductName())) productNames.add(content.getProductName());
        }
    }

    public ArrayList<Content> getDownloadingContents() {
        return downloadingContents;
    }

    public ArrayList<Publisher> getPublisherList() {
        return publisherList;
    }

    /**
     * Keeps the list and refills the names list, in the same order, in place, so a names list
     * already handed out follows.
     */
    public void setPublisherList(ArrayList<Publisher> publishers) {
        publisherList = publishers;
        publishersNamesList.clear();
        for (Publisher publisher : publishers) {
            publishersNamesList.add(publisher.getPublisherName());
        }
    }

    public ArrayList<String> getPublishersNamesList() {
        return publishersNamesList;
    }

    /**
     * Downloaded when the id is among the downloaded ids, else the state of the queued copy, else
     * none: the caller's own object may be a stale copy of one the service has since dropped.
     */
    public ContentState getCurrentStateOfMagazine(Content content) {
        if (downloadedIssuesList.contains(content.getId())) return ContentState.ContentStateDownloaded;
        int queued = downloadingContents.indexOf(content);
        if (queued >= 0) return downloadingContents.get(queued).getContentState();
        return ContentState.ContentStateNone;
    }

    /**
     * Whether the issue with this id is the download running now.
     */
    public boolean isIssueCurrentlyDownloading(String contentId) {
        return isDownloadRunning && currentDownloadingIssue != null && contentId.equals(currentDownloadingIssue.getId());
    }
}
