package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.share.widget.ShareDialog;
import com.github.scribejava.apis.LinkedInApi;
import com.github.scribejava.apis.TumblrApi;
import com.github.scribejava.apis.TwitterApi;
import com.obrolix.magazinecentral.activities.viewissue.PostMessageActivity;
import com.obrolix.magazinecentral.activities.viewissue.SocialWebActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.stubserver.SocialServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PostMessageActivity as the reader opens it for a clip of issue 3025, sharing to each network's
 * stand-in: the sign-in screen (SocialWebActivity, whose browser the test plays) and SocialClass's
 * post for Twitter, Tumblr and LinkedIn, the Facebook app's share screen, and Pinterest's boards
 * and pin. The screen's result is what the reader shows: RESULT_OK is "Shared.", RESULT_CANCELED
 * "Not shared." (see ReaderToolsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PostMessageTest {

    private static final String MESSAGE = "Harbor Weekly - Issue 25";
    private static final String LINK = "https://content.issue-host.example/Content/12/3025/";

    private Application app;
    private byte[] clip;
    /** How many posts the stand-ins held before this test. */
    private int postsBefore;
    /** The sign-in screen's intent, as PostMessageActivity started it for a result. */
    private Intent signInIntent;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
        ViewIssueActivity.socialType = Constants.SocialType.email;
        postsBefore = SocialServers.POSTS.size();
    }

    /** The first share signs in and tweets the clip; the second uses the kept sign-in for a link. */
    @Test
    public void twitterSignsInOnceThenSharesWithTheKeptSignIn() throws Exception {
        PostMessageActivity first = start(Constants.SocialType.twitter, Constants.ShareType.image);
        SocialWebActivity screen = signIn(first);
        browse(screen, UnaryOperator.identity());
        assertTrue(screen.isFinishing());
        assertTrue(prefs(TwitterApi.class).getBoolean("isLogged", false));
        returnTo(first, screen);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        SocialServers.Post tweet = lastPost("twitter");
        assertEquals(MESSAGE, tweet.text);
        assertArrayEquals(clip, tweet.image);

        PostMessageActivity second = start(Constants.SocialType.twitter, Constants.ShareType.link);
        second.findViewById(R.id.postButton).performClick();
        TestSupport.waitUntil(second::isFinishing);
        assertNull(shadowOf(second).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        SocialServers.Post linked = lastPost("twitter");
        assertNotEquals(tweet.id, linked.id);
        assertEquals(MESSAGE + " " + LINK, linked.text);
        assertNull(linked.image);
    }

    /** Tumblr's sign-in keeps the member's blog, which gets the clip with its caption. */
    @Test
    public void tumblrSignsInFindsTheBlogAndPostsTheClip() throws Exception {
        PostMessageActivity post = start(Constants.SocialType.tumblr, Constants.ShareType.image);
        SocialWebActivity screen = signIn(post);
        browse(screen, UnaryOperator.identity());
        assertEquals("harborreader.tumblr.com", prefs(TumblrApi.class).getString("blogName", null));
        returnTo(post, screen);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        SocialServers.Post photo = lastPost("tumblr");
        assertEquals(MESSAGE, photo.text);
        assertEquals("harborreader.tumblr.com", photo.board);
        assertArrayEquals(clip, photo.image);
    }

    /** LinkedIn's code is exchanged for a token and the member id; the clip is uploaded and shared. */
    @Test
    public void linkedinSignsInAndSharesTheUploadedClip() throws Exception {
        PostMessageActivity post = start(Constants.SocialType.linkedin, Constants.ShareType.image);
        SocialWebActivity screen = signIn(post);
        browse(screen, UnaryOperator.identity());
        TestSupport.waitUntil(screen::isFinishing);
        assertTrue(prefs(LinkedInApi.class).getString("URN_ID", "").length() > 0);
        returnTo(post, screen);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        SocialServers.Post share = lastPost("linkedin");
        assertEquals(MESSAGE, share.text);
        assertArrayEquals(clip, share.image);
    }

    /** The Facebook app's share screen gets the clip and caption; its OK shares, its cancel does not. */
    @Test
    public void facebookAppSharesTheClipOrIsCancelled() {
        int[] results = {Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int result : results) {
            PostMessageActivity post = start(Constants.SocialType.facebook, Constants.ShareType.image);
            post.findViewById(R.id.postButton).performClick();
            ShadowActivity.IntentForResult share = shadowOf(post).getNextStartedActivityForResult();
            assertEquals(ShareDialog.FACEBOOK_APP, share.intent.getPackage());
            Bitmap photo = (Bitmap) share.intent.getParcelableArrayListExtra("photos").get(0);
            assertEquals(40, photo.getWidth());
            assertEquals(MESSAGE + "\n For Digital Edition, Click " + LINK, share.intent.getStringArrayListExtra("captions").get(0));
            shadowOf(post).receiveResult(share.intent, result, null);
            assertTrue(post.isFinishing());
            assertEquals(result, shadowOf(post).getResultCode());
        }
    }

    /** Chosen in the screen's network chooser, Pinterest signs in, lists the boards and pins to the pick. */
    @Test
    public void pinterestChosenListsTheBoardsAndPinsToThePick() {
        PostMessageActivity post = start(Constants.SocialType.facebook, Constants.ShareType.image);
        ImageButton chooser = post.findViewById(R.id.shareDropDown);
        chooser.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The icons in the order added: Facebook, Twitter, Pinterest, Tumblr, LinkedIn.
        ((ViewGroup) popup.getContentView()).getChildAt(2).performClick();
        assertEquals(R.drawable.s_pinterest_icon, shadowOf(chooser.getDrawable()).getCreatedFromResId());
        assertEquals(Constants.SocialType.pinterest, ViewIssueActivity.socialType);

        post.findViewById(R.id.postButton).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog boards = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose Board", shadowOf(boards).getTitle().toString());
        ListView list = boards.findViewById(R.id.custom_list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Harbor life", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        TestSupport.waitUntil(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        SocialServers.Post pin = lastPost("pinterest");
        assertEquals(MESSAGE, pin.text);
        assertEquals("Harbor life", pin.board);
        assertEquals(LINK, pin.link);
        assertEquals(LINK + "1.jpeg", pin.imageUrl);
    }

    /**
     * A wrong Twitter verifier leaves the sign-in screen open until Done; a wrong LinkedIn state
     * closes it. Neither keeps a sign-in, and their cancelled return posts nothing: the screen
     * stays open, no longer busy, to try again or close.
     */
    @Test
    public void wrongVerifierOrLinkedinStateKeepsNothingAndPostsNothing() throws Exception {
        PostMessageActivity tweet = start(Constants.SocialType.twitter, Constants.ShareType.image);
        SocialWebActivity screen = signIn(tweet);
        browse(screen, location -> location.replace("oauth_verifier=", "oauth_verifier=x"));
        assertFalse(screen.isFinishing());
        TestSupport.tap(screen, app.getString(R.string.done));
        returnTo(tweet, screen);
        assertEquals(View.INVISIBLE, tweet.findViewById(R.id.progressBar).getVisibility());
        assertFalse(prefs(TwitterApi.class).contains("ACCESS_TOKEN"));

        PostMessageActivity share = start(Constants.SocialType.linkedin, Constants.ShareType.image);
        screen = signIn(share);
        browse(screen, location -> location.replace("state=", "state=x"));
        assertTrue(screen.isFinishing());
        returnTo(share, screen);
        assertFalse(prefs(LinkedInApi.class).contains("ACCESS_TOKEN"));
        assertEquals(postsBefore, SocialServers.POSTS.size());
    }

    @Test
    public void closeEndsWithItsOwnResult() {
        PostMessageActivity activity = start(Constants.SocialType.twitter, Constants.ShareType.image);
        TestSupport.tap(activity, app.getString(R.string.close));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }

    /**
     * Starts the screen with the ContentValues ViewIssueActivity sends for a clip of issue 3025.
     */
    private PostMessageActivity start(Constants.SocialType socialType, Constants.ShareType shareType) {
        File file = new File(app.getFilesDir(), "clip.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            clip = Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ContentValues values = new ContentValues();
        values.put("socialType", socialType.ordinal());
        values.put("shareType", shareType.ordinal());
        values.put("imagePath", file.getPath());
        values.put("postMessage", MESSAGE);
        values.put("name", "Issue 25");
        values.put("shortUrl", LINK);
        values.put("longUrl", LINK);
        values.put("picture", LINK + "1.jpeg");
        values.put("pinItUrl", LINK);
        Intent intent = new Intent(app, PostMessageActivity.class).putExtra("contentValues", values);
        return Robolectric.buildActivity(PostMessageActivity.class, intent).setup().get();
    }

    /** Posts without a kept sign-in and opens the sign-in screen PostMessageActivity starts. */
    private SocialWebActivity signIn(PostMessageActivity post) {
        post.findViewById(R.id.postButton).performClick();
        ShadowActivity shadow = shadowOf(post);
        TestSupport.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(SocialWebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(200, started.requestCode);
        signInIntent = started.intent;
        return Robolectric.buildActivity(SocialWebActivity.class, signInIntent).setup().get();
    }

    /**
     * Plays the browser: requests the page the screen loaded, without following the redirect,
     * and hands the redirect's Location (as changed by tamper) to the screen's WebViewClient.
     */
    private static void browse(SocialWebActivity screen, UnaryOperator<String> tamper) throws Exception {
        WebView webView = screen.findViewById(R.id.webView);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl().replace(" ", "%20")).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tamper.apply(page.getHeaderField("Location")));
    }

    /**
     * Hands the sign-in screen's result back to PostMessageActivity, which posts and closes after
     * a sign-in, and stays open after a cancel.
     */
    private void returnTo(PostMessageActivity post, SocialWebActivity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(post).receiveResult(signInIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(shadowOf(screen).getResultCode() == Activity.RESULT_OK, post.isFinishing());
    }

    private SharedPreferences prefs(Class<?> api) {
        return app.getSharedPreferences(api.getName(), 0);
    }

    /** The last post this test made to the network. */
    private SocialServers.Post lastPost(String network) {
        for (int i = SocialServers.POSTS.size() - 1; i >= postsBefore; i--) {
            if (SocialServers.POSTS.get(i).network.equals(network)) {
                return SocialServers.POSTS.get(i);
            }
        }
        throw new AssertionError("nothing posted to " + network);
    }
}
