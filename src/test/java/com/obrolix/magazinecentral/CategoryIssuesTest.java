/*
 * Robolectric tests of the category screen, opened the way the home screen opens it, with the
 * category's name as the "categoryName" extra. They check how the issues grid pages as it is
 * scrolled (20 issues a page, 25 on a large screen), the message for an empty category, that going
 * offline or a failed request shows one alert, and that an alert left on a recreated screen blocks
 * no later one. Loading ends after setup, so tests wait through TestSupport.waitUntil on the
 * grid's count and on MCProgressDialog's shared flag. The scroll helper runs the main looper after
 * each move so the screen reacts before the next move.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obrolix.magazinecentral.activities.CategoryIssuesActivity;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A category's issues, as the home screen opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryIssuesTest {

    @Before
    public void setUp() {
        // Each test starts from the app state that TestSupport.setUpApp prepares.
        TestSupport.setUpApp();
    }

    @Test
    public void categoryLoadsPagesOf20OnScrollUntilTheLastAndStartsOverForTheNext() {
        Activity screen = open("News");
        // The header shows the name passed in the Intent.
        assertEquals("News", ((TextView) screen.findViewById(R.id.header_title)).getText().toString());
        final GridView grid = screen.findViewById(R.id.category_issues_grid_view);
        // Waiting for the progress dialog to close as well means the first page's load has ended
        // before the count is checked.
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() > 0 && !MCProgressDialog.isProgressDialogShown);
        // News has 21 issues here, so the first page holds 20, every one a Harbor Weekly issue of
        // that category.
        assertEquals(20, grid.getAdapter().getCount());
        for (int i = 0; i < 20; i++) {
            Content issue = (Content) grid.getAdapter().getItem(i);
            assertEquals("Harbor Weekly", issue.getProductName());
            assertEquals("News", issue.getCategory());
        }

        // Selecting the last loaded row, index 19, asks for page 2, which holds the one remaining
        // issue, 3001.
        grid.setSelection(19);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 21 && !MCProgressDialog.isProgressDialogShown);
        assertEquals("3001", ((Content) grid.getAdapter().getItem(20)).getId());
        // With all 21 loaded, reaching the new last row, index 20, must ask for nothing: no
        // progress dialog, and the count stays 21.
        grid.setSelection(20);
        ShadowLooper.idleMainLooper();
        assertFalse(MCProgressDialog.isProgressDialogShown);
        assertEquals(21, grid.getAdapter().getCount());

        // A new screen for another category begins again at its first page: Sports shows its 2
        // issues, with nothing carried over from News.
        final GridView sports = open("Sports").findViewById(R.id.category_issues_grid_view);
        TestSupport.waitUntil(() -> sports.getAdapter().getCount() > 0 && !MCProgressDialog.isProgressDialogShown);
        assertEquals(2, sports.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreenAsksForPagesOf25() {
        // On the qualifier's larger screen a page is 25, so all 21 News issues arrive in the first
        // load, with no scrolling.
        final GridView grid = open("News").findViewById(R.id.category_issues_grid_view);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() > 0);
        assertEquals(21, grid.getAdapter().getCount());
    }

    @Test
    public void emptyCategorySaysSoAndNoNetworkShowsItsAlert() {
        final Activity travel = open("Travel");
        // Travel has no issues: the screen shows its message instead of the grid and leaves no
        // progress dialog open.
        TestSupport.waitUntil(() -> travel.findViewById(R.id.no_issues_found_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, travel.findViewById(R.id.category_issues_grid_view).getVisibility());
        assertFalse(MCProgressDialog.isProgressDialogShown);

        Context app = RuntimeEnvironment.getApplication();
        // With no active network, opening News shows the no-internet alert as soon as setup ends,
        // with no wait.
        TestSupport.setNetwork(null);
        open("News");
        assertEquals(app.getString(R.string.error_no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void offlineScrollingShowsOneAlertAndPagingGoesOnOnceOnline() {
        final GridView grid = open("News").findViewById(R.id.category_issues_grid_view);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 20 && !MCProgressDialog.isProgressDialogShown);
        // The returned NetworkInfo is kept so the network can be brought back later.
        NetworkInfo network = TestSupport.setNetwork(null);
        // Three trips to the last row, with returns to the top between them, each try to load page
        // 2 while offline; only one dialog may be showing afterwards.
        scroll(grid, 19, 0, 19, 0, 19);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // The alert is dismissed through MCAlertDialog's shared field before going online again.
        MCAlertDialog.alertDialog.dismiss();
        TestSupport.setNetwork(network);
        // A fresh trip from the top to the last row now loads page 2, making 21.
        scroll(grid, 0, 19);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 21);
    }

    @Test
    public void aPageWhoseRequestFailedIsAskedForAgainOnTheNextScroll() {
        final GridView grid = open("News").findViewById(R.id.category_issues_grid_view);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 20 && !MCProgressDialog.isProgressDialogShown);
        // A proxy that refuses every connection: the request for page 2 fails.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        // The finally clears both properties even when the wait fails: system properties last for
        // the whole JVM and would send other tests' HTTPS requests to the refusing proxy.
        try {
            scroll(grid, 19);
            // The alert flag going up is the sign that the failed request was handled.
            TestSupport.waitUntil(() -> MCAlertDialog.isAlertDialogShown);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }

        MCAlertDialog.alertDialog.dismiss();
        // The failed page was not counted as loaded: scrolling to the end again asks for it and
        // brings the 21st issue.
        scroll(grid, 0, 19);
        TestSupport.waitUntil(() -> grid.getAdapter().getCount() == 21);
    }

    @Test
    public void anAlertLeftOnAScreenGoneWithARotationBlocksNoLaterAlert() {
        // Offline, the issue details screen shows its alert as soon as it is set up.
        TestSupport.setNetwork(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueDetailsActivity.class)
                .putExtra("selectedIssueContent", DownloadTest.issue("3025", "Harbor Weekly", null));
        ActivityController<IssueDetailsActivity> details = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Recreating the activity, as a rotation does, gives a new screen with its own showing
        // alert; the first alert belonged to the destroyed screen.
        details.recreate();
        AlertDialog recreated = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, recreated);
        assertTrue(recreated.isShowing());

        // After the new alert is answered, opening News while still offline must show yet another
        // alert, so the one left on the gone screen does not count as shown.
        recreated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        open("News");
        assertNotSame(recreated, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private static void scroll(GridView grid, int... positions) {
        // After each position the main looper runs, so the grid's scroll and any load it starts
        // are handled before the next move; for example, scroll(grid, 0, 19) goes back to the top
        // and then to the last row of a 20-issue page.
        for (int position : positions) {
            grid.setSelection(position);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The category's screen, as the home screen opens it. */
    static Activity open(String category) {
        // setup takes the activity through create, start and resume, as a launch would, and get
        // returns it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryIssuesActivity.class).putExtra("categoryName", category);
        return Robolectric.buildActivity(CategoryIssuesActivity.class, intent).setup().get();
    }
}
