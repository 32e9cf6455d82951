package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Watches its own redraw rate. If frames keep arriving less than 100 ms apart for more than
 * CUT_OFF_TIME ms, it posts MESSAGE_ADSMONITOR_KILL_AD once.
 */
public class AdsMonitor extends FrameLayout
{
	public long mLastRenderTime;
	public long mRenderingSessionStart;
	
	protected Handler mActivityHandler;

	public static final int MESSAGE_ADSMONITOR_KILL_AD = 15000;
	
	public boolean mKillDone;
	
	public static final int CUT_OFF_TIME = 3000;
	

	public AdsMonitor(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setWillNotDraw(false); // needed for onDraw to be called

		mLastRenderTime = 0;
		// -1 means no rapid rendering session is running.
		mRenderingSessionStart = -1;
		mActivityHandler = null;
		mKillDone = false;
	}
	
	public void InitAdsMonitor(Handler aActivityHandler)
	{
		mActivityHandler = aActivityHandler;
		mKillDone = false;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		long newTime = SystemClock.elapsedRealtime();
		if( mLastRenderTime == 0 )
		{
			mLastRenderTime = newTime; // very first run
		}

		// are we still drawing very quickly?
		if( newTime-mLastRenderTime < 100 )
		{
			// go rapid rendering
			if( mRenderingSessionStart == -1 )
			{
				// The session starts at the previous frame's time. For example, frames at 1000 and
				// 1050 start it at 1000, so a kill is due after 4000.
				mRenderingSessionStart = mLastRenderTime;
			}
		}
		else
		{
			// jittered, not rapid rendering
			mRenderingSessionStart = -1;
		}

		// rendering rapidly for longer than the cut-off time?
		if((mRenderingSessionStart != -1) && (newTime-mRenderingSessionStart > CUT_OFF_TIME ) && !mKillDone )
		{
			// too long, kill all ads 
			if( mActivityHandler != null )
			{
				mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_ADSMONITOR_KILL_AD));
			}
			// This is set even when no handler is attached, so the check fires at most once until
			// InitAdsMonitor clears it.
			mKillDone = true;
		}

		mLastRenderTime = newTime;
	}	

};
