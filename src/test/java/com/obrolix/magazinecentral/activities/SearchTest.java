/*
 * Tests the search screen as the home screen opens it. setUp loads the home screen and waits until
 * its loading is done. It taps Search and builds SearchActivity from the intent that tap started,
 * keeping its controller so that rotate can recreate the screen. The tests cover the delayed
 * predictions of the text field, paging the result grid by scrolling, the year and month spinners
 * and Clear, state kept across rotation, and the alert shown when a request fails. The view,
 * select, waitForCount and rotate helpers read or drive the current activity through that
 * controller.
 */
package com.obrolix.magazinecentral.activities;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.TestSupport;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.customviews.DelayAutoCompleteTextView;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen, opened from the home screen's Search button, against the stub catalog: this
 * branded build searches Harbor Weekly's 25 issues (newest first, 20 a page on a phone).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The controller outlives recreation, so view() always reads the screen that is current after
     * a rotation.
     */
    private ActivityController<SearchActivity> controller;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        // The search screen is reached through the home screen, so its intent carries whatever the
        // home screen puts in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's three answers first: none then lands in a test, and an alert can only
        // be the search's.
        TextView count = main.findViewById(R.id.magazines_count);
        GridView categories = main.findViewById(R.id.categories_grid_view);
        TestSupport.waitUntil(() -> count.getText().length() > 0 && categories.getAdapter() != null && !MCProgressDialog.isProgressDialogShown);
        TestSupport.tap(main, main.getString(R.string.search));
        // This is the intent the Search tap started, used unchanged.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A dropdown opens only in a shown window. Robolectric marks windows shown only when told,
        // and draws those it marks, so only the search screen's own window is marked.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // The screen also gets window focus, as a screen showing on a device has.
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup().windowFocusChanged(true);
        // The property is cleared at once, so windows created later in the test are not marked
        // shown.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        // Runs the work that creating and resuming the screen posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedPredictionPicksIssuesThatSurviveRotationAndPageOnScroll() throws Exception {
        DelayAutoCompleteTextView field = view(R.id.search_auto_complete_text_view);
        field.requestFocus();
        // Three separate appends act as three keystrokes, giving the text "Har".
        field.append("H");
        field.append("a");
        field.append("r");
        // Before the pause nothing is asked, even given time for an answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, field.getAdapter().getCount());
        assertFalse(field.isPopupShowing());
        // After it, the service's prediction for "Har" drops down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitUntil(field::isPopupShowing);
        assertEquals(1, field.getAdapter().getCount());
        assertEquals("Harbor Weekly", field.getAdapter().getItem(0));
        // The loading indicator is hidden again once the predictions have arrived.
        assertEquals(View.GONE, view(R.id.search_pb_loading_indicator).getVisibility());

        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicking the popup's first row is the same as tapping the prediction.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitForCount("25 magazine(s) found.");
        assertEquals("Harbor Weekly", field.getText().toString());
        // The count reports all 25 issues, but the grid holds only the first page.
        assertEquals(20, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());

        // After recreation, each view() call finds the new screen's views.
        rotate();
        assertEquals("Harbor Weekly", this.<TextView>view(R.id.search_auto_complete_text_view).getText().toString());
        assertEquals("25 magazine(s) found.", this.<TextView>view(R.id.search_results_count).getText().toString());
        GridView grid = view(R.id.search_result_issues_grid_view);
        assertEquals(20, grid.getCount());
        // A scroll while offline asks for no page, so paging goes on once the network is back.
        NetworkInfo network = TestSupport.setNetwork(null);
        // Each pass scrolls one grid height further and idles, until a scroll that reaches the end
        // raises the no-network alert.
        TestSupport.waitUntil(() -> {
            grid.scrollListBy(grid.getHeight());
            return MCAlertDialog.isAlertDialogShown;
        });
        // Puts back the network that setNetwork returned.
        TestSupport.setNetwork(network);
        TestSupport.waitUntil(() -> {
            grid.scrollListBy(grid.getHeight());
            // 20 from the first page plus 5 from the second makes 25.
            return grid.getCount() == 25;
        });
        // Index 24 is the last issue, which the second page brought.
        assertEquals("3001", ((Content) grid.getItemAtPosition(24)).getId());
    }

    @Test
    public void yearAndMonthFiltersAndClear() {
        Spinner years = view(R.id.years_spinner);
        Spinner months = view(R.id.months_spinner);
        // Both spinners start on their prompt entries. The publishers spinner is not shown in this
        // build.
        assertEquals("Select Year", years.getSelectedItem());
        assertEquals("Select Month", months.getSelectedItem());
        assertFalse(view(R.id.publishers_spinner).isShown());

        select(years, "2024");
        waitForCount("12 magazine(s) found.");
        assertEquals(12, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());
        // Choosing a year moves the month spinner from its prompt to "All".
        assertEquals("All", months.getSelectedItem());
        select(months, "March");
        waitForCount("1 magazine(s) found.");
        assertEquals("3015", ((Content) this.<GridView>view(R.id.search_result_issues_grid_view).getItemAtPosition(0)).getId());
        select(years, "All");
        waitForCount("25 magazine(s) found.");
        select(years, "2012");
        // The count line still shows for a year with no issues, reading 0.
        waitForCount("0 magazine(s) found.");
        assertEquals(0, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());

        select(years, "2024");
        waitForCount("12 magazine(s) found.");
        select(months, "Select Month");
        // With a year still chosen, the month prompt gives the whole year's 12 again.
        waitForCount("12 magazine(s) found.");
        select(years, "Select Year");
        // Returning to the year prompt sends no request: no progress dialog shows, the count is
        // hidden and the grid is empty.
        assertFalse(MCProgressDialog.isProgressDialogShown);
        assertEquals(View.INVISIBLE, view(R.id.search_results_count).getVisibility());
        assertEquals(0, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());

        select(years, "2023");
        waitForCount("12 magazine(s) found.");
        TestSupport.tap(controller.get(), controller.get().getString(R.string.clear));
        shadowOf(Looper.getMainLooper()).idle();
        // Clear returns both spinners to their prompts and empties the results.
        assertEquals("Select Year", years.getSelectedItem());
        assertEquals("Select Month", months.getSelectedItem());
        assertEquals(View.INVISIBLE, view(R.id.search_results_count).getVisibility());
        assertEquals(0, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());
    }

    @Test
    public void filtersSurviveRotation() {
        select(this.<Spinner>view(R.id.years_spinner), "2024");
        waitForCount("12 magazine(s) found.");
        select(this.<Spinner>view(R.id.months_spinner), "March");
        waitForCount("1 magazine(s) found.");

        rotate();
        assertEquals("1 magazine(s) found.", this.<TextView>view(R.id.search_results_count).getText().toString());
        assertEquals(1, this.<GridView>view(R.id.search_result_issues_grid_view).getCount());
        // The year is still 2024: another month searches within it.
        select(this.<Spinner>view(R.id.months_spinner), "December");
        waitForCount("1 magazine(s) found.");
        assertEquals("3024", ((Content) this.<GridView>view(R.id.search_result_issues_grid_view).getItemAtPosition(0)).getId());
    }

    @Test
    public void failedRequestShowsErrorAlert() throws Exception {
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A TLS context with no trust managers cannot verify the server, so the search's HTTPS
        // request fails.
        SSLContext trustingNone = SSLContext.getInstance("TLS");
        trustingNone.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(trustingNone.getSocketFactory());
        try {
            select(this.<Spinner>view(R.id.years_spinner), "2024");
            TestSupport.waitUntil(() -> MCAlertDialog.isAlertDialogShown);
        } finally {
            // The normal factory is restored even if the wait fails, so later tests in the same
            // JVM can connect.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertEquals(controller.get().getString(R.string.error_failure),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.INVISIBLE, view(R.id.search_results_count).getVisibility());
        assertFalse(MCProgressDialog.isProgressDialogShown);
    }

    /**
     * T is inferred from the call's target type. Calls with no target type name it, as in
     * this.<GridView>.
     */
    private <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    /**
     * Picks an entry with one selection callback after the spinner lays it out, as on a device
     * (Robolectric's setSelection(int) also calls the listener at once).
     */
    private static void select(Spinner spinner, String entry) {
        // The loop does not break: if entries repeat, the last match is selected, and if none
        // matches, the selection stays as it was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(entry)) {
                spinner.setSelection(i, false);
            }
        }
        // Runs the layout and the one selection callback that setSelection posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForCount(String text) {
        TextView count = view(R.id.search_results_count);
        // Both visibility and exact text are checked, since the count line can still be showing an
        // earlier search's text.
        TestSupport.waitUntil(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals(text));
    }

    private void rotate() {
        // "+land" adds the landscape qualifier to the current ones.
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric's recreation leaves the new screen's window unadded, where a device adds it.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        // Runs the work the recreated screen posted while restoring its state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
