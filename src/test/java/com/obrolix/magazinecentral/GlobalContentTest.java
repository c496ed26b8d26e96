/*
 * Tests rules kept in the GlobalContent singleton, seen through the screens that read it. One test
 * drives the News category grid: it stores one issue as downloaded in the database, adds a paused
 * copy of another to the downloading list, and leaves a third object saying downloading. It then
 * broadcasts a refresh and checks each tile's icon and where a cover tap leads. The other test
 * calls the setters directly: search results append per page and reset on null, and the publisher
 * names list is one list refilled by each setPublisherList.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;

import com.google.gson.Gson;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.Publisher;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.constants.Constants.DOWNLOAD_TYPE;
import com.obrolix.magazinecentral.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shared state's rules: the state a tile shows, result pages, the publishers' names.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalContentTest {

    private Application app;

    /**
     * The application is fetched after TestSupport.setUpApp, so each test works on the application
     * that setup prepared.
     */
    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tileShowsDownloadedThenQueuedCopyElseNoneAndItsCoverReadsOnceDownloaded() throws Exception {
        // Points the issue folder into the app's files directory, so the issue.xml created below
        // lands where the cover tap looks for it.
        GlobalContent.issueFolderPath = app.getFilesDir() + "/Issues/";
        Activity screen = CategoryIssuesTest.open("News");
        final GridView grid = screen.findViewById(R.id.category_issues_grid_view);
        // Waits for data and for more than three laid-out tiles, because the test reads the
        // holders of children 0 to 2 by position.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 3);

        // 3025 is downloaded (the database says so); the service's copy of 3024 is paused.
        Content downloaded = copy((Content) grid.getAdapter().getItem(0));
        // Changes go to a Gson copy, so the grid's own object keeps its state and only the
        // database and GlobalContent see the download.
        downloaded.setDownloadType(DOWNLOAD_TYPE.FULL_DOWNLOAD);
        downloaded.setContentState(ContentState.ContentStateDownloaded);
        new DBHelper(app).insertContent(downloaded);
        // Reloads from the database, which is how the stored download reaches the shared state.
        GlobalContent.getInstance().updateDownloadedContents();
        Content queued = copy((Content) grid.getAdapter().getItem(1));
        queued.setContentState(ContentState.ContentStatePaused);
        // Added to the list GlobalContent returns, where the service's own copy would sit.
        GlobalContent.getInstance().getDownloadingContents().add(queued);
        // 3023's own object still says downloading, as a tile's does after the service dropped its copy.
        ((Content) grid.getAdapter().getItem(2)).setContentState(ContentState.ContentStateDownloading);

        // The refresh broadcast makes the grid redraw. The test waits for tile 0's icon before it
        // reads the others.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.obrolix.RefreshView"));
        // Expected: the downloaded issue shows preview, and the paused queued copy shows
        // downloading. Tile 2 shows download, because its own downloading state has no copy in the
        // list behind it.
        TestSupport.waitUntil(() -> icon(grid, 0) == R.drawable.icon_preview);
        assertEquals(R.drawable.icon_downloading, icon(grid, 1));
        assertEquals(R.drawable.icon_download, icon(grid, 2));

        File issueXml = new File(GlobalContent.issueFolderPath + "3025/issue.xml");
        // mkdirs and createNewFile both return true only when the folder and file are new, so
        // leftovers from another run fail here.
        assertTrue(issueXml.getParentFile().mkdirs() && issueXml.createNewFile());
        // With issue.xml present, the downloaded tile's cover opens the reader; the cover of the
        // tile with no copy opens the details page.
        tile(grid, 0).cover_page.performClick();
        assertEquals(ViewIssueActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tile(grid, 2).cover_page.performClick();
        assertEquals(IssueDetailsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resultsGrowByPageAndClearOnNullAndPublisherNamesFollowTheList() {
        GlobalContent globalContent = GlobalContent.getInstance();
        Content first = new Content(), second = new Content();
        first.setId("3025");
        second.setId("3024");
        // The second call appends instead of replacing, as a next page would: [3025] then [3024]
        // gives [3025, 3024].
        globalContent.setSearchResultIssuesList(new ArrayList<>(Arrays.asList(first)));
        globalContent.setSearchResultIssuesList(new ArrayList<>(Arrays.asList(second)));
        assertEquals(Arrays.asList(first, second), globalContent.getSearchResultIssuesList());
        // Null clears the list; the getter then returns an empty list, not null.
        globalContent.setSearchResultIssuesList(null);
        assertTrue(globalContent.getSearchResultIssuesList().isEmpty());

        // The names list is fetched before any publisher list is set, and later asserts read this
        // same reference, so setPublisherList must refill it in place.
        List<String> names = globalContent.getPublishersNamesList();
        globalContent.setPublisherList(new ArrayList<>(Arrays.asList(new Publisher("0", "Select Publisher"), new Publisher("12", "Bayside Media"))));
        assertEquals(Arrays.asList("Select Publisher", "Bayside Media"), names);
        // Setting a new publisher list drops the earlier names: only Summit Press remains, not
        // three names.
        globalContent.setPublisherList(new ArrayList<>(Arrays.asList(new Publisher("14", "Summit Press"))));
        assertEquals(Arrays.asList("Summit Press"), names);
        assertSame(names, globalContent.getPublishersNamesList());
    }

    /**
     * Serialising to JSON and back gives a new Content with the same field values and no shared
     * reference to the original.
     */
    private static Content copy(Content content) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(content), Content.class);
    }

    private static MagazineIssueViewViewHolder tile(GridView grid, int position) {
        // The holder is read from the child view's tag, so the tile must already be laid out.
        return (MagazineIssueViewViewHolder) grid.getChildAt(position).getTag();
    }

    private static int icon(GridView grid, int position) {
        // Returns the resource id the status icon's drawable was created from, so icons compare as
        // R.drawable ids.
        return shadowOf(tile(grid, position).download_status_icon.getDrawable()).getCreatedFromResId();
    }
}
