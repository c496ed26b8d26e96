package com.obrolix.magazinecentral;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolix.magazinecentral.activities.LibraryActivity;
import com.obrolix.magazinecentral.activities.MyApplication;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.asynctasks.DownloadTask;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.viewissue.CustomViewPager;
import com.obrolix.magazinecentral.customviews.viewissue.HotspotView;
import com.obrolix.magazinecentral.customviews.viewissue.LandscapePageView;
import com.obrolix.magazinecentral.customviews.viewissue.PageView;
import com.obrolix.magazinecentral.database.DBHelper;
import com.obrolix.magazinecentral.services.DownloadService;
import com.obrolix.magazinecentral.util.MCSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader (issue 10) on the stub's issue 3025 (8 pages), downloaded by the app's own download
 * service and opened as the library's "read" opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        ViewIssueActivity.selectedPageIndex = 0;
        PageView.handleEvent = true;
    }

    /**
     * Opens at the first page; a swipe, a thumbnail, a TOC entry and a page hotspot move pages; a
     * zoomed page does not swipe; a single tap shows the tools, a tap on a hotspot does not.
     */
    @Test
    public void opensAtFirstPageAndMoves() {
        ViewIssueActivity reader = openReader(downloadIssue()).get();
        CustomViewPager pager = reader.findViewById(R.id.viewPager);
        RecyclerView thumbs = reader.findViewById(R.id.thumbsRecyclerView);
        RecyclerView toc = reader.findViewById(R.id.tocRecyclerView);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(600, GlobalContent.width);
        assertEquals(800, GlobalContent.height);
        assertDrawn(currentPage(reader));
        assertEquals(8, thumbs.getAdapter().getItemCount());
        assertEquals(6, toc.getAdapter().getItemCount());

        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(lastScreen().endsWith("/p/page2"));
        doubleTap(pager, currentPage(reader));
        swipeLeft(pager);
        assertEquals("a zoomed page keeps the pager still", 1, pager.getCurrentItem());

        View tools = reader.findViewById(R.id.toolsLayout);
        assertEquals(View.GONE, tools.getVisibility());
        tap(pager, currentPage(reader), 0.5f, 0.1f);
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(View.GONE, row(thumbs, 3).findViewById(R.id.leftPageVideoIcon).getVisibility());
        assertEquals(View.VISIBLE, row(thumbs, 4).findViewById(R.id.leftPageVideoIcon).getVisibility());
        click(row(thumbs, 4));
        assertEquals(4, pager.getCurrentItem());

        clickButton(reader, R.string.reader_contents);
        assertEquals(View.VISIBLE, toc.getVisibility());
        click(row(toc, 0));
        assertEquals(0, pager.getCurrentItem());

        // Page 1's first hotspot goes to the page named "4", whose hotspot goes to index 0.
        tap(pager, hotspots(currentPage(reader)).get(0), 0.5f, 0.5f);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("the hotspot's tap leaves the tools", View.VISIBLE, tools.getVisibility());
        click(hotspots(currentPage(reader)).get(0));
        assertEquals(0, pager.getCurrentItem());
        click(hotspots(currentPage(reader)).get(1));
        assertEquals(6, pager.getCurrentItem());
    }

    /** A link hotspot opens its address; a mail hotspot offers a mail to its address. */
    @Test
    public void hotspotsOpenLinkAndMail() {
        ViewIssueActivity reader = openReader(downloadIssue()).get();
        CustomViewPager pager = reader.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        idle();
        click(hotspots(currentPage(reader)).get(0));
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.issue-host.example/harbor", link.getDataString());

        pager.setCurrentItem(2);
        idle();
        click(hotspots(currentPage(reader)).get(0));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editor@issue-host.example", mail.getDataString());
        assertEquals("Letters to the editor", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The page read last is kept: the issue reopens there. */
    @Test
    public void reopensAtLastPageRead() {
        Content content = downloadIssue();
        ActivityController<ViewIssueActivity> first = openReader(content);
        ((CustomViewPager) first.get().findViewById(R.id.viewPager)).setCurrentItem(5);
        idle();
        first.pause().stop().destroy();
        ViewIssueActivity.selectedPageIndex = 0;

        ViewIssueActivity reader = openReader(content).get();
        assertEquals(5, ((CustomViewPager) reader.findViewById(R.id.viewPager)).getCurrentItem());
        assertDrawn(currentPage(reader));
    }

    /**
     * In landscape the cover stands alone and pages 2-3, 4-5, 6-7, 8 make spreads: the page shown
     * stays shown across rotations, and only it is reported; the contents mark its spread.
     */
    @Test
    public void landscapeShowsSpreads() {
        Content content = downloadIssue();
        ActivityController<ViewIssueActivity> controller = openReader(content);
        ViewIssueActivity reader = controller.get();
        CustomViewPager pager = reader.findViewById(R.id.viewPager);
        pager.setCurrentItem(5);
        idle();

        int hits = MyApplication.getDefaultTracker().getHits().size();
        rotate(controller, "+land");
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((RecyclerView) reader.findViewById(R.id.thumbsRecyclerView)).getAdapter().getItemCount());
        assertEquals(3, pager.getCurrentItem());
        LandscapePageView spread = (LandscapePageView) pageAt(pager, 3);
        assertEquals("6", spread.leftPage.imageName);
        assertEquals("7", spread.rightPage.imageName);
        assertEquals(hits + 1, MyApplication.getDefaultTracker().getHits().size());
        assertTrue(lastScreen().endsWith("/l/page6"));
        assertEquals(5, new DBHelper(reader).getStatePageIndex(content.getId()));
        // The contents mark the entry of the spread shown (page 7), not that of page 5.
        clickButton(reader, R.string.reader_contents);
        RecyclerView toc = reader.findViewById(R.id.tocRecyclerView);
        assertEquals(R.drawable.border, shadowOf(row(toc, 4).findViewById(R.id.tocInnerRelativeLayout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.border_selected, shadowOf(row(toc, 5).findViewById(R.id.tocInnerRelativeLayout).getBackground()).getCreatedFromResId());
        // A load of the small images, then of the full ones, ends on the full spread alone.
        int full = imageWidth((ImageView) spread.leftLayout.getChildAt(0));
        spread.displaySmallImage();
        TestSupport.waitUntil(() -> spread.leftLayout.getChildCount() > 0);
        spread.displayImage();
        TestSupport.waitUntil(() -> spread.leftLayout.getChildCount() > 0);
        assertEquals(full, imageWidth((ImageView) spread.leftLayout.getChildAt(0)));
        assertEquals(2, ((ViewGroup) spread.leftLayout.getParent()).getChildCount());

        rotate(controller, "+port");
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(5, pager.getCurrentItem());

        // A round trip from any page, right-hand ones too, comes back to it and keeps it.
        for (int page = 0; page < 8; page++) {
            pager.setCurrentItem(page);
            idle();
            rotate(controller, "+land");
            rotate(controller, "+port");
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, new DBHelper(reader).getStatePageIndex(content.getId()));
        }
        // A swipe in landscape turns to the next spread's left page: from page 3 to page 4.
        pager.setCurrentItem(2);
        idle();
        rotate(controller, "+land");
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        rotate(controller, "+port");
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * The start command's native graphics decode a saved cover on the library's tile, which then
     * opens the reader on a drawn page.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nativeGraphicsShowTheSavedCoverAndThePages() throws Exception {
        File catalog = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Catalog");
        catalog.mkdirs();
        for (String size : new String[]{"200", "370"}) {
            Files.copy(new File("stubs/data/content/3025/1_t.jpeg").toPath(), new File(catalog, "3025_" + size + ".jpeg").toPath());
        }
        downloadIssue();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        View tile = ((GridView) library.findViewById(R.id.library_issues_grid_view)).getChildAt(0);
        assertEquals(120, imageWidth(tile.findViewById(R.id.cover_page)));
        assertEquals(R.drawable.icon_preview, DownloadTest.drawable(tile.findViewById(R.id.download_status_icon)));

        tile.findViewById(R.id.cover_page).performClick();
        ViewIssueActivity reader = Robolectric.buildActivity(ViewIssueActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        idle();
        assertDrawn(currentPage(reader));
    }

    /**
     * Opened with only issue.xml on disk, the reader shows empty pages; as the download service
     * brings the files, the page shown and the thumbnails fill in.
     */
    @Test
    public void fillsInPagesAsTheyDownload() {
        Content content = prepareIssue();
        new DownloadTask(new MCSharedPreferences(RuntimeEnvironment.getApplication()), null, content).downloadIssueXmlFile();
        ViewIssueActivity reader = openReader(content).get();
        assertNotEquals(600, imageWidth((ImageView) currentPage(reader).mainLayout.getChildAt(0)));
        tap(reader.findViewById(R.id.viewPager), currentPage(reader), 0.5f, 0.1f);
        View thumb = row((RecyclerView) reader.findViewById(R.id.thumbsRecyclerView), 1);
        assertNotEquals(120, imageWidth((ImageView) thumb.findViewById(R.id.leftThumbImage)));

        startDownload(content);
        TestSupport.waitUntil(() -> !GlobalContent.isDownloadRunning);
        idle();
        assertDrawn(currentPage(reader));
        assertEquals(120, imageWidth((ImageView) thumb.findViewById(R.id.leftThumbImage)));
    }

    // ---- the app's way in ----

    /** Downloads issue 3025 as IssueDetailsActivity's read does and waits for the download's end. */
    static Content downloadIssue() {
        Content content = prepareIssue();
        startDownload(content);
        TestSupport.waitUntil(() -> !GlobalContent.isDownloadRunning);
        assertEquals(Constants.ContentState.ContentStateDownloaded, content.getContentState());
        return content;
    }

    /** Issue 3025 as the catalog gives it, and the folders MainActivity makes. */
    static Content prepareIssue() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalContent.issueFolderPath = app.getFilesDir() + "/Issues/";
        new File(GlobalContent.issueFolderPath).mkdirs();
        new File(app.getFilesDir(), "Catalog").mkdirs();
        Content content = new Content();
        content.setId("3025");
        content.setName("January 2025");
        content.setPublisherId("12");
        content.setPublisherName("Bayside Media");
        content.setProductName("Harbor Weekly");
        content.setCategory("News");
        content.setDescription("Harbour news.");
        content.setIssuedOn("2025-01-01");
        content.setPublishedOn("2025-01-03");
        content.setWebUrl("content.issue-host.example");
        return content;
    }

    static void startDownload(Content content) {
        content.setDownloadType(Constants.DOWNLOAD_TYPE.READ_AS_YOU_DOWNLOAD);
        content.setContentState(Constants.ContentState.ContentStateDownloading);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class).putExtra("content", content))
                .create().startCommand(0, 1);
    }

    /** Opens the reader with the intent the library's "read" makes. */
    static ActivityController<ViewIssueActivity> openReader(Content content) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewIssueActivity.class).putExtra("content", content);
        ActivityController<ViewIssueActivity> controller = Robolectric.buildActivity(ViewIssueActivity.class, intent).setup();
        idle();
        return controller;
    }

    // ---- looking and touching ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The page view the pager shows. */
    static PageView currentPage(ViewIssueActivity reader) {
        CustomViewPager pager = reader.findViewById(R.id.viewPager);
        return (PageView) pageAt(pager, pager.getCurrentItem());
    }

    /** The page or spread view at a pager position, if the pager holds it. */
    static View pageAt(CustomViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof PageView && ((PageView) child).page.index == position) {
                return child;
            }
            if (child instanceof LandscapePageView) {
                LandscapePageView spread = (LandscapePageView) child;
                if ((spread.leftPage == null ? 0 : (spread.leftPage.index + 1) / 2) == position) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The page's own image is shown (a missing file decodes to a stand-in of another size here). */
    static void assertDrawn(PageView page) {
        ImageView image = (ImageView) page.mainLayout.getChildAt(0);
        assertEquals(600, imageWidth(image));
        assertTrue(image.getWidth() > 0);
    }

    static int imageWidth(ImageView image) {
        return image.getDrawable() == null ? 0 : ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    static List<HotspotView> hotspots(PageView page) {
        List<HotspotView> hotspots = new ArrayList<>();
        for (int i = 0; i < page.mainLayout.getChildCount(); i++) {
            if (page.mainLayout.getChildAt(i) instanceof HotspotView) {
                hotspots.add((HotspotView) page.mainLayout.getChildAt(i));
            }
        }
        return hotspots;
    }

    /** The row of an adapter position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    /** Taps one of the tool bar's buttons by its text. */
    static void clickButton(ViewIssueActivity reader, int text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.toolsLayout)).getChildAt(0);
        String label = reader.getString(text);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** A finger tap on the pager at a point of the given view, then the double-tap wait. */
    static void tap(View pager, View target, float fx, float fy) {
        drawFrames(pager);
        touch(pager, target, fx, fy, SystemClock.uptimeMillis());
        idle();
    }

    /** Two quick taps on the top middle of a page (the page zooms on the real clock's 500 ms). */
    static void doubleTap(View pager, View page) {
        drawFrames(pager);
        long down = SystemClock.uptimeMillis();
        touch(pager, page, 0.5f, 0.1f, down);
        touch(pager, page, 0.5f, 0.1f, down + 100);
        idle();
    }

    /**
     * The host draws no frames: a second of them is drawn here, as the pager ends its scrolls and
     * the page views ease their zoom focus (which maps touches) over their first frames.
     */
    static void drawFrames(View view) {
        idle();
        View root = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static void touch(View pager, View target, float fx, float fy, long down) {
        int[] p = new int[2];
        int[] t = new int[2];
        pager.getLocationInWindow(p);
        target.getLocationInWindow(t);
        float x = t[0] - p[0] + target.getWidth() * fx;
        float y = t[1] - p[1] + target.getHeight() * fy;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A quick drag from right to left across most of the pager. */
    static void swipeLeft(View pager) {
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
        idle();
    }

    static void rotate(ActivityController<ViewIssueActivity> controller, String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        controller.configurationChange(configuration);
        idle();
    }

    /** The screen of the last page view the analytics stand-in kept. */
    static String lastScreen() {
        List<Map<String, String>> hits = MyApplication.getDefaultTracker().getHits();
        return hits.get(hits.size() - 1).get("&cd");
    }
}

