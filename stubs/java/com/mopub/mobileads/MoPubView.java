// Stand-in for the MoPub SDK's banner view (an ad service, not rebuilt): no ad ever fills,
// so loadAd() always reports failure to the listener.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout
{
	public interface OnAdLoadedListener
	{
		public void OnAdLoaded(MoPubView view);
	}

	public interface OnAdFailedListener
	{
		public void OnAdFailed(MoPubView view);
	}

	private OnAdLoadedListener mOnAdLoadedListener;
	private OnAdFailedListener mOnAdFailedListener;
	private String mAdUnitId;

	public MoPubView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnAdLoadedListener(OnAdLoadedListener aListener)
	{
		mOnAdLoadedListener = aListener;
	}

	public void setOnAdFailedListener(OnAdFailedListener aListener)
	{
		mOnAdFailedListener = aListener;
	}

	public void setAdUnitId(String aAdUnitId)
	{
		mAdUnitId = aAdUnitId;
	}

	public void loadAd()
	{
		if (mOnAdFailedListener != null)
		{
			mOnAdFailedListener.OnAdFailed(this);
		}
	}

	public void destroy()
	{
		mOnAdLoadedListener = null;
		mOnAdFailedListener = null;
		removeAllViews();
	}
}
