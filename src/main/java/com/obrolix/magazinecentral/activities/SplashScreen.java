package com.obrolix.magazinecentral.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolix.magazinecentral.R;
import com.obrolix.magazinecentral.util.MCSharedPreferences;

import java.util.Calendar;

public class SplashScreen extends Activity {
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    private MCSharedPreferences sharedPreferences;
    private TextView copyright_text;

    /**
     * Public and static so other screens can reuse the text built here; it stays null until a
     * splash screen has run.
     */
    public static String copyright;

    ImageView splash_screen_logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        try {
            sharedPreferences = new MCSharedPreferences(SplashScreen.this);

            splash_screen_logo = (ImageView) findViewById(R.id.splash_screen_logo);
            copyright_text = (TextView) findViewById(R.id.copyright_text);

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);

            if (getResources().getBoolean(R.bool.is_branded_app)) {
                // Branded builds resize the logo to 240 by 75 dp, converted to pixels for the
                // current screen density; for example, 75 dp at density 2.0 becomes 150 px.
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());

                splash_screen_logo.getLayoutParams().height = height;
                splash_screen_logo.getLayoutParams().width = width;
                splash_screen_logo.requestLayout();

                // The resource string needs a %d placeholder, which is filled with the current
                // year.
                copyright = String.format(getResources().getString(R.string.copy_right_text), year);
            } else {
                copyright = String.format("© 2002-%d Sample Media Co. All Rights Reserved.", year);
            }

            copyright_text.setText(copyright);

            mRunnable = new Runnable() {
                @Override
                public void run() {
                    mHandler.removeCallbacks(mRunnable);

                    // Resets the stored dashboard refresh time and the download-service flag so
                    // each launch starts from those states.
                    sharedPreferences.putString("LastRefreshedTimeInDashboard", "");
                    sharedPreferences.putBoolean("IsDownloadServiceStarted", false);

                    Intent sendIntent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(sendIntent);
                    finish();
                }
            };

            mHandler.postDelayed(mRunnable, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing a Runnable that already ran or was never posted has no effect, so this is
        // harmless after the launch.
        mHandler.removeCallbacks(mRunnable);
    }
}
