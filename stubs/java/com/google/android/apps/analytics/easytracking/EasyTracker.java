// Stand-in for Google Analytics' EasyTracker (an analytics service, not rebuilt): it only logs each event.
package com.google.android.apps.analytics.easytracking;

import android.content.Context;
import android.util.Log;

public class EasyTracker
{
	private static EasyTracker sTracker = new EasyTracker();

	public static EasyTracker getTracker()
	{
		return sTracker;
	}

	public void setContext(Context aContext)
	{
	}

	public void startNewSession()
	{
		Log.i("EasyTracker", "session start");
	}

	public void stopSession()
	{
		Log.i("EasyTracker", "session stop");
	}

	public void trackEvent(String aCategory, String aAction, String aLabel, int aValue)
	{
		Log.i("EasyTracker", aCategory + " / " + aAction + " / " + aLabel + " / " + aValue);
	}
}
