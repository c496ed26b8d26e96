package com.obrolix.magazinecentral;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolix.correocanadiense.HomeActivity;
import com.obrolix.correocanadiense.HomeApplication;
import com.obrolix.magazinecentral.activities.MainActivity;
import com.obrolix.magazinecentral.activities.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: the splash, then the home screen; and the analytics the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() {
        // Every test starts with fresh process statics and a running server, so the order the
        // tests run in does not matter.
        TestSupport.setUpApp();
    }

    @Test
    public void splashShowsLogoAndCopyrightThenOpensHomeAfterTwoSecondsWithFreshPreferences() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MagazineCentral", Context.MODE_PRIVATE);
        // commit writes synchronously, so both values are stored before the activity reads them;
        // they are the opposite of what the splash leaves, so the end checks prove it wrote them.
        preferences.edit().putString("LastRefreshedTimeInDashboard", "1700000000000").putBoolean("IsDownloadServiceStarted", true).commit();

        HomeActivity splash = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView logo = splash.findViewById(R.id.splash_screen_logo);
        float density = splash.getResources().getDisplayMetrics().density;
        assertNotNull(logo.getDrawable());
        // Layout params hold pixels: dp times density, truncated. At density 1.5 that is 360 by
        // 112, since 75 × 1.5 = 112.5.
        assertEquals((int) (240 * density), logo.getLayoutParams().width);
        assertEquals((int) (75 * density), logo.getLayoutParams().height);
        String copyright = ((TextView) splash.findViewById(R.id.copyright_text)).getText().toString();
        // The year is read at run time, so the check holds in any year.
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // 1900 + 100 ms brackets the two-second delay: nothing has started just before it ends,
        // and the launch is due once the looper clock reaches it.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Unlike peek, get removes the intent from the queue of started activities.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The defaults (null, true) differ from the expected values, so a missing key fails these
        // checks.
        assertEquals("", preferences.getString("LastRefreshedTimeInDashboard", null));
        assertFalse(preferences.getBoolean("IsDownloadServiceStarted", true));
    }

    @Test
    public void applicationKeepsAnalyticsHits() {
        // Robolectric builds the application class that the manifest names, which is a
        // HomeApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof HomeApplication);
        MyApplication.trackPageView("Home");
        MyApplication.trackEvent("Android-Hotspot", "link", "Harbor Weekly/3025/1");
        List<Map<String, String>> hits = MyApplication.getDefaultTracker().getHits();
        // The hits are read from the end of the list, because hits recorded earlier in the process
        // come before them. The page view is second to last.
        Map<String, String> pageView = hits.get(hits.size() - 2), event = hits.get(hits.size() - 1);
        // As the checks show, "&t" holds the hit type and "&cd" the screen name. "&ec", "&ea" and
        // "&el" hold trackEvent's three arguments in order.
        assertEquals("screenview", pageView.get("&t"));
        assertEquals("Home", pageView.get("&cd"));
        assertEquals("event", event.get("&t"));
        assertEquals("Android-Hotspot", event.get("&ec"));
        assertEquals("link", event.get("&ea"));
        assertEquals("Harbor Weekly/3025/1", event.get("&el"));
    }
}
