/*
 * Holds app-wide statics: the application Context and a lazily created analytics tracker used to
 * send event and screen-view hits. Both depend on onCreate, so the static helpers work only after
 * the Application has been created.
 */
package com.obrolix.magazinecentral.activities;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obrolix.magazinecentral.R;

public class MyApplication extends Application
{
	private static GoogleAnalytics sAnalytics;
	private static Tracker sTracker;
	public static Context context;

	@Override
	public void onCreate()
	{
		super.onCreate();

		context = getApplicationContext();
		sAnalytics = GoogleAnalytics.getInstance(this);
	}

	public static Context getAppContext()
	{
		return context;
	}

	/**
	 * Synchronized so that concurrent first calls create only one Tracker, built from the
	 * global_tracker XML config.
	 */
	synchronized public static Tracker getDefaultTracker()
	{
		if (sTracker == null)
			sTracker = sAnalytics.newTracker(R.xml.global_tracker);

		return sTracker;
	}

	public static void trackEvent(String category, String action, String label)
	{
		Tracker tracker = getDefaultTracker();
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
		tracker.send(event.build());
	}

	public static void trackPageView(String page)
	{
		// Get tracker.
		Tracker t = getDefaultTracker();

		// Set screen name.
		t.setScreenName(page);

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void setCustomVar(int key, String value, String page)
	{
	}
}
