/*
 * Exercises the main screen, reached with the intent the splash screen starts it with. The first
 * test builds MainActivity from that intent and waits for the catalog to load. It checks counts
 * and grids, then taps through to a category, details, a download, search and library. A second
 * MainActivity built from the same intent must then show the kept data at once, with no progress
 * dialog and no new service start. The second test checks the two alerts: no network, and a
 * network whose HTTPS requests go through an unreachable proxy. IssueDetailsTest also uses
 * intentFromSplash.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.obrolix.correocanadiense.HomeActivity;
import com.obrolix.magazinecentral.activities.CategoryIssuesActivity;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.LibraryActivity;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.activities.SearchActivity;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.adapters.ImageAdapter;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.controller.AppController;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.magazinecentral.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, started as the splash starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeShowsTheCatalogAndLeadsToEveryScreenThenRedrawsFromKeptData() {
        Intent toHome = intentFromSplash();
        // Only create() runs here, so the issues grid's first adapter, an ImageAdapter, can be
        // checked before the later lifecycle steps replace it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, toHome).create();
        MainActivity home = controller.get();
        assertTrue(((GridView) home.findViewById(R.id.home_issues_grid_view)).getAdapter() instanceof ImageAdapter);
        controller.start().postCreate(null).resume().visible();
        // Resuming starts the download service. Taking that start off the queue here leaves later
        // getNextStartedService calls to see only newer starts.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final GridView categories = home.findViewById(R.id.categories_grid_view);
        final GridView issues = home.findViewById(R.id.home_issues_grid_view);
        final TextView count = home.findViewById(R.id.magazines_count);
        // The wait covers both grids, the count label and laid-out issue tiles, because the taps
        // below use getChildAt.
        TestSupport.waitUntil(() -> issues.getAdapter() instanceof CategoryIssuesGridViewAdapter
                && categories.getAdapter() != null && count.getText().length() > 0 && issues.getChildCount() > 0);
        // The static progress flag must be down once loading has finished.
        assertFalse(MCProgressDialog.isProgressDialogShown);
        assertShowsCatalog(home);

        // Position 1 is the first category after All; it opens CategoryIssuesActivity with News as
        // categoryName.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        Intent category = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryIssuesActivity.class.getName(), category.getComponent().getClassName());
        assertEquals("News", category.getStringExtra("categoryName"));

        // The first tile is issue 3025. Its cover starts the details page with the Content as a
        // serializable extra, and its status icon starts a service with the same Content under
        // "content".
        CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder tile = (CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) issues.getChildAt(0).getTag();
        tile.cover_page.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(IssueDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3025", ((Content) details.getSerializableExtra("selectedIssueContent")).getId());
        tile.download_status_icon.performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("3025", ((Content) download.getSerializableExtra("content")).getId());

        // Search and library are reached through the views labelled with these strings.
        TestSupport.tap(home, home.getString(R.string.search));
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        TestSupport.tap(home, home.getString(R.string.library));
        assertEquals(LibraryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Back home in the same launch: the kept answers at once, no request, no second service.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, toHome).setup().get();
        // No progress and no service start: the second screen draws from the data kept by the
        // first. The null also shows the first part used up every start it made.
        assertFalse(MCProgressDialog.isProgressDialogShown);
        assertNull(shadowOf(app).getNextStartedService());
        assertShowsCatalog(again);
    }

    @Test
    public void homeShowsAnAlertWhenTheCatalogCannotBeHad() {
        Intent toHome = intentFromSplash();
        // setNetwork returns the network that was in place, kept here so it can be restored below.
        NetworkInfo network = TestSupport.setNetwork(null);
        Robolectric.buildActivity(MainActivity.class, toHome).setup();
        // With no network, setup itself shows the no-internet alert.
        assertEquals(app.getString(R.string.error_no_internet_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissed through the static handle, so the next alert checked is the failure one.
        MCAlertDialog.alertDialog.dismiss();

        // A network, but the service can't be reached: every request fails.
        TestSupport.setNetwork(network);
        // An HTTPS proxy on the loopback address at port 9 makes connections fail while a network
        // is still reported.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            Robolectric.buildActivity(MainActivity.class, toHome).setup();
            // Both flags are static; the wait ends when loading has stopped and an alert is up.
            TestSupport.waitUntil(() -> !MCProgressDialog.isProgressDialogShown && MCAlertDialog.isAlertDialogShown);
            // The other two requests may still be failing: dropped, they answer into no later test.
            AppController.getInstance(app).cancelPendingRequests(MainActivity.TAG);
        } finally {
            // Cleared in finally, so a failed wait does not leave the proxy set for later tests in
            // the same JVM.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A failed request shows the generic error title and failure message, not the no-internet
        // ones.
        assertEquals(app.getString(R.string.error_title), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.error_failure), shadowOf(alert).getMessage().toString());
    }

    /** Runs the splash through its 2 seconds and returns the intent it starts home with. */
    static Intent intentFromSplash() {
        // setup runs the splash through resume, and idling the main looper for 2 seconds lets its
        // delayed start of home run.
        Activity splash = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * The expected catalog: 32 magazines, four categories from All to Sports, and ten issues led
     * by 3025. It is checked on the first load and on the redraw from kept data.
     */
    private static void assertShowsCatalog(MainActivity home) {
        assertEquals("32 magazines", ((TextView) home.findViewById(R.id.magazines_count)).getText().toString());
        GridView categories = home.findViewById(R.id.categories_grid_view);
        assertEquals(4, categories.getAdapter().getCount());
        assertEquals("All", categories.getAdapter().getItem(0));
        assertEquals("Sports", categories.getAdapter().getItem(3));
        GridView issues = home.findViewById(R.id.home_issues_grid_view);
        assertEquals(10, issues.getAdapter().getCount());
        assertEquals("3025", ((Content) issues.getAdapter().getItem(0)).getId());
    }
}
