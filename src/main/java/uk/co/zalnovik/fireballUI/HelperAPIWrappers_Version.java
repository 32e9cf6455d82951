/*
 * Reports the running device's Android API level through one static call.
 */
package uk.co.zalnovik.fireballUI;

import android.os.Build;

public class HelperAPIWrappers_Version
{
	public static int getAndroidVersionAfterCupcake() // 4
	{
		// Build.VERSION.SDK_INT exists only from API level 4 onward.
		return Build.VERSION.SDK_INT;
	}
}
