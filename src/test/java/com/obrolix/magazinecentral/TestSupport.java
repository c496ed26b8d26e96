package com.obrolix.magazinecentral;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.obrolix.magazinecentral.beans.GlobalContent;
import com.obrolix.magazinecentral.customviews.MCAlertDialog;
import com.obrolix.magazinecentral.customviews.MCProgressDialog;
import com.obrolix.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stub server, waiting for work done on other threads, and a clean
 * process state (Robolectric keeps the app's statics from one test to the next).
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stub server, resets the app's process-wide state and grants storage. */
    public static void setUpApp() {
        StubServer.start();
        resetStatics();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Runs the main looper until the condition holds: Volley, Glide and AsyncTask work on real
     * threads and post their results to it. Fails after 20 seconds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets the network the app sees (null: none) and returns the one it had. */
    public static NetworkInfo setNetwork(NetworkInfo networkInfo) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo previous = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(networkInfo);
        return previous;
    }

    /** Taps the first view of the screen that shows the given text. */
    public static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void resetStatics() {
        try {
            Field instance = GlobalContent.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // LocalBroadcastManager keeps its receivers in a static instance: without this, the
            // screens and services of earlier tests would still receive this test's broadcasts.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        GlobalContent.context = RuntimeEnvironment.getApplication();
        GlobalContent.issueFolderPath = "";
        GlobalContent.currentDownloadingIssue = null;
        GlobalContent.isDownloadRunning = false;
        MCAlertDialog.alertDialog = null;
        MCAlertDialog.isAlertDialogShown = false;
        MCProgressDialog.hideProgressDialog();
    }
}
