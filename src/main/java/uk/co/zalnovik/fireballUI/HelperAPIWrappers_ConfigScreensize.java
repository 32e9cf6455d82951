/*
 * Reads two display properties from an Activity: the screen size category, taken from the
 * configuration's screen layout bits, and the display density in dots per inch, taken from
 * DisplayMetrics.
 */
package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class HelperAPIWrappers_ConfigScreensize
{
	public static int getConfigScreenSize(Activity aActivity)
	{
		// screen size category from the configuration's screen layout
		return (aActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
	}
	
	public static int getConfigDensity(Activity aActivity)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics fills the freshly created metrics object in place.
		aActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int density = metrics.densityDpi;
		
		return density;
	}

}
