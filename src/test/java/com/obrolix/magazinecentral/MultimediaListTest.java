/*
 * Tests MultimediaListActivity, which lists audio and video pages from the static _multimediaPages
 * list for the Content passed as the "content" extra. setUp clears that list and builds a fresh
 * Content before each test, because the static list would otherwise carry pages over from earlier
 * tests. page() builds a Page holding one Interactivity with one item, and start() builds the
 * activity and idles the main looper so rows exist before they are counted. The tests cover row
 * labels, the video player intent, the result of a row pick, and which rows appear while the issue
 * is downloading.
 */
package com.obrolix.magazinecentral;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolix.magazinecentral.activities.viewissue.MultimediaListActivity;
import com.obrolix.magazinecentral.activities.viewissue.VideoPlayerActivity;
import com.obrolix.magazinecentral.beans.Content;
import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.beans.viewissue.Interactivity;
import com.obrolix.magazinecentral.beans.viewissue.InteractivityItem;
import com.obrolix.magazinecentral.beans.viewissue.Page;
import com.obrolix.magazinecentral.constants.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MultimediaListActivity with the media pages the reader hands it in _multimediaPages.
 */
@RunWith(RobolectricTestRunner.class)
public class MultimediaListTest {

    /**
     * The issue sent as the "content" extra; the second test switches it to the downloading state.
     */
    private Content content;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        MultimediaListActivity._multimediaPages.clear();
        content = new Content();
        content.setId("3025");
        content.setName("Issue 25");
        content.setPublisherId("12");
        content.setProductName("Harbor Weekly");
    }

    @Test
    public void listsAudioAndVideoPagesAndAPickReturnsItsIndex() {
        // No file is written at this path, yet the row is expected, because this content is not
        // marked as downloading.
        String video = RuntimeEnvironment.getApplication().getFilesDir() + "/video.mp4";
        MultimediaListActivity._multimediaPages.add(page(1, 3, "Harbor at dawn", video, ""));
        // This title is empty, so the row is expected to read "Audio on Page : 3", one more than
        // index 2.
        MultimediaListActivity._multimediaPages.add(page(2, 4, "", "audio.mp3", ""));
        Activity activity = start();
        ListView list = activity.findViewById(R.id.multimediaListView);
        // getChildCount counts laid-out rows, which relies on the idle in start.
        assertEquals(2, list.getChildCount());
        assertEquals("Harbor at dawn", text(list.getChildAt(0), R.id.multimediaListItemText));
        assertEquals("Video", text(list.getChildAt(0), R.id.playIconButtonText));
        assertEquals("Audio on Page : 3", text(list.getChildAt(1), R.id.multimediaListItemText));
        assertEquals("Audio", text(list.getChildAt(1), R.id.playIconButtonText));

        // The play button on the type 3 row starts VideoPlayerActivity with the item's source as
        // "videoUrl".
        list.getChildAt(0).findViewById(R.id.multimediaPlayButton).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getStringExtra("videoUrl"));

        // Tapping the text of a row finishes the screen with result code 500 and that page's index
        // (2) as "index", and empties the static list.
        list.getChildAt(1).findViewById(R.id.multimediaListItemText).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(500, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("index", -1));
        assertTrue(MultimediaListActivity._multimediaPages.isEmpty());
    }

    /**
     * While the issue downloads, a local file is listed only once it exists (streamed items at
     * once), and with nothing ready one "please wait" row shows; no pages at all say so.
     */
    @Test
    public void whileDownloadingOnlyReadyItemsAndNoPagesSaySo() {
        // Both the state and the entry in GlobalContent's downloading list are set before the
        // activity starts.
        content.setContentState(Constants.ContentState.ContentStateDownloading);
        GlobalContent.getInstance().getDownloadingContents().add(content);
        // A local path that does not exist is expected to stay hidden while downloading.
        MultimediaListActivity._multimediaPages.add(page(1, 3, "Not here yet", "/missing/video.mp4", ""));
        // A streamed https source with a non-empty vSource is listed at once.
        MultimediaListActivity._multimediaPages.add(page(4, 3, "Interview", "https://www.issue-host.example/stream/interview", "S"));
        ListView list = start().findViewById(R.id.multimediaListView);
        assertEquals(1, list.getChildCount());
        assertEquals("Interview", text(list.getChildAt(0), R.id.multimediaListItemText));

        // Removing the streamed page leaves only the missing file, so the single row becomes the
        // wait notice.
        MultimediaListActivity._multimediaPages.remove(1);
        list = start().findViewById(R.id.multimediaListView);
        assertEquals(1, list.getChildCount());
        assertEquals("Please wait until all the multimedia items downloads", text(list.getChildAt(0), R.id.multimediaListItemText));

        // With no pages at all, the list is hidden and the alert text shows.
        MultimediaListActivity._multimediaPages.clear();
        Activity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.multimediaListView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alertText).getVisibility());
    }

    private Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultimediaListActivity.class).putExtra("content", content);
        Activity activity = Robolectric.buildActivity(MultimediaListActivity.class, intent).setup().get();
        // Idling lets the list adapter lay out its rows before a test counts them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The title goes to both the interactivity and its item; the image name is the index plus one,
     * such as "2" for index 1.
     */
    private static Page page(int index, int type, String title, String source, String vSource) {
        InteractivityItem item = new InteractivityItem();
        item.source = source;
        item.vSource = vSource;
        item.text = title;
        Interactivity interactivity = new Interactivity();
        interactivity.type = type;
        interactivity.title = title;
        interactivity.items.add(item);
        Page page = new Page();
        page.imageName = String.valueOf(index + 1);
        page.imageType = "jpeg";
        page.index = index;
        page.getActivities().add(interactivity);
        return page;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
