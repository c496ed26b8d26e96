package com.obrolix.magazinecentral.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.obrolix.magazinecentral.constants.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * This class contains utility methods
 * </p>
 */
@SuppressWarnings("deprecation")
public class Utility {
    private static Utility instance;

    public static Utility getInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    /**
     * <p>
     * To get the current device orientation.
     * </p>
     */
    public static int getDeviceOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /**
     * <p>
     * To get whether the orientation of the device is in landscape mode.
     * </p>
     */
    public static boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * <p>
     * This method is to get device's Screen Width.
     * </p>
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * <p>
     * This method is to get Device's Screen Height.
     * </p>
     */
    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * <p>
     * This method is to get Device's Screen Density.
     * </p>
     */
    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * <p>
     * This method is to display an android toast with message and duration.
     * </p>
     *
     * @param message  the message to be toasted
     * @param duration the toast message duration Toast.LENGTH_LONG or Toast.LENGTH_SHORT
     */
    public static void displayToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }


    /**
     * <p>
     * Log Method for log messages with tags.
     * </p>
     */
    public static void logResult(String tag, String log) {
        Log.d(tag, log);
    }

    /**
     * <p>
     * This method is to format time into desired pattern of Number.
     * </p>
     */
    public static String formatTime(long orgMils, String patern) {
        Date date = new Date(orgMils);
        SimpleDateFormat df2 = new SimpleDateFormat(patern);
        return df2.format(date);
    }

    /**
     * This method is to format date to desired patern of Alphabets.
     *
     * @param date
     * @param patern
     * @return formated string from date
     */
    public static String formatDate(Date date, String patern) {
        SimpleDateFormat sdf = new SimpleDateFormat(patern);
        return sdf.format(date);
    }


    /**
     * <p>
     * This method is to format the date string into desired pattern date.
     * </p>
     */
    public static Date convertStringToDate(String date, String format) {
        Date newDate = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            newDate = formatter.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newDate;
    }

    public static String getHexaStringForColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * @param genreList
     * @param delimiter
     * @return the list items joined by the delimiter
     */
    public static String convertArrayListToString(ArrayList genreList,
                                                  String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (Object genre : genreList) {
            builder.append(genre);
            if (genreList.size() > 1) {
                builder.append(delimiter);
            }

        }
        if (genreList.size() > 1) {
            builder.setLength(builder.length() - delimiter.length());
        }
        return builder.toString();
    }

    public static boolean isTabletDevice(Context context) {
        boolean isTablet = false;
        try {
            Configuration config = context.getResources().getConfiguration();

            if ((config.smallestScreenWidthDp >= 600)) {
                isTablet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTablet;
    }

    public static boolean isLargeScreen(Context context) {
        return getDeviceWidth(context) > 1100;
    }


    public static Spanned getColouredText(String pre, String text) {
        String toDisplay = "<font color='#005d94'> " + text + " </font>";
        return fromHtml(pre + " : " + toDisplay);
    }

    public static Spanned getColouredText(String text) {
        String toDisplay = "<font color='#005d94'> " + text + " </font>";
        return fromHtml(toDisplay);
    }


    public static Spanned getColouredBoldText(String text) {
        String toDisplay = "<b><font color='#005d94'> " + text + " </font></b>";
        return fromHtml(toDisplay);
    }

    public static Spanned getColouredBoldText(String pre, String text) {
        String toDisplay = "<b><font color='#005d94'> " + text + " </font></b>";
        return fromHtml(pre + " : " + toDisplay);
    }

    public static Spanned getColouredNumber(String pre, int number) {
        String toDisplay = "<font color='#005d94'> " + String.format("%,d", number) + " </font>";
        return fromHtml(pre + " : " + toDisplay);
    }

    public static Spanned getColouredTextWithUnderscore(String text) {
        String toDisplay = "<u>" + "<font color='#005d94'>" + text + "</font>" + "</u>";
        return fromHtml(toDisplay);
    }

    public static Spanned getColouredTextWithUnderscore(String pre, String text) {
        String toDisplay = "<u>" + "<font color='#005d94'>" + text + "</font>" + "</u>";
        return fromHtml(pre + " : " + "<br/>" + toDisplay);
    }

    public static Spanned getColouredNumberWithUnderscore(String pre, int number) {
        String toDisplay = "<u>" + "<font color='#005d94'>" + number + "</font>" + "</u>";
        return fromHtml(pre + " : " + toDisplay);
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public ArrayList<String> getFilterYears() {
        ArrayList<String> yearsList = new ArrayList<>();
        int startYear = 2010;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int diff = currentYear - startYear + 1;
        yearsList.add("Select Year");
        yearsList.add("All");

        int year = startYear;
        for (int i = 1; i <= diff; i++) {
            yearsList.add(String.valueOf(year));
            year++;
        }
        return yearsList;
    }

    public int getDrawableByResourcesName(Context mContext, String resName) {
        return mContext.getResources().getIdentifier(resName, "drawable", mContext.getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, Constants.STORAGE_PERMISSIONS, 1);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean verifyGetAccountsPermissions(Activity activity) {
        // Check if we have get accounts permission
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int getAccountsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
            if (getAccountsPermission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, Constants.GET_ACCOUNTS_PERMISSIONS, 2);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * This method is to interpret the given string
     * with html tags
     *
     * @param html
     * @return spanned of given string source as html
     */
    public static Spanned fromHtml(String html) {
        Spanned result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    // For clear the cookies
    public static void ClearCookies(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
