// Stand-in for the AdMob SDK's banner view (an ad service, not rebuilt): an empty view that never fills.
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout
{
	public AdView(Activity aActivity, AdSize aAdSize, String aAdUnitId)
	{
		super(aActivity);
	}

	public void loadAd(AdRequest aAdRequest)
	{
	}

	public void destroy()
	{
		removeAllViews();
	}
}
