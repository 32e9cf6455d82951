// Stand-in for the AdMob SDK's ad request (an ad service, not rebuilt): it only holds its extras.
package com.google.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	private final Map<String, Object> mExtras = new HashMap<String, Object>();

	public AdRequest addExtra(String aKey, Object aValue)
	{
		mExtras.put(aKey, aValue);
		return this;
	}
}
