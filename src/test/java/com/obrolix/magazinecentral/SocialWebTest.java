package com.obrolix.magazinecentral;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.scribejava.apis.TumblrApi;
import com.github.scribejava.apis.TwitterApi;
import com.obrolix.magazinecentral.activities.viewissue.SocialWebActivity;
import com.obrolix.magazinecentral.constants.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SocialWebActivity started as SocialClass starts it for a sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialWebTest {

    private static final String REDIRECT = "http://www.magazinecentral/redirecturi/";

    private Context app;

    @Before
    public void setUp() {
        TestSupport.setUpApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Twitter and Tumblr first fetch an OAuth request token from their servers, which can't be
     * reached here: no sign-in page loads (so no callback can come), nothing is kept and Done
     * closes the screen cancelled.
     */
    @Test
    public void twitterAndTumblrWithoutTheirServersLoadNothingAndDoneCancels() {
        for (Constants.SocialType type : new Constants.SocialType[]{Constants.SocialType.twitter, Constants.SocialType.tumblr}) {
            SocialWebActivity activity = start(type);
            WebView webView = activity.findViewById(R.id.webView);
            assertNull(shadowOf(webView).getLastLoadedUrl());
            ArrayList<View> done = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(done, app.getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
            done.get(0).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
        assertFalse(app.getSharedPreferences(TwitterApi.class.getName(), 0).getBoolean("isLogged", false));
        assertFalse(app.getSharedPreferences(TumblrApi.class.getName(), 0).getBoolean("isLogged", false));
    }

    /**
     * LinkedIn's sign-in page carries a fresh state; a redirect back with another state, or
     * without a code, closes the screen without a result.
     */
    @Test
    public void linkedinRedirectWithWrongStateOrNoCodeCloses() {
        SocialWebActivity activity = start(Constants.SocialType.linkedin);
        WebView webView = activity.findViewById(R.id.webView);
        Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.linkedin_api_key), page.getQueryParameter("client_id"));
        assertEquals(REDIRECT, page.getQueryParameter("redirect_uri"));
        String state = page.getQueryParameter("state");
        assertTrue(state.length() > 10);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, REDIRECT + "?code=abc&state=x" + state));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = start(Constants.SocialType.linkedin);
        webView = activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, REDIRECT + "?error=access_denied");
        assertTrue(activity.isFinishing());
    }

    private SocialWebActivity start(Constants.SocialType type) {
        Intent intent = new Intent(app, SocialWebActivity.class).putExtra("socialType", type.ordinal());
        return Robolectric.buildActivity(SocialWebActivity.class, intent).setup().get();
    }
}
