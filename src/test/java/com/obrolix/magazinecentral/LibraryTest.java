/*
 * Drives the library and library-search screens under Robolectric, with the content table as the
 * only input. Each test inserts issues with DBHelper, then launch builds MainActivity and
 * openLibrary taps Library and builds LibraryActivity from the intent that tap recorded, so launch
 * must run first. The checks read the grid adapter's count and each tile's status icon, progress
 * bar and delete icon. Deleting an issue goes through an alert dialog. The search test builds
 * LibrarySearchActivity from the library's next started intent in the same way and checks its
 * drop-down of suggested product names and its result grid.
 */
package com.obrolix.magazinecentral;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.obrolix.magazinecentral.activities.LibraryActivity;
import com.obrolix.magazinecentral.activities.LibrarySearchActivity;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants.ContentState;
import com.obrolix.magazinecentral.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.obrolix.magazinecentral.DownloadTest.drawable;
import static com.obrolix.magazinecentral.DownloadTest.issue;
import static com.obrolix.magazinecentral.DownloadTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library (downloaded and downloading issues, archiving, the empty library) and its search by
 * product name.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Set by launch and read by openLibrary; it is null until launch runs.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any inserts, so every test starts from the same app
        // setup.
        TestSupport.setUpApp();
    }

    /**
     * The home screen, started after the given issues were stored as the download service stores
     * them.
     */
    private void launch(Content... issues) {
        // Called with no issues, as the empty-library test does, the loop is skipped and the home
        // screen starts over an empty table.
        for (Content content : issues) {
            new DBHelper(RuntimeEnvironment.getApplication()).insertContent(content);
        }
        // Rows are inserted before the activity is built, so the screens read them when they are
        // created.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private LibraryActivity openLibrary() {
        // Under Robolectric the tap only records an intent, and getNextStartedActivity takes it
        // off the queue to build the library screen.
        TestSupport.tap(home, "Library");
        return Robolectric.buildActivity(LibraryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void libraryListsDownloadedAndDownloadingIssuesAndArchivesAfterConfirmation() throws Exception {
        launch(issue("3025", "Harbor Weekly", ContentState.ContentStateDownloaded),
                issue("4004", "Garden Monthly", ContentState.ContentStateDownloading));
        // The issue folder is created before the file inside it, so createNewFile can succeed;
        // asserting true ensures each file is new.
        File folder = new File(GlobalContent.issueFolderPath + "3025");
        File[] files = {new File(folder, "issue.xml"), new File(home.getFilesDir(), "Catalog/3025_200.jpeg"),
                new File(home.getFilesDir(), "Catalog/3025_370.jpeg")};
        folder.mkdir();
        for (File file : files) {
            assertTrue(file.createNewFile());
        }
        LibraryActivity library = openLibrary();
        GridView grid = library.findViewById(R.id.library_issues_grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(R.drawable.icon_preview, drawable(tile(grid, "3025").findViewById(R.id.download_status_icon)));
        assertEquals(R.drawable.icon_downloading, drawable(tile(grid, "4004").findViewById(R.id.download_status_icon)));
        // The downloading tile shows progress and no delete icon, so only 3025 can be deleted.
        assertEquals(View.VISIBLE, tile(grid, "4004").findViewById(R.id.download_progress_bar).getVisibility());
        assertEquals(View.GONE, tile(grid, "4004").findViewById(R.id.delete_magazine_icon).getVisibility());

        tile(grid, "3025").findViewById(R.id.delete_magazine_icon).performClick();
        // Lets the click post its dialog before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        // The negative button leaves the issue file and both tiles in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(files[0].exists());
        assertEquals(2, grid.getAdapter().getCount());

        tile(grid, "3025").findViewById(R.id.delete_magazine_icon).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the deletion posted by the positive button finish before the checks.
        ShadowLooper.idleMainLooper();
        // The row, the folder and both catalog images are gone, and the grid falls from 2 to 1
        // with 4004 at position 0.
        assertFalse(new DBHelper(library).checkIssueExistsInContentTable("3025"));
        assertFalse(folder.exists());
        assertFalse(files[1].exists());
        assertFalse(files[2].exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("4004", ((Content) grid.getAdapter().getItem(0)).getId());
        assertEquals("Issue deleted successfully..!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyLibrarySaysSo() {
        launch();
        LibraryActivity library = openLibrary();
        // With no issues, the message replaces the grid.
        assertEquals(View.VISIBLE, library.findViewById(R.id.no_issues_found_message_in_library).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.library_issues_grid_view).getVisibility());
    }

    @Test
    public void librarySearchPredictsAProductAndShowsOnlyItsIssues() {
        // Both issues are downloaded, so a search result shows the preview icon.
        launch(issue("3025", "Harbor Weekly", ContentState.ContentStateDownloaded),
                issue("4004", "Garden Monthly", ContentState.ContentStateDownloaded));
        LibraryActivity library = openLibrary();
        TestSupport.tap(library, "Search");
        LibrarySearchActivity search = Robolectric.buildActivity(LibrarySearchActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
        AutoCompleteTextView field = search.findViewById(R.id.library_search_auto_complete_text_view);
        GridView grid = search.findViewById(R.id.library_search_issues_grid_view);
        View noIssues = search.findViewById(R.id.no_issues_found_message);

        field.requestFocus();
        // The lower-case prefix "gard" is expected to match only "Garden Monthly" and not "Harbor
        // Weekly"; the wait polls until the filter has filled the adapter.
        field.setText("gard");
        TestSupport.waitUntil(() -> field.getAdapter().getCount() > 0);
        field.showDropDown();
        // Idling lets the shown drop-down lay out before getLatestListPopupWindow is read.
        ShadowLooper.idleMainLooper();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(1, popup.getListView().getAdapter().getCount());
        assertEquals("Garden Monthly", popup.getListView().getAdapter().getItem(0));
        // Picking the only suggestion fills the grid with that product's single issue.
        popup.getListView().performItemClick(popup.getListView().getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(R.drawable.icon_preview, drawable(tile(grid, "4004").findViewById(R.id.download_status_icon)));
        assertEquals(View.GONE, noIssues.getVisibility());

        // "sailing" matches no product, and the search action runs without a suggestion pick, so
        // the grid hides and the message shows.
        field.setText("sailing");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, noIssues.getVisibility());
    }
}
