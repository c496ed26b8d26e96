/*
 * Robolectric tests of downloads from end to end. They follow a category tile's download icon
 * through DownloadService and DownloadTask to files on disk and a library entry. They also cover
 * the queue the service rebuilds from the database on a launch, downloads that fail and are not
 * marked downloaded, and the download manager's pause, resume and cancel. runService plays the
 * system's part, handing each recorded service start to one DownloadService controller kept for
 * the test. Many tests go offline first so the service's task waits unstarted, and a
 * CONNECTIVITY_ACTION broadcast after the network returns lets it run, so each step can be checked
 * in order.
 */
package com.obrolix.magazinecentral;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obrolix.magazinecentral.activities.CategoryIssuesActivity;
import com.obrolix.magazinecentral.activities.DownloadManagerActivity;
import com.obrolix.magazinecentral.activities.LibraryActivity;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.asynctasks.DownloadTask;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.database.DBHelper;
import com.obrolix.magazinecentral.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads: a category tile's download against the stub, the service's queue on a relaunch and
 * after a failed download, and the download manager's pause, resume and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Application app;
    private GlobalContent globalContent;
    /**
     * Built on the first runService call and then reused, so every later start reaches the same
     * service, with its task and registered receivers.
     */
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
        // GlobalContent is the singleton that the service and the screens share, so the test reads
        // the queue and the states through it.
        globalContent = GlobalContent.getInstance();
    }

    @Test
    public void downloadOnACategoryTileFetchesTheIssueTurnsTheTileToPreviewAndTheLibraryListsIt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView categories = home.findViewById(R.id.categories_grid_view);
        TestSupport.waitUntil(() -> categories.getChildCount() > 1);
        // A click on the second category tile records the start of a category screen, which the
        // next line builds from that Intent.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        CategoryIssuesActivity category = Robolectric.buildActivity(CategoryIssuesActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView grid = category.findViewById(R.id.category_issues_grid_view);
        // The tile of 3025 exists only once the first page is loaded and laid out.
        TestSupport.waitUntil(() -> tile(grid, "3025") != null);
        ImageView icon = tile(grid, "3025").findViewById(R.id.download_status_icon);
        ProgressBar bar = tile(grid, "3025").findViewById(R.id.download_progress_bar);

        // Registered after the screen's receiver, this one reads the bar each progress broadcast set.
        int[] progress = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The largest value is kept because the bar is hidden once the download ends, and
                // its last reading then says nothing.
                progress[0] = Math.max(progress[0], bar.getProgress());
            }
        }, new IntentFilter("com.obrolix.DownloadProgressReceive"));
        icon.performClick();
        // The tile shows its bar at once, before the service has even been run.
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Delivers the service start that the click recorded; DownloadTask then runs in the
        // background until the icon turns to preview.
        runService();
        TestSupport.waitUntil(() -> drawable(icon) == R.drawable.icon_preview);
        assertTrue(progress[0] > 0);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        // Every file of the issue, issue.xml encrypted.
        File stub = new File("stubs/data/content/3025");
        // Files land under GlobalContent.issueFolderPath plus the issue's id.
        File folder = new File(GlobalContent.issueFolderPath + "3025");
        String[] names = stub.list();
        // Both lists are sorted because File.list gives no set order.
        Arrays.sort(names);
        String[] downloaded = folder.list();
        Arrays.sort(downloaded);
        assertArrayEquals(names, downloaded);
        for (String name : names) {
            byte[] expected = Files.readAllBytes(new File(stub, name).toPath());
            byte[] actual = Files.readAllBytes(new File(folder, name).toPath());
            // issue.xml is stored encrypted, so its bytes must differ from the served file, and
            // DownloadTask.decrypt must give the served bytes back.
            if (name.equals("issue.xml")) {
                assertFalse(Arrays.equals(expected, actual));
                actual = DownloadTask.decrypt("YOUR_16BYTE_KEY!".getBytes(), actual);
            }
            assertArrayEquals(name, expected, actual);
        }
        // Both catalog images of 3025 are also saved under the files directory, possibly after the
        // icon has changed, so the test waits for them.
        TestSupport.waitUntil(() -> new File(app.getFilesDir(), "Catalog/3025_200.jpeg").exists()
                && new File(app.getFilesDir(), "Catalog/3025_370.jpeg").exists());

        TestSupport.tap(home, "Library");
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        GridView libraryGrid = library.findViewById(R.id.library_issues_grid_view);
        // The library lists only the downloaded issue, with the preview icon and a visible delete
        // icon.
        assertEquals(1, libraryGrid.getAdapter().getCount());
        assertEquals(R.drawable.icon_preview, drawable(tile(libraryGrid, "3025").findViewById(R.id.download_status_icon)));
        assertEquals(View.VISIBLE, tile(libraryGrid, "3025").findViewById(R.id.delete_magazine_icon).getVisibility());
    }

    @Test
    public void anIssueCancelledInTheDownloadManagerCanBeDownloadedAgainFromItsTile() {
        GridView grid = CategoryIssuesTest.open("News").findViewById(R.id.category_issues_grid_view);
        TestSupport.waitUntil(() -> tile(grid, "3025") != null);
        // Offline, the queued task waits, so 3025 stays the current download until it is
        // cancelled.
        TestSupport.setNetwork(null);
        tile(grid, "3025").findViewById(R.id.download_status_icon).performClick();
        runService();
        assertTrue(globalContent.isIssueCurrentlyDownloading("3025"));

        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        tile(manager.findViewById(R.id.downloading_issues_grid_view), "3025").findViewById(R.id.cancel_download_icon).performClick();
        // Each tap's dialog, and the answer to it, are handled only once the main looper runs.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ImageView icon = tile(grid, "3025").findViewById(R.id.download_status_icon);
        // Cancelling turns the category tile back to its download icon.
        assertEquals(R.drawable.icon_download, drawable(icon));
        icon.performClick();
        // A new tap starts the service again with 3025 in the "content" extra: the cancelled issue
        // is not held back as still queued.
        assertEquals("3025", ((Content) shadowOf(app).getNextStartedService().getSerializableExtra("content")).getId());
    }

    @Test
    public void relaunchQueuesUnfinishedIssuesAndAFailedDownloadIsNotMarkedDownloaded() {
        DBHelper dbHelper = new DBHelper(app);
        dbHelper.insertContent(issue("3001", "Harbor Weekly", ContentState.ContentStateDownloading)); // no content on the stub
        dbHelper.insertContent(issue("5001", "Trail Runner", ContentState.ContentStatePaused));
        dbHelper.insertContent(issue("3025", "Harbor Weekly", ContentState.ContentStateDownloaded));

        // Offline, the task of 3001 waits, so its quick failure can't end before it is checked.
        NetworkInfo network = TestSupport.setNetwork(null);
        // The home screen starts the service with no "content" extra, so onStartCommand queues the
        // unfinished rows from the database.
        Robolectric.buildActivity(MainActivity.class).setup();
        runService();
        // 3025 is downloaded and not queued; 3001 and 5001 are queued, in that order.
        assertEquals(Arrays.asList(issue("3001", "", null), issue("5001", "", null)), globalContent.getDownloadingContents());
        // 3001 runs as the first queued issue that is not paused; 5001 keeps waiting as paused.
        assertTrue(globalContent.isIssueCurrentlyDownloading("3001"));

        TestSupport.setNetwork(network);
        // connectivityReceiver sees the network and runs the waiting task of 3001, which fails
        // quickly.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // downloadFinished clears the running flag when the task ends.
        TestSupport.waitUntil(() -> !GlobalContent.isDownloadRunning);
        assertFalse(globalContent.getDownloadedIssuesList().contains("3001"));
        // The task failed while online, so downloadFinished keeps 3001 queued but paused, both in
        // memory and in its database row, which is the first pending one.
        assertEquals(ContentState.ContentStatePaused, globalContent.getCurrentStateOfMagazine(issue("3001", "", null)));
        assertEquals(ContentState.ContentStatePaused, dbHelper.getPendingDownloads().get(0).getContentState());
        // The library lists all three rows, the unfinished ones included.
        assertEquals(3, globalContent.getLibraryIssuesList().size());
    }

    @Test
    public void aDownloadMissingAPageOrWithAnIssueFileThatDoesNotParseIsNotMarkedDownloaded() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launch's start creates the service now, so the later starts from queue reach that
        // same instance.
        runService();
        // The server lacks the second page of 4002.
        queue(issue("4002", "Garden Monthly", ContentState.ContentStateDownloading));
        TestSupport.waitUntil(() -> !GlobalContent.isDownloadRunning);
        // The first page is on disk, yet the issue is not among the downloaded ones.
        assertTrue(new File(GlobalContent.issueFolderPath + "4002/1.jpeg").exists());
        assertFalse(globalContent.getDownloadedIssuesList().contains("4002"));

        // The issue.xml of 4001 is not well formed: it is fetched, fails and is dropped.
        queue(issue("4001", "Garden Monthly", ContentState.ContentStateDownloading));
        TestSupport.waitUntil(() -> !GlobalContent.isDownloadRunning);
        // The malformed issue.xml leaves no file behind.
        assertFalse(new File(GlobalContent.issueFolderPath + "4001/issue.xml").exists());
        assertFalse(globalContent.getDownloadedIssuesList().contains("4001"));
    }

    @Test
    public void downloadManagerPausesAndResumesThroughItsTilesAndAnOfflineDownloadWaitsForTheNetwork() {
        Robolectric.buildActivity(MainActivity.class).setup();
        runService();
        // Offline, 3025, queued first, becomes the waiting task, and 4004 waits behind it.
        NetworkInfo network = TestSupport.setNetwork(null);
        queue(issue("3025", "Harbor Weekly", ContentState.ContentStateDownloading));
        queue(issue("4004", "Garden Monthly", ContentState.ContentStateDownloading));
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        GridView grid = manager.findViewById(R.id.downloading_issues_grid_view);
        ImageView pause3025 = tile(grid, "3025").findViewById(R.id.pause_or_resume_download_icon);
        ImageView pause4004 = tile(grid, "4004").findViewById(R.id.pause_or_resume_download_icon);
        // Only the issue being downloaded shows the pause icon; the queued 4004 shows continue.
        assertEquals(R.drawable.icon_pause_download, drawable(pause3025));
        assertEquals(R.drawable.icon_continue_download, drawable(pause4004));

        pause3025.performClick();
        ShadowLooper.idleMainLooper();
        // stopDownload cancels the task and clears the running flag; 3025, the first pending row,
        // is also marked paused in the database.
        assertFalse(GlobalContent.isDownloadRunning);
        assertEquals(R.drawable.icon_continue_download, drawable(pause3025));
        assertEquals(ContentState.ContentStatePaused, new DBHelper(app).getPendingDownloads().get(0).getContentState());

        // Continuing another issue pauses the current one and runs this one once the network is back.
        pause4004.performClick();
        // Runs the main looper with its clock moved on by 300 ms, so work that the tap schedules
        // for a little later also runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 4004 now runs, but offline its task waits, so no issue.xml has been fetched yet.
        assertTrue(globalContent.isIssueCurrentlyDownloading("4004"));
        assertEquals(R.drawable.icon_pause_download, drawable(pause4004));
        assertFalse(new File(GlobalContent.issueFolderPath + "4004/issue.xml").exists());
        TestSupport.setNetwork(network);
        // With the network back, the waiting task of 4004 runs to the end.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil(() -> globalContent.getDownloadedIssuesList().contains("4004"));
        ShadowLooper.idleMainLooper();
        // Only the paused 3025 is left on the manager's grid, and nothing runs, because
        // startNextDownload skips paused issues.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(ContentState.ContentStatePaused, globalContent.getCurrentStateOfMagazine(issue("3025", "", null)));
        assertFalse(GlobalContent.isDownloadRunning);
    }

    @Test
    public void downloadManagerCancelsAfterConfirmationAndTheNextIssueStarts() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        runService();
        TestSupport.setNetwork(null);
        queue(issue("3025", "Harbor Weekly", ContentState.ContentStateDownloading));
        queue(issue("4004", "Garden Monthly", ContentState.ContentStateDownloading));
        File folder = new File(GlobalContent.issueFolderPath + "3025");
        // A partial page in the folder of 3025 gives the cancel a file to delete.
        Files.write(new File(folder, "1.jpeg").toPath(), new byte[]{1, 2, 3});
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        GridView grid = manager.findViewById(R.id.downloading_issues_grid_view);
        DBHelper dbHelper = new DBHelper(app);
        // Counts RefreshView broadcasts; the service's download-manager receiver sends one after
        // each pause, resume or cancel it receives.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("com.obrolix.RefreshView"));

        // Answering "Cancel" keeps the queued 4004, which then starts after 3025.
        tile(grid, "4004").findViewById(R.id.cancel_download_icon).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both tiles remain, and so does the database row of 4004.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(dbHelper.checkIssueExistsInContentTable("4004"));

        tile(grid, "3025").findViewById(R.id.cancel_download_icon).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming cancels 3025: it leaves the queue, the database and the disk.
        assertEquals(Arrays.asList(issue("4004", "", null)), globalContent.getDownloadingContents());
        assertFalse(dbHelper.checkIssueExistsInContentTable("3025"));
        assertFalse(folder.exists());
        // Only one refresh arrives, from the confirmed cancel, so answering "Cancel" sent the
        // service nothing.
        assertEquals(1, refreshes[0]);
        // The cancel started the next queued issue, 4004, whose tile now shows pause.
        assertTrue(globalContent.isIssueCurrentlyDownloading("4004"));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(R.drawable.icon_pause_download, drawable(tile(grid, "4004").findViewById(R.id.pause_or_resume_download_icon)));
    }

    /**
     * An issue as the catalog gives it, in the given state.
     */
    static Content issue(String id, String productName, ContentState state) {
        Content content = new Content();
        content.setId(id);
        content.setName("Issue " + id);
        content.setPublisherId("12");
        content.setProductName(productName);
        content.setDescription("About issue " + id);
        // The fourth character of the id becomes the last digit of the published date; for
        // example, 3025 ends in 5, so issues differ by date.
        content.setPublishedOn("2024-12-0" + id.charAt(3));
        content.setWebUrl("content.issue-host.example");
        content.setContentState(state);
        return content;
    }

    /**
     * The grid's tile of the given issue, if laid out.
     */
    static View tile(GridView grid, String id) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((Content) grid.getAdapter().getItem(i)).getId().equals(id)) {
                // Subtracting the first visible position from the adapter position gives the child
                // index. getChildAt gives null for a tile that is not laid out, and the loop gives
                // null for an id that is not in the adapter.
                return grid.getChildAt(i - grid.getFirstVisiblePosition());
            }
        }
        return null;
    }

    static int drawable(View imageView) {
        // Robolectric's shadow tells which drawable resource the image was created from.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /**
     * Runs the download service for each start the screens asked for, as the system would: the
     * service gets a parcelled copy of the Intent, and so its own copy of the Content.
     */
    private void runService() {
        Intent intent;
        // Drains, in order, every start recorded since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            // The position goes back to the start before reading, or createFromParcel would read
            // past what was written.
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            if (service == null) {
                // create runs onCreate once, which registers the service's receivers.
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            // Each start, the first one included, reaches onStartCommand with its own copy of the
            // Intent.
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /**
     * Starts a download as a tile does.
     */
    private void queue(Content content) {
        // The Content travels in the "content" extra, as a tile sends it, and runService delivers
        // it at once.
        app.startService(new Intent(app, DownloadService.class).putExtra("content", content));
        runService();
    }
}
