package com.obrolix.magazinecentral;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.scribejava.apis.TwitterApi;
import com.obrolix.magazinecentral.activities.viewissue.PostMessageActivity;
import com.obrolix.magazinecentral.activities.viewissue.SocialWebActivity;
import com.obrolix.magazinecentral.activities.viewissue.ViewIssueActivity;
import com.obrolix.magazinecentral.constants.Constants;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PostMessageActivity as the reader opens it for a clip: the network chooser, each network's
 * outcome here (no Facebook app, Pinterest sign-in refused, Twitter's servers out of reach) and
 * close.
 */
@RunWith(RobolectricTestRunner.class)
public class PostMessageTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
        ViewIssueActivity.socialType = Constants.SocialType.email;
    }

    @Test
    public void facebookAlertsThenChooserSwitchesToPinterestWhichEndsCancelled() {
        PostMessageActivity activity = start(Constants.SocialType.facebook);
        activity.findViewById(R.id.postButton).performClick();
        TextView message = MCAlertDialog.alertDialog.findViewById(android.R.id.message);
        assertEquals("Install Facebook Application", message.getText().toString());
        MCAlertDialog.alertDialog.dismiss();

        ImageButton chooser = activity.findViewById(R.id.shareDropDown);
        chooser.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // The icons in the order added: Facebook, Twitter, Pinterest, Tumblr, LinkedIn.
        ((ViewGroup) popup.getContentView()).getChildAt(2).performClick();
        assertEquals(R.drawable.s_pinterest_icon, shadowOf(chooser.getDrawable()).getCreatedFromResId());
        assertEquals(Constants.SocialType.pinterest, ViewIssueActivity.socialType);

        activity.findViewById(R.id.postButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void closeEndsWithItsOwnResult() {
        PostMessageActivity activity = start(Constants.SocialType.twitter);
        ArrayList<View> close = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(close, app.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED + 1, shadowOf(activity).getResultCode());
    }

    @Test
    public void twitterWithoutSignInOpensSignInAndItsReturnTriesThePost() {
        final PostMessageActivity activity = start(Constants.SocialType.twitter);
        activity.findViewById(R.id.postButton).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        TestSupport.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(SocialWebActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(200, signIn.requestCode);
        assertEquals(Constants.SocialType.twitter.ordinal(), signIn.intent.getIntExtra("socialType", -1));
        assertEquals(app.getString(R.string.twitter_api_key), signIn.intent.getStringExtra("apiKey"));
        assertEquals(app.getString(R.string.twitter_api_secret), signIn.intent.getStringExtra("apiSecret"));

        // The sign-in screen is closed; Twitter's branch posts anyway and the post can't be made.
        shadow.receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }

    @Test
    public void twitterWithKeptSignInTriesThePostAndEndsCancelled() {
        app.getSharedPreferences(TwitterApi.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("isLogged", true).putString("ACCESS_TOKEN", "token").putString("ACCESS_SECRET", "secret").commit();
        final PostMessageActivity activity = start(Constants.SocialType.twitter);
        activity.findViewById(R.id.postButton).performClick();
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Starts the screen with the ContentValues ViewIssueActivity sends for a clip of issue 3025.
     */
    private PostMessageActivity start(Constants.SocialType socialType) {
        File clip = new File(app.getFilesDir(), "clip.jpeg");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        String link = "https://content.issue-host.example/Content/12/3025/";
        ContentValues values = new ContentValues();
        values.put("socialType", socialType.ordinal());
        values.put("shareType", Constants.ShareType.image.ordinal());
        values.put("imagePath", clip.getPath());
        values.put("postMessage", "Harbor Weekly - Issue 25");
        values.put("name", "Issue 25");
        values.put("shortUrl", link);
        values.put("longUrl", link);
        values.put("picture", link + "1.jpeg");
        values.put("pinItUrl", link);
        Intent intent = new Intent(app, PostMessageActivity.class).putExtra("contentValues", values);
        return Robolectric.buildActivity(PostMessageActivity.class, intent).setup().get();
    }
}
