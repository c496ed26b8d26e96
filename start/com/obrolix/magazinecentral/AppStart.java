package com.obrolix.magazinecentral;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obrolix.correocanadiense.HomeActivity;
import com.obrolix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the stub server, grants the storage
 * permission as a user tapping "Allow" would, launches the real launcher HomeActivity under
 * Robolectric, lets the splash pass to the home screen, waits for the catalog, then prints what
 * the home screen shows and saves target/home-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        HomeActivity splash = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("Splash: " + describe(splash.getWindow().getDecorView()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();

        // The catalog arrives on Volley's and Glide's threads: idle the main looper until the
        // screen stops changing.
        String shown = "", before;
        long stableSince = System.currentTimeMillis(), end = stableSince + 20000;
        do {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            before = shown;
            shown = describe(home.getWindow().getDecorView());
            if (!shown.equals(before)) {
                stableSince = System.currentTimeMillis();
            }
        } while (System.currentTimeMillis() - stableSince < 3000 && System.currentTimeMillis() < end);

        System.out.println("Home screen (" + home.getClass().getSimpleName() + "): " + shown);
        View decor = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The texts the visible views show, and how many items each list or grid holds. */
    private static String describe(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("[").append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            text.append("{").append(((AdapterView<?>) view).getAdapter().getCount()).append(" items} ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
