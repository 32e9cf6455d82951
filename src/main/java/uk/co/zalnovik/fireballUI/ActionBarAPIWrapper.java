/*
 * Static helpers that show, hide or query an Activity's action bar and refresh its options menu,
 * skipping every action bar call when the Activity has none.
 */
package uk.co.zalnovik.fireballUI;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarAPIWrapper
{
	public static void showActionBar(Activity context, boolean aShowTitle)
	{
		ActionBar actionBar = context.getActionBar();
		if (actionBar!=null)
		{
			actionBar.setDisplayShowTitleEnabled(aShowTitle);
			actionBar.show();
		}
	}

	public static void hideActionBar(Activity context)
	{
		ActionBar actionBar = context.getActionBar();
		if (actionBar!=null)
		{
			actionBar.hide();
		}
	}

	public static void invalidateOptionsMenu(Activity context)
	{
		context.invalidateOptionsMenu();
	}

	public static boolean isShowing(Activity context)
	{
		ActionBar actionBar = context.getActionBar();
		// Short-circuit evaluation returns false when there is no action bar, so isShowing is
		// never called on null.
		return actionBar != null && actionBar.isShowing();
	}
}
