/*
 * Returns the default display's size as a two-element array, with width at index 0 and height at
 * index 1, using the Point-based Display.getSize call.
 */
package uk.co.zalnovik.fireballUI;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class HelperAPIWrappers_Screensize
{
	public static int[] getScreenSizeAfter3pt1(Activity aActivity) // 13
	{
		int[] screenSize = new int[2];
		
        WindowManager w = aActivity.getWindowManager(); 
        Display d = w.getDefaultDisplay();         
        Point size = new Point();         
        d.getSize(size);      
		
        screenSize[0] = size.x;
        screenSize[1] = size.y;
        
        return screenSize;
	}
}
