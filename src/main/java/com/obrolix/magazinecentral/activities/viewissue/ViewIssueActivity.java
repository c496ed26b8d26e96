package com.obrolix.magazinecentral.activities.viewissue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.adapters.viewissue.TOCRecyclerViewAdapter;
import com.obrolix.magazinecentral.adapters.viewissue.ThumbsRecyclerViewAdapter;
import com.obrolix.magazinecentral.adapters.viewissue.ViewIssueAdapter;
import com.obrolix.magazinecentral.asynctasks.DownloadTask;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Bookmark;
import com.obrolix.magazinecentral.beans.viewissue.Hotspot;
import com.obrolix.magazinecentral.beans.viewissue.IndexItem;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.viewissue.ClipShare;
import com.obrolix.magazinecentral.customviews.viewissue.CustomViewPager;
import com.obrolix.magazinecentral.customviews.viewissue.LandscapePageView;
import com.obrolix.magazinecentral.customviews.viewissue.PageView;
import com.obrolix.magazinecentral.database.DBHelper;
import com.obrolix.magazinecentral.interfaces.ClipShareListener;
import com.obrolix.magazinecentral.interfaces.ViewIssueEventListener;
import com.obrolix.magazinecentral.interfaces.ViewPagerInterface;
import com.obrolix.magazinecentral.util.Utility;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * The reader, opened with the extra "content" once the issue's issue.xml exists. It reads the
 * issue, shows its pages in a CustomViewPager (one page in portrait, spreads in landscape) with a
 * thumbnail strip and a table of contents, and keeps the page shown in the database. Its tools
 * (bookmarks, multimedia list, clip and share, contents) are the layout's buttons. It handles
 * rotation itself, so the manifest gives it configChanges.
 */
public class ViewIssueActivity extends AppCompatActivity implements ViewPagerInterface, ViewIssueEventListener, ClipShareListener {

    /**
     * The player the audio views of the pages share; released when the reader closes.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * The 0-based index of the page shown: in landscape a page of the spread shown, its left page
     * once one turns to it.
     */
    public static int selectedPageIndex = 0;
    /**
     * Where a share goes: the network of the last clip, or the one picked in PostMessageActivity.
     */
    public static Constants.SocialType socialType = Constants.SocialType.email;

    private static final int REQUEST_MULTIMEDIA = 1;
    private static final int REQUEST_POST_MESSAGE = 2;

    Content content;
    DBHelper dbHelper;
    ArrayList<Page> pages = new ArrayList<>();
    ArrayList<IndexItem> tocItems = new ArrayList<>();
    ArrayList<String> multimediaPageNames = new ArrayList<>();
    RelativeLayout rootLayout;
    View toolsLayout;
    CustomViewPager viewPager;
    ViewIssueAdapter viewIssueAdapter;
    RecyclerView thumbsRecyclerView, tocRecyclerView;
    ThumbsRecyclerViewAdapter thumbsAdapter;
    TOCRecyclerViewAdapter tocAdapter;
    ClipShare clipShare;
    // True while applyOrientation hands the pager its new page count.
    boolean layingOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_issue);
        content = (Content) getIntent().getSerializableExtra("content");
        dbHelper = new DBHelper(this);
        readIssue();

        rootLayout = (RelativeLayout) findViewById(R.id.viewIssueLayout);
        toolsLayout = findViewById(R.id.toolsLayout);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        thumbsRecyclerView = (RecyclerView) findViewById(R.id.thumbsRecyclerView);
        tocRecyclerView = (RecyclerView) findViewById(R.id.tocRecyclerView);

        ArrayList<String> thumbFileNames = new ArrayList<>();
        ArrayList<String> pageNames = new ArrayList<>();
        for (Page page : pages) {
            thumbFileNames.add(page.imageName + "_t." + page.imageType);
            pageNames.add(page.imageName);
            if (!page.getActivities().isEmpty()) {
                multimediaPageNames.add(page.imageName);
            }
        }
        viewIssueAdapter = new ViewIssueAdapter(getSupportFragmentManager(), this, pages, content);
        viewPager.setAdapter(viewIssueAdapter);
        thumbsAdapter = new ThumbsRecyclerViewAdapter(this, content.getId(), thumbFileNames, pageNames, pages.get(0).imageType, Constants.OrientationType.portrait, multimediaPageNames);
        thumbsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbsRecyclerView.setAdapter(thumbsAdapter);
        tocAdapter = new TOCRecyclerViewAdapter(this, content.getId(), tocItems, multimediaPageNames);
        tocRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        tocRecyclerView.setAdapter(tocAdapter);

        // -1 means no page has been kept yet.
        selectedPageIndex = Math.max(0, dbHelper.getStatePageIndex(content.getId()));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!layingOut) {
                    pageShown(position);
                }
            }
        });
        applyOrientation();

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadProgressReceiver, new IntentFilter("com.obrolix.DownloadProgressReceive"));
        // Registered until the reader closes, as the multimedia list sends these while it is on top.
        IntentFilter videoFilter = new IntentFilter();
        videoFilter.addAction("PlayExternalVideo");
        videoFilter.addAction("PlayYoutubeVideo");
        videoFilter.addAction("PlayVideoInWebView");
        videoFilter.addAction("PlayModalVideo");
        registerReceiver(videoReceiver, videoFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadProgressReceiver);
        unregisterReceiver(videoReceiver);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Decrypts issue.xml with DownloadTask's own method and key, and reads it into pages, tocItems
     * and the page size.
     */
    private void readIssue() {
        try {
            File file = new File(GlobalContent.issueFolderPath + content.getId() + "/issue.xml");
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            String unsafeKey = "YOUR_16BYTE_KEY!";
            byte[] xml = DownloadTask.decrypt(unsafeKey.getBytes(), bytes);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(xml), new IssueXMLHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * issue.xml: an "issue" root with the page size (width, height), the units of every x, y,
     * width and height below; "page" elements (name, type) holding "hotspot" elements (id, type,
     * target, subject, body, x, y, width, height) and "interactivity" elements (type, title, x, y,
     * width, height) with "item" elements (source, vSource, text); last, a "contents" element
     * whose "item" elements carry pageName and text. A source with an empty vSource is a file
     * name in the issue folder.
     */
    private class IssueXMLHandler extends DefaultHandler {

        Page page;
        Interactivity interactivity;
        boolean inContents = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            switch (localName) {
                case "issue":
                    GlobalContent.width = Integer.parseInt(attributes.getValue("width"));
                    GlobalContent.height = Integer.parseInt(attributes.getValue("height"));
                    break;
                case "page":
                    page = new Page();
                    page.imageName = attributes.getValue("name");
                    page.imageType = attributes.getValue("type");
                    page.index = pages.size();
                    pages.add(page);
                    break;
                case "hotspot":
                    Hotspot hotspot = new Hotspot();
                    hotspot.id = attributes.getValue("id");
                    hotspot.type = attributes.getValue("type");
                    hotspot.target = attributes.getValue("target");
                    hotspot.subject = attributes.getValue("subject");
                    hotspot.body = attributes.getValue("body");
                    hotspot.setX(Integer.parseInt(attributes.getValue("x")));
                    hotspot.setY(Integer.parseInt(attributes.getValue("y")));
                    hotspot.setWidth(Integer.parseInt(attributes.getValue("width")));
                    hotspot.setHeight(Integer.parseInt(attributes.getValue("height")));
                    page.getHotspots().add(hotspot);
                    break;
                case "interactivity":
                    interactivity = new Interactivity();
                    interactivity.type = Integer.parseInt(attributes.getValue("type"));
                    interactivity.title = text(attributes, "title");
                    interactivity.x = Integer.parseInt(attributes.getValue("x"));
                    interactivity.y = Integer.parseInt(attributes.getValue("y"));
                    interactivity.width = Integer.parseInt(attributes.getValue("width"));
                    interactivity.height = Integer.parseInt(attributes.getValue("height"));
                    page.getActivities().add(interactivity);
                    break;
                case "contents":
                    inContents = true;
                    break;
                case "item":
                    if (inContents) {
                        IndexItem indexItem = new IndexItem();
                        indexItem.imageName = attributes.getValue("pageName");
                        indexItem.text = text(attributes, "text");
                        for (Page tocPage : pages) {
                            if (tocPage.imageName.equals(indexItem.imageName)) {
                                indexItem.pageNumber = tocPage.index + 1;
                            }
                        }
                        tocItems.add(indexItem);
                    } else {
                        InteractivityItem item = new InteractivityItem();
                        item.vSource = text(attributes, "vSource");
                        item.source = attributes.getValue("source");
                        if (item.vSource.isEmpty()) {
                            item.source = GlobalContent.issueFolderPath + content.getId() + "/" + item.source;
                        }
                        item.text = text(attributes, "text");
                        interactivity.items.add(item);
                    }
                    break;
            }
        }

        /**
         * The views read these texts without a null check, so a missing one is empty.
         */
        private String text(Attributes attributes, String name) {
            String value = attributes.getValue(name);
            return value == null ? "" : value;
        }
    }

    /**
     * Sets the screen size and orientation the page views and adapters read, lays the pages out
     * one by one or in spreads, and shows the page or spread holding selectedPageIndex.
     */
    private void applyOrientation() {
        GlobalContent.orientation = Utility.isLandscapeOrientation(this) ? Constants.OrientationType.landscape : Constants.OrientationType.portrait;
        GlobalContent.screenWidth = Utility.getDeviceWidth(this);
        GlobalContent.screenHeight = Utility.getDeviceHeight(this);
        // The pager selects a clamped position while it takes the new count: that page is never
        // shown, so its selection is ignored.
        int position = positionOf(selectedPageIndex);
        viewIssueAdapter.orientation = GlobalContent.orientation;
        thumbsAdapter.setOrientation(GlobalContent.orientation);
        layingOut = true;
        viewIssueAdapter.notifyDataSetChanged();
        thumbsAdapter.notifyDataSetChanged();
        layingOut = false;
        showPosition(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation();
    }

    /**
     * The pager position of a page: in landscape the cover stands alone and then pages 1-2, 3-4
     * and so on share a spread. The thumbnail strip has the same rows.
     */
    private int positionOf(int pageIndex) {
        return GlobalContent.orientation == Constants.OrientationType.landscape ? (pageIndex + 1) / 2 : pageIndex;
    }

    /**
     * The pager tells of a new position only when it changes, so an unchanged one is shown here.
     */
    private void showPosition(int position) {
        if (viewPager.getCurrentItem() == position) {
            pageShown(position);
        } else {
            viewPager.setCurrentItem(position, false);
        }
    }

    private void pageShown(int position) {
        // A spread that holds the kept page (the one shown before a rotation) keeps it; another
        // position keeps its left page.
        if (positionOf(selectedPageIndex) != position) {
            selectedPageIndex = GlobalContent.orientation == Constants.OrientationType.landscape && position > 0 ? position * 2 - 1 : position;
        }
        dbHelper.updateStartPageIndex(content.getId(), selectedPageIndex);
        MyApplication.trackPageView(pagePath());
        thumbsAdapter.notifyDataSetChanged();
        thumbsRecyclerView.scrollToPosition(position);
        tocAdapter.refreshTOCs();
        // Posted, so the pager has made the page's view first.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                View pageView = currentPageView();
                if (pageView instanceof PageView) {
                    ((PageView) pageView).triggerVideo();
                } else if (pageView instanceof LandscapePageView) {
                    ((LandscapePageView) pageView).triggerVideo();
                }
            }
        });
    }

    /**
     * The fragment's view at the current position: a PageView or a LandscapePageView, or null
     * before the pager has made it.
     */
    private View currentPageView() {
        return ((Fragment) viewIssueAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getView();
    }

    /**
     * The analytics path of the page shown, e.g. "/12/Harbor Weekly/Issue/android/1/p/page3".
     */
    private String pagePath() {
        return String.format("/%s/%s/%s/android/%d/%s/page%s", content.getPublisherId(), content.getProductName(), content.getName(),
                getResources().getInteger(R.integer.app_type), GlobalContent.orientation == Constants.OrientationType.portrait ? "p" : "l",
                pages.get(selectedPageIndex).imageName);
    }

    /**
     * Read as you download: a file of this issue has arrived. A thumbnail redraws the strip; a
     * page's image or media file redraws that page if the pager keeps its view, and the TOC, whose
     * image comes with the page image.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName = intent.getStringExtra("fileName");
            if (fileName == null || !content.getId().equals(intent.getStringExtra("contentId"))) {
                return;
            }
            String filePath = GlobalContent.issueFolderPath + content.getId() + "/" + fileName;
            for (Page page : pages) {
                boolean isPageFile = fileName.equals(page.imageName + "." + page.imageType);
                for (Interactivity interactivity : page.getActivities()) {
                    for (InteractivityItem item : interactivity.items) {
                        isPageFile |= item.source.equals(filePath);
                    }
                }
                if (fileName.equals(page.imageName + "_t." + page.imageType)) {
                    thumbsAdapter.notifyDataSetChanged();
                } else if (isPageFile) {
                    tocAdapter.refreshTOCs();
                    if (Math.abs(positionOf(page.index) - viewPager.getCurrentItem()) <= viewPager.getOffscreenPageLimit()) {
                        viewIssueAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Videos the page views and the multimedia list hand over: a modal one plays in
     * VideoPlayerActivity, the others (external, streamed) open with whatever views their source.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String source = intent.getStringExtra("source");
            if (intent.getAction().equals("PlayModalVideo")) {
                Intent player = new Intent(ViewIssueActivity.this, VideoPlayerActivity.class);
                player.putExtra("videoUrl", source);
                startActivity(player);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source)));
            }
        }
    };

    @Override
    public void disable() {
        viewPager.disable();
    }

    @Override
    public void enable() {
        viewPager.enable();
    }

    /**
     * Above zoom 1 the pager stops taking swipes.
     */
    @Override
    public void updateZoomValue(float zoomValue) {
        viewPager.updateZoomValue(zoomValue);
    }

    @Override
    public void enablePinch(View view) {
    }

    @Override
    public void onSingleTapConfirmed() {
        int visibility = toolsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        toolsLayout.setVisibility(visibility);
        thumbsRecyclerView.setVisibility(visibility);
        tocRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void thumbTapped(int pos) {
        jumpToPageIndex(pos);
    }

    @Override
    public void jumpToPage(String pageName) {
        for (Page page : pages) {
            if (page.imageName.equals(pageName)) {
                jumpToPageIndex(page.index);
                return;
            }
        }
    }

    @Override
    public void jumpToPageIndex(int index) {
        showPosition(positionOf(index));
    }

    /**
     * A tap on a hotspot is also a single tap on its page; handleEvent keeps that one from
     * toggling the tools.
     */
    @Override
    public void hotspotTapped(String hotspotID) {
        if (GlobalContent.orientation == Constants.OrientationType.portrait) {
            PageView.handleEvent = false;
        } else {
            LandscapePageView.handleEvent = false;
        }
        MyApplication.trackEvent("Android-Hotspot", hotspotID, pagePath());
    }

    @Override
    public void mailTo(Hotspot hotspot) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + hotspot.target));
        intent.putExtra(Intent.EXTRA_SUBJECT, hotspot.subject);
        intent.putExtra(Intent.EXTRA_TEXT, hotspot.body);
        startActivity(Intent.createChooser(intent, null));
    }

    public void back(View view) {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    public void addBookmark(View view) {
        Bookmark bookmark = new Bookmark();
        bookmark.setContentId(content.getId());
        bookmark.setPageName(pages.get(selectedPageIndex).imageName);
        bookmark.setPageIndex(selectedPageIndex);
        // addBookmark fails on a page already kept.
        Toast.makeText(this, dbHelper.addBookmark(bookmark) ? R.string.reader_bookmark_added : R.string.reader_bookmark_exists, Toast.LENGTH_SHORT).show();
    }

    /**
     * The issue's bookmarks, newest first: picking one jumps to its page, its Delete word removes
     * it.
     */
    public void showBookmarks(View view) {
        ArrayList<Bookmark> bookmarks = dbHelper.getAllBookmarks(content.getId());
        if (bookmarks.isEmpty()) {
            Toast.makeText(this, R.string.reader_no_bookmarks, Toast.LENGTH_SHORT).show();
            return;
        }
        final ArrayAdapter<Bookmark> adapter = new ArrayAdapter<Bookmark>(this, R.layout.bookmark_item, R.id.bookmarkName, bookmarks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                final Bookmark bookmark = getItem(position);
                ((TextView) row.findViewById(R.id.bookmarkName)).setText(getString(R.string.reader_bookmark_page, bookmark.getPageName()));
                row.findViewById(R.id.deleteBookmark).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dbHelper.deleteBookmark(bookmark);
                        remove(bookmark);
                    }
                });
                return row;
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.reader_bookmarks)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        jumpToPageIndex(adapter.getItem(which).getPageIndex());
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    public void showMultimedia(View view) {
        MultimediaListActivity._multimediaPages.clear();
        for (Page page : pages) {
            if (!page.getActivities().isEmpty()) {
                MultimediaListActivity._multimediaPages.add(page);
            }
        }
        Intent intent = new Intent(this, MultimediaListActivity.class);
        intent.putExtra("content", content);
        startActivityForResult(intent, REQUEST_MULTIMEDIA);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void showContents(View view) {
        tocRecyclerView.setVisibility(tocRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void showClipShare(View view) {
        clipShare = new ClipShare(this);
        rootLayout.addView(clipShare, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void shareLink(View view) {
        share(Constants.ShareType.link);
    }

    @Override
    public void dismissClipShare() {
        rootLayout.removeView(clipShare);
        clipShare = null;
    }

    /**
     * Draws the page shown, cuts the clip rectangle out of it (the overlay and the pager fill the
     * same area) and shares it as clip.jpeg in the issue folder.
     */
    @Override
    public void clipImage(Constants.SocialType clipType) {
        socialType = clipType;
        View pageView = currentPageView();
        Bitmap pageBitmap = Bitmap.createBitmap(pageView.getWidth(), pageView.getHeight(), Bitmap.Config.ARGB_8888);
        pageView.draw(new Canvas(pageBitmap));
        View clipRect = clipShare.changeView;
        int x = Math.max(0, (int) clipRect.getX());
        int y = Math.max(0, (int) clipRect.getY());
        Bitmap clip = Bitmap.createBitmap(pageBitmap, x, y, Math.min(clipRect.getWidth(), pageBitmap.getWidth() - x),
                Math.min(clipRect.getHeight(), pageBitmap.getHeight() - y));
        File file = new File(GlobalContent.issueFolderPath + content.getId() + "/clip.jpeg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            clip.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        send(Constants.ShareType.image, file.getPath());
    }

    /**
     * Shares the issue's link, with the cover's thumbnail as its picture.
     */
    @Override
    public void share(Constants.ShareType selectedShareType) {
        Page cover = pages.get(0);
        send(selectedShareType, GlobalContent.issueFolderPath + content.getId() + "/" + cover.imageName + "_t." + cover.imageType);
    }

    /**
     * By mail, a mail app gets the issue's link and, for an image, the file attached. For a
     * network, PostMessageActivity gets the ContentValues it and SocialClass read; "picture" is
     * the page's image on the content host.
     */
    private void send(Constants.ShareType shareType, String imagePath) {
        String link = String.format("https://%s/Content/%s/%s/", content.getWebUrl(), content.getPublisherId(), content.getId());
        if (socialType == Constants.SocialType.email) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getName());
            intent.putExtra(Intent.EXTRA_TEXT, link);
            if (shareType == Constants.ShareType.image) {
                // The clip lies in the app's own storage: the mail app reads it through the
                // manifest's FileProvider.
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imagePath)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(intent, null));
        } else {
            Page page = pages.get(selectedPageIndex);
            ContentValues contentValues = new ContentValues();
            contentValues.put("socialType", socialType.ordinal());
            contentValues.put("shareType", shareType.ordinal());
            contentValues.put("imagePath", imagePath);
            contentValues.put("postMessage", String.format("%s - %s", content.getProductName(), content.getName()));
            contentValues.put("name", content.getName());
            contentValues.put("shortUrl", link);
            contentValues.put("longUrl", link);
            contentValues.put("picture", link + page.imageName + "." + page.imageType);
            contentValues.put("pinItUrl", link);
            Intent intent = new Intent(this, PostMessageActivity.class);
            intent.putExtra("contentValues", contentValues);
            startActivityForResult(intent, REQUEST_POST_MESSAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MULTIMEDIA && resultCode == 500) {
            jumpToPageIndex(data.getIntExtra("index", 0));
        } else if (requestCode == REQUEST_POST_MESSAGE) {
            // PostMessageActivity ends with RESULT_OK when posted, RESULT_CANCELED when the post
            // failed or was cancelled, and RESULT_FIRST_USER when closed.
            int message = resultCode == RESULT_OK ? R.string.reader_post_done
                    : resultCode == RESULT_CANCELED ? R.string.reader_post_failed : R.string.reader_post_closed;
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
