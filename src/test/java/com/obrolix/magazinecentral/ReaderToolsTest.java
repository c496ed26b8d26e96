/*
 * Robolectric tests of the reader's tool bar and the clip menu, run on an issue that the download
 * service has fully saved. The setUp method resets static reader state, downloads and opens the
 * issue through ReaderTest's helpers, and keeps the opened activity and its pager in fields for
 * each test. The tests press tool buttons by their label and then check the toasts, dialogs,
 * started intents, media players and database rows that follow. Results from child activities are
 * not delivered automatically, so they are passed back to the reader with receiveResult. The
 * private helpers at the end find views by their type within the reader's view tree.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.capricorn.ArcMenu;
import com.obrolix.magazinecentral.activities.viewissue.MultimediaListActivity;
import com.obrolix.magazinecentral.activities.viewissue.PostMessageActivity;
import com.obrolix.magazinecentral.activities.viewissue.VideoPlayerActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.viewissue.AudioInteractivityView;
import com.obrolix.magazinecentral.customviews.viewissue.ClipShare;
import com.obrolix.magazinecentral.customviews.viewissue.CustomViewPager;
import com.obrolix.magazinecentral.customviews.viewissue.InteractivityView;
import com.obrolix.magazinecentral.customviews.viewissue.PageView;
import com.obrolix.magazinecentral.database.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

import static com.obrolix.magazinecentral.ReaderTest.clickButton;
import static com.obrolix.magazinecentral.ReaderTest.currentPage;
import static com.obrolix.magazinecentral.ReaderTest.downloadIssue;
import static com.obrolix.magazinecentral.ReaderTest.idle;
import static com.obrolix.magazinecentral.ReaderTest.openReader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's tools (issue 11) and ClipShare's menu (issue 12) on the downloaded stub issue 3025:
 * bookmarks, the multimedia list, the videos, clip and share.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * Set anew in setUp for each test; show() moves this pager and the assertions read its current
     * item.
     */
    private ViewIssueActivity reader;
    private CustomViewPager pager;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        // These fields are static and so would carry over from an earlier test in the same JVM;
        // resetting them makes the reader open at position 0 with email as the social type.
        ViewIssueActivity.selectedPageIndex = 0;
        ViewIssueActivity.socialType = Constants.SocialType.email;
        PageView.handleEvent = true;
        // downloadIssue returns only after the download has ended, and openReader idles the main
        // looper, so every test starts on a fully drawn first page.
        reader = openReader(downloadIssue()).get();
        pager = reader.findViewById(R.id.viewPager);
    }

    /** A bookmark is added once per page, listed newest first, jumped to and deleted. */
    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() {
        // With no bookmark saved, the bookmarks button gives a toast instead of a list.
        clickButton(reader, R.string.reader_bookmarks);
        assertEquals(reader.getString(R.string.reader_no_bookmarks), ShadowToast.getTextOfLatestToast());

        // Position 2 is the third page, which the list below names "Page 3".
        show(2);
        clickButton(reader, R.string.reader_bookmark);
        assertEquals(reader.getString(R.string.reader_bookmark_added), ShadowToast.getTextOfLatestToast());
        // A second bookmark on the same page is refused with the "exists" toast, so each page
        // appears in the list at most once.
        clickButton(reader, R.string.reader_bookmark);
        assertEquals(reader.getString(R.string.reader_bookmark_exists), ShadowToast.getTextOfLatestToast());
        show(5);
        clickButton(reader, R.string.reader_bookmark);

        // There are two rows, newest first: position 5 becomes "Page 6" at the top and position 2
        // becomes "Page 3" below it.
        ListView list = bookmarkList();
        assertEquals(2, list.getChildCount());
        assertEquals("Page 6", ((TextView) list.getChildAt(0).findViewById(R.id.bookmarkName)).getText().toString());
        assertEquals("Page 3", ((TextView) list.getChildAt(1).findViewById(R.id.bookmarkName)).getText().toString());
        // Row 1 is "Page 3", so the pick moves the pager back to position 2.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(2, pager.getCurrentItem());

        // The list is read again from a newly opened dialog, and the top row ("Page 6") is then
        // deleted.
        list = bookmarkList();
        list.getChildAt(0).findViewById(R.id.deleteBookmark).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        // The deletion also removes the database row, so one bookmark remains for issue "3025".
        assertEquals(1, new DBHelper(reader).getAllBookmarks("3025").size());
    }

    /**
     * The list holds the issue's audio and video pages; its play hands an outside video back to
     * the reader, and its pick (result 500) jumps to the page.
     */
    @Test
    public void multimediaListShowsMediaPagesAndAPickJumps() {
        clickButton(reader, R.string.reader_multimedia);
        // The multimedia button starts MultimediaListActivity for a result; its pages are read
        // from the static _multimediaPages field, not from the intent.
        ShadowActivity.IntentForResult opened = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(MultimediaListActivity.class.getName(), opened.intent.getComponent().getClassName());
        ArrayList<String> names = new ArrayList<>();
        for (Page page : MultimediaListActivity._multimediaPages) {
            names.add(page.imageName);
        }
        // Five of the eight pages carry audio or video, listed by image name in page order.
        assertEquals("[2, 3, 5, 6, 7]", names.toString());

        // Robolectric records the start without running it, so the list activity is built from the
        // captured intent.
        Activity list = Robolectric.buildActivity(MultimediaListActivity.class, opened.intent).setup().get();
        idle();
        // Row 2 holds page "5", whose play button is checked on the reader's started activities
        // rather than on the list's.
        View regatta = ((ListView) list.findViewById(R.id.multimediaListView)).getChildAt(2);
        regatta.findViewById(R.id.multimediaPlayButton).performClick();
        idle();
        Intent external = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://www.issue-host.example/video/regatta.mp4", external.getDataString());

        // A click on the row's text sets the list's result; receiveResult then gives that code and
        // intent to the reader, which turns page "5" into position 4.
        regatta.findViewById(R.id.multimediaListItemText).performClick();
        shadowOf(reader).receiveResult(opened.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals(4, pager.getCurrentItem());
    }

    /**
     * A full-screen video plays in VideoPlayerActivity; a streamed one opens outside; one of
     * another source mark plays in place.
     */
    @Test
    public void videosOpenInThePlayerOrOutside() {
        // Position 6 is page "7", whose video file lies in the issue folder and plays full screen.
        show(6);
        playButton(currentPage(reader)).performClick();
        idle();
        Intent player = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        String modal = GlobalContent.issueFolderPath + "3025/modal.mp4";
        assertEquals(modal, player.getStringExtra("videoUrl"));
        // Building the player from the captured intent shows that it loads exactly that path and
        // starts playing.
        VideoPlayerActivity playerActivity = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        VideoView video = playerActivity.findViewById(R.id.videoView);
        assertEquals(modal, shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // Position 5 is page "6", whose streamed video is opened outside the app through its
        // address.
        show(5);
        playButton(currentPage(reader)).performClick();
        idle();
        assertEquals(Uri.parse("https://www.issue-host.example/stream/interview"), shadowOf(reader).getNextStartedActivity().getData());

        // A view built by hand with the same file but source mark "L" plays it in its own
        // VideoView when its first child is clicked.
        Interactivity other = new Interactivity();
        other.type = 3;
        InteractivityItem item = new InteractivityItem();
        item.source = modal;
        item.vSource = "L";
        item.text = "";
        other.items.add(item);
        InteractivityView inPlace = new InteractivityView(reader, other, new Content(), "7");
        inPlace.getChildAt(0).performClick();
        assertTrue(inPlace.videoView.isPlaying());
    }

    /**
     * A tap on the audio button that the player cannot take (the file still arriving) leaves the
     * next tap to play; each audio view shows its own state and plays its own file.
     */
    @Test
    public void audioPlaysAfterAFailedTapAndShowsOnItsOwnButton() {
        // Position 2 is page "3", whose audio view is kept in the aiv field.
        show(2);
        View button = currentPage(reader).aiv.getChildAt(0);
        // No media info has been registered for the file yet, so the shadow player cannot take it
        // and the button stays on play.
        button.performClick();
        assertEquals(R.drawable.play_audio, DownloadTest.drawable(button));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GlobalContent.issueFolderPath + "3025/audio.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A second view of the same audio is made before the playing click; it keeps its play icon
        // while the first view shows pause, which proves the state is kept per view.
        AudioInteractivityView later = new AudioInteractivityView(reader, currentPage(reader).page.getActivities().get(0), new Content(), "3");
        // Once info for a 1000 ms file with no preparation delay is registered, the same button
        // plays.
        button.performClick();
        assertTrue(ViewIssueActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause_audio, DownloadTest.drawable(button));
        assertEquals(R.drawable.play_audio, DownloadTest.drawable(later.getChildAt(0)));

        // A view of another file plays that file.
        Interactivity otherAudio = new Interactivity();
        InteractivityItem item = new InteractivityItem();
        item.source = GlobalContent.issueFolderPath + "3025/other.mp3";
        item.text = "";
        otherAudio.items.add(item);
        // Registering the second file lets the shared static mediaPlayer switch its data source to
        // it when the new view is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        new AudioInteractivityView(reader, otherAudio, new Content(), "5").getChildAt(0).performClick();
        assertEquals(DataSource.toDataSource(item.source), shadowOf(ViewIssueActivity.mediaPlayer).getDataSource());
        assertTrue(ViewIssueActivity.mediaPlayer.isPlaying());
    }

    /**
     * The clip tool's menu, tapped where it is drawn: its first item mails the clip of the page
     * shown as an attachment; a tap outside the clip closes it.
     */
    @Test
    public void clipGoesByMailWithItsImage() {
        // Child 0 is touched before child 1, each at its drawn position, and a chooser that wraps
        // the mail follows.
        ClipShare clipShare = openClipShare();
        ArcMenu menu = arcMenu(clipShare);
        touch(menu.getChildAt(0));
        touch(menu.getChildAt(1));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("January 2025", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The clip is written as clip.jpeg in the issue folder and attached through a file
        // provider content URI with a read grant, so the receiving app can read it.
        File clip = new File(GlobalContent.issueFolderPath + "3025/clip.jpeg");
        assertEquals(Uri.parse("content://com.obrolix.magazinecentral.fileprovider/issues/3025/clip.jpeg"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(clip.length() > 0);

        // A tap at the clip view's top-left corner, sent through the decor view, removes the
        // ClipShare from its parent.
        ReaderTest.touch(reader.getWindow().getDecorView(), clipShare, 0, 0, SystemClock.uptimeMillis());
        idle();
        assertNull(clipShare.getParent());
    }

    /**
     * A clip for a network opens PostMessageActivity with the clip, the share tool sends the
     * issue's link the same way, and what PostMessageActivity answers is told.
     */
    @Test
    public void clipToANetworkOpensPostMessage() {
        ArcMenu menu = arcMenu(openClipShare());
        // Here the items are clicked directly; child 2 sets the social type to the network that
        // the extras show.
        menu.getChildAt(0).performClick();
        menu.getChildAt(2).performClick();
        ShadowActivity.IntentForResult post = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PostMessageActivity.class.getName(), post.intent.getComponent().getClassName());
        ContentValues values = post.intent.getParcelableExtra("contentValues");
        assertEquals(Constants.SocialType.facebook.ordinal(), (int) values.getAsInteger("socialType"));
        assertEquals(Constants.ShareType.image.ordinal(), (int) values.getAsInteger("shareType"));
        assertEquals(GlobalContent.issueFolderPath + "3025/clip.jpeg", values.getAsString("imagePath"));
        // The link joins the content's web address with publisher id "12" and issue id "3025"; the
        // picture adds the first page's image to it.
        assertEquals("https://content.issue-host.example/Content/12/3025/", values.getAsString("longUrl"));
        assertEquals("https://content.issue-host.example/Content/12/3025/1.jpeg", values.getAsString("picture"));

        // The share tool sends the link share type and uses the cover thumbnail 1_t.jpeg as its
        // image.
        clickButton(reader, R.string.reader_share);
        values = shadowOf(reader).getNextStartedActivityForResult().intent.getParcelableExtra("contentValues");
        assertEquals(Constants.ShareType.link.ordinal(), (int) values.getAsInteger("shareType"));
        assertEquals(GlobalContent.issueFolderPath + "3025/1_t.jpeg", values.getAsString("imagePath"));

        // The same request intent is reused; OK, CANCELED and FIRST_USER map to the done, failed
        // and closed toasts.
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_FIRST_USER};
        int[] messages = {R.string.reader_post_done, R.string.reader_post_failed, R.string.reader_post_closed};
        for (int i = 0; i < results.length; i++) {
            shadowOf(reader).receiveResult(post.intent, results[i], null);
            assertEquals(reader.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- helpers ----

    private void show(int position) {
        // Passing false skips the smooth scroll, so the page changes at once and idle lets the new
        // page views lay out.
        pager.setCurrentItem(position, false);
        idle();
    }

    /**
     * Each call presses the button again and takes the latest dialog, so a list read before a jump
     * or delete is stale.
     */
    private ListView bookmarkList() {
        clickButton(reader, R.string.reader_bookmarks);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((AlertDialog) dialog).getListView();
    }

    /**
     * The first InteractivityView on the page is used, and its child 0 is its play button.
     */
    private static View playButton(PageView page) {
        for (int i = 0; i < page.mainLayout.getChildCount(); i++) {
            if (page.mainLayout.getChildAt(i) instanceof InteractivityView) {
                return ((ViewGroup) page.mainLayout.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no video on page " + page.page.imageName);
    }

    /** Taps the middle of a view, which must lie wholly on the screen. */
    private void touch(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        DisplayMetrics screen = reader.getResources().getDisplayMetrics();
        // Fails if any part of the view lies off the display, so the tap lands where the menu item
        // is really drawn.
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= screen.widthPixels && at[1] + view.getHeight() <= screen.heightPixels);
        ReaderTest.touch(reader.getWindow().getDecorView(), view, 0.5f, 0.5f, SystemClock.uptimeMillis());
        idle();
    }

    /**
     * The clip tool adds ClipShare as the last child of viewIssueLayout, which is where it is read
     * from.
     */
    private ClipShare openClipShare() {
        clickButton(reader, R.string.reader_clip);
        ViewGroup root = reader.findViewById(R.id.viewIssueLayout);
        return (ClipShare) root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * The ArcMenu is searched for among the children of ClipShare's first child.
     */
    private static ArcMenu arcMenu(ClipShare clipShare) {
        ViewGroup layout = (ViewGroup) clipShare.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ArcMenu) {
                return (ArcMenu) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no share menu");
    }
}
