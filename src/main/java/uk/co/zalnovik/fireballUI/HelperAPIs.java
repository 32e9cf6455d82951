package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class HelperAPIs
{
	/**
	 * These equal the values left after masking screenLayout with SCREENLAYOUT_SIZE_MASK.
	 */
	public static final int SCREEN_CONFIG_SIZE_UNDEFINED = 0;
	public static final int SCREEN_CONFIG_SIZE_SMALL = 1;
	public static final int SCREEN_CONFIG_SIZE_NORMAL = 2;
	public static final int SCREEN_CONFIG_SIZE_LARGE = 3;
	public static final int SCREEN_CONFIG_SIZE_XLARGE = 4;

	/**
	 * UNDEFINED shares 160 with MEDIUM, so an undefined density reads as medium.
	 */
	public static final int SCREEN_CONFIG_DENSITY_UNDEFINED = 160;
	public static final int SCREEN_CONFIG_DENSITY_LOW = 120;
	public static final int SCREEN_CONFIG_DENSITY_MEDIUM = 160;
	public static final int SCREEN_CONFIG_DENSITY_HIGH = 240;
	
	public static final int SCREEN_CONFIG_DENSITY_XHIGH = 320;
	public static final int SCREEN_CONFIG_DENSITY_XXHIGH = 480;
	
	// Get the android version number
	public static int getAndroidVersion()
	{
		int versionNumber;

		// Only the exact string "3" is handled here. Every other value goes to the wrapper class.
		if( Build.VERSION.SDK.contentEquals( "3" ))
		{
			versionNumber = 3;
		}
		else
		{
			// The getAndroidVersionAfterCupcake() function is kept in a separate class
			// so that older devices never load the newer API.
			versionNumber = HelperAPIWrappers_Version.getAndroidVersionAfterCupcake();
		}

		return versionNumber;
	}
	
	/**
	 * Both branches return a two-element array in the order {width, height}, in pixels.
	 */
	public static int[] getScreenSize(Activity aActivity)
	{
		int[] screenSize;
		
		// The newer screen size API is only available from API 13, so it is kept in a separate class.
		if( getAndroidVersion() >= 13 )
		{
			screenSize = HelperAPIWrappers_Screensize.getScreenSizeAfter3pt1(aActivity);
		}
		else
		{
			// Below 13, the older width and height calls on Display are used instead.
			screenSize = new int[2];

			WindowManager w = aActivity.getWindowManager(); 
			Display d = w.getDefaultDisplay();         
			screenSize[0] = d.getWidth();
			screenSize[1] = d.getHeight();
		}
		
		return screenSize;
	}

	public static int getConfigScreenSize(Activity aActivity)
	{
		int screenSizeCategory = SCREEN_CONFIG_SIZE_UNDEFINED;
		
		if( getAndroidVersion() >= 4 ) // older versions report undefined
		{
			screenSizeCategory = HelperAPIWrappers_ConfigScreensize.getConfigScreenSize(aActivity);
		}

		return screenSizeCategory;
	}

	public static int getConfigDensity(Activity aActivity)
	{
		// Below version 4 this returns 0, not SCREEN_CONFIG_DENSITY_UNDEFINED.
		int densityCategory = 0;

		if( getAndroidVersion() >= 4 )
		{
			densityCategory = HelperAPIWrappers_ConfigScreensize.getConfigDensity(aActivity);
		}
		
		return densityCategory;
	}
}
