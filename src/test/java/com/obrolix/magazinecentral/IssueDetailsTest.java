/*
 * Tests the issue details screen. Each test opens it by starting the app from the splash and
 * tapping a home tile's cover, so the screen gets the intent the home screen builds. The first
 * test checks the fields, the recent-issues gallery, the download button turning to read, and the
 * back button. The second cancels an offline download in the download manager and checks that a
 * later download from the gallery leaves that tile's icon alone. The third walks the storage
 * permission flow through rationale, final denial and grant, using answer to deliver each result.
 */
package com.obrolix.magazinecentral;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrolix.magazinecentral.activities.DownloadManagerActivity;
import com.obrolix.magazinecentral.activities.IssueDetailsActivity;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.adapters.CategoryIssuesGridViewAdapter;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.services.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An issue's details page, opened from a home screen tile.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void detailsShowTheIssueAndRecentIssuesThenDownloadTurnsTheButtonToReadAndBackLeaves() {
        // Tile 1 is issue 3024, the December 2024 issue.
        final IssueDetailsActivity details = openDetailsOfHomeTile(1);
        assertEquals("December 2024", text(details, R.id.idp_issue_name));
        final LinearLayout recent = details.findViewById(R.id.idp_recent_issues_gallery);
        final ImageView cover = details.findViewById(R.id.idp_cover_page);
        // Waits for the gallery and for the cover to move off the cover_page placeholder, so the
        // text fields are read after loading.
        TestSupport.waitUntil(() -> recent.getChildCount() > 0
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.cover_page);
        assertEquals("Harbor Weekly", text(details, R.id.header_title));
        assertEquals("CATEGORY: News", text(details, R.id.idp_issue_category));
        assertEquals("Size : 2.50 MB", text(details, R.id.idp_issue_size));
        assertTrue(text(details, R.id.idp_issue_description).startsWith("Harbour news"));
        // Twenty-four recent issues, led by 3025; each gallery child is tagged with its issue id.
        assertEquals(24, recent.getChildCount());
        assertEquals("3025", recent.getChildAt(0).getTag());

        Button button = details.findViewById(R.id.idp_download_button);
        assertEquals(details.getString(R.string.download), button.getText().toString());
        // One tap switches the label to read and shows the progress bar, and the Content passed to
        // the service already carries the downloading state.
        button.performClick();
        assertEquals(details.getString(R.string.read_magazine), button.getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.idp_download_progress_bar).getVisibility());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Content content = (Content) download.getSerializableExtra("content");
        assertEquals("3024", content.getId());
        assertEquals(Constants.ContentState.ContentStateDownloading, content.getContentState());

        TestSupport.tap(details, details.getString(R.string.back));
        // Back finishes the details page instead of starting another screen.
        assertTrue(details.isFinishing());
    }

    @Test
    public void aGalleryTileWhoseDownloadWasCancelledIsLeftAloneByTheNextDownload() {
        IssueDetailsActivity details = openDetailsOfHomeTile(1);
        final LinearLayout recent = details.findViewById(R.id.idp_recent_issues_gallery);
        // Two gallery children are needed: child 0 is downloaded later, and child 1 is cancelled.
        TestSupport.waitUntil(() -> recent.getChildCount() > 1);
        ImageView next = recent.getChildAt(0).findViewById(R.id.download_status_icon);
        ImageView cancelled = recent.getChildAt(1).findViewById(R.id.download_status_icon);

        // Offline, the download waits, and is cancelled in the download manager.
        NetworkInfo network = TestSupport.setNetwork(null);
        // Robolectric records service starts without running them, so the service is built by hand
        // and fed the queued intent.
        cancelled.performClick();
        // The same service instance is reused below, so what it holds carries over from the cancel
        // to the next download.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // The manager's tile is found by the gallery child's tag, which is the issue id.
        DownloadTest.tile(manager.findViewById(R.id.downloading_issues_grid_view), recent.getChildAt(1).getTag().toString())
                .findViewById(R.id.cancel_download_icon).performClick();
        // Idling lets the confirm dialog show; its positive button confirms, and idling again lets
        // the cancel reach the gallery icon.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the cancel, the tile shows the download icon again.
        assertEquals(R.drawable.icon_download, DownloadTest.drawable(cancelled));

        TestSupport.setNetwork(network);
        // With the network back, tile 0 downloads through the same service. Its preview icon marks
        // the finished download, and tile 1 must still show download.
        next.performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
        TestSupport.waitUntil(() -> DownloadTest.drawable(next) == R.drawable.icon_preview);
        assertEquals(R.drawable.icon_download, DownloadTest.drawable(cancelled));
    }

    @Test
    public void storagePermissionIsAskedForExplainedAndAskedAgain() {
        // Both storage permissions are denied before opening, so the download tap must ask for
        // them.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        IssueDetailsActivity details = openDetailsOfHomeTile(1);
        Button button = details.findViewById(R.id.idp_download_button);
        button.performClick();
        // The request uses code 1, and the tapped issue stays in
        // GlobalContent.currentDownloadingIssue until an answer comes.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals("3024", GlobalContent.currentDownloadingIssue.getId());

        // Denied while the system still lets the app explain: the rationale, whose OK asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With rationale allowed, a denial makes the screen show its explanation dialog.
        answer(details, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.need_storage_permission_title), shadowOf(rationale).getTitle().toString());
        // OK on the rationale issues a new request object with the same code.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest askedAgain = shadowOf(details).getLastRequestedPermission();
        assertNotSame(asked, askedAgain);
        assertEquals(1, askedAgain.requestCode);

        // Denied for good: only a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answer(details, PackageManager.PERMISSION_DENIED);
        assertEquals(details.getString(R.string.storage_permission_not_given), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the rationale, so the final denial showed no new dialog.
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());

        // A later tap asks once more; granted, the parked issue downloads.
        button.performClick();
        // The shadow's grant and the delivered result both say granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(details, PackageManager.PERMISSION_GRANTED);
        // The issue kept since the first tap, 3024, reaches the service, and the button turns to
        // read as in a direct download.
        assertEquals("3024", ((Content) shadowOf(app).getNextStartedService().getSerializableExtra("content")).getId());
        assertEquals(details.getString(R.string.read_magazine), button.getText().toString());
    }

    /** The system's answer to the pending permission request, as it delivers it. */
    private static void answer(Activity activity, int result) {
        // The result lists the STORAGE_PERMISSIONS names, with one result per name, two here,
        // under the extras the permission request reads.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", Constants.STORAGE_PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // Answers the intent of the pending started-for-result request, so each call takes that
        // request off the queue.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
    }

    /** Starts the app as a user does and taps the cover of the home screen's tile at position. */
    private static IssueDetailsActivity openDetailsOfHomeTile(final int position) {
        // Uses the splash's intent, so home starts as it does after launch.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, HomeScreenTest.intentFromSplash()).setup().get();
        final GridView issues = home.findViewById(R.id.home_issues_grid_view);
        // The wait needs more children than position, so getChildAt(position) is laid out.
        TestSupport.waitUntil(() -> issues.getAdapter() instanceof CategoryIssuesGridViewAdapter && issues.getChildCount() > position);
        ((CategoryIssuesGridViewAdapter.MagazineIssueViewViewHolder) issues.getChildAt(position).getTag()).cover_page.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Drops the service start that home's resume queued, so the tests' getNextStartedService
        // calls see only starts made from the details page.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
    }

    private static String text(IssueDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }
}
