// Stand-in for the AdMob SDK's banner sizes (an ad service, not rebuilt).
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize();
	public static final AdSize IAB_LEADERBOARD = new AdSize();
}
