/*
 * Tests that AdsMonitor asks its handler to drop the ad only after a long unbroken run of rapid
 * redraws. drawEvery calls onDraw at a fixed gap and advances the main looper clock by that gap
 * after each call, so the timing comes from the fake clock.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.zalnovik.fireballUI.AdsMonitor;

@RunWith(RobolectricTestRunner.class)
public class AdsMonitorTest
{
	private final List<Integer> mMessages = new ArrayList<Integer>();

	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			mMessages.add(msg.what);
		}
	};

	private void drawEvery(AdsMonitor aMonitor, long aGapMillis, long aForMillis)
	{
		Canvas canvas = new Canvas();
		// Runs from 0 to aForMillis inclusive: a 50 ms gap over 2900 ms gives 59 draws across 2950
		// ms of clock.
		for (long t = 0; t <= aForMillis; t += aGapMillis)
		{
			aMonitor.onDraw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aGapMillis));
		}
	}

	@Test
	public void rapidRedrawsLongerThanTheCutOffAskOnceToDropTheAd()
	{
		AdsMonitor monitor = new AdsMonitor(RuntimeEnvironment.getApplication(), null);
		monitor.InitAdsMonitor(mHandler);

		drawEvery(monitor, 50, 2900);
		assertEquals(List.of(), mMessages);

		// The burst carries on for another 21 draws, crossing the cut-off. It still yields exactly
		// one kill message.
		drawEvery(monitor, 50, 1000);
		assertEquals(List.of(AdsMonitor.MESSAGE_ADSMONITOR_KILL_AD), mMessages);
	}

	@Test
	public void slowRedrawsNeverAskToDropTheAd()
	{
		AdsMonitor monitor = new AdsMonitor(RuntimeEnvironment.getApplication(), null);
		monitor.InitAdsMonitor(mHandler);

		// a pause between bursts starts the count again
		drawEvery(monitor, 50, 2500);
		// Two draws with 500 ms idled after each, a gap long enough to break the run.
		drawEvery(monitor, 500, 500);
		drawEvery(monitor, 50, 2500);
		assertEquals(List.of(), mMessages);
	}
}
