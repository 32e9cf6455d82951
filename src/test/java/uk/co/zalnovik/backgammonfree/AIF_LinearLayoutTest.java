/*
 * Tests with Robolectric the states that AIF_LinearLayout passes through and the messages it sends
 * to its activity handler when it is shown and dismissed. showLayout builds the layout in a fresh
 * activity with two buttons, optional start and end animation modes and animations switched on or
 * off. It then idles the main looper long enough for any start animation to run out. The handler
 * records each message and acknowledges the start message before the tests check the state.
 */
package uk.co.zalnovik.backgammonfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AIF_LinearLayoutTest
{
	/**
	 * Holds the what of every message in arrival order; tests clear it before dismissing so only
	 * the messages that dismissal sends are compared.
	 */
	private final List<Integer> mMessages = new ArrayList<Integer>();
	/**
	 * Assigned in showLayout before any message can arrive, because the handler calls into it.
	 */
	private AIF_LinearLayout mLayout;

	// answers the layout's messages as the activity's handler does
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			mMessages.add(msg.what);
			// Only the start message is acknowledged; the end message is just recorded.
			if (msg.what == AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START)
			{
				mLayout.animationEndMessageReceived();
			}
		}
	};

	private void showLayout(String aStart, String aEnd, boolean aAnimationsActive)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationElementLag, "50");
		// A null start leaves out both mode attributes, which is the layout that names no
		// animations; aEnd is read only when aStart is given.
		if (aStart != null)
		{
			attrs.addAttribute(R.attr.animationModeStart, aStart).addAttribute(R.attr.animationModeEnd, aEnd);
		}
		mLayout = new AIF_LinearLayout(activity, attrs.build());
		mLayout.addView(new Button(activity));
		mLayout.addView(new Button(activity));
		// The handler and animation flag are set before setContentView, so the layout has them
		// when it is attached and shown.
		mLayout.setActivityHandler(mHandler);
		mLayout.setAnimationsActive(aAnimationsActive);
		activity.setContentView(mLayout);
		// Moves the looper clock three seconds, running every message posted in that span,
		// including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void withoutAnimationsTheLayoutStartsAndEndsAtOnce()
	{
		showLayout("fade", "fade", false);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, mLayout.getLayoutState());
		assertEquals(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, (int)mMessages.get(0));

		mMessages.clear();
		mLayout.dismissLayout();
		// A plain idle without moving the clock is enough here, since no animation has to pass
		// before the end message.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), mMessages);
		assertEquals(AIF_LinearLayout.STATE_DEAD, mLayout.getLayoutState());
	}

	@Test
	public void aLayoutThatNamesNoAnimationsStartsAndEndsAtOnce()
	{
		showLayout(null, null, true);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, mLayout.getLayoutState());
		mLayout.dismissLayout();
		// No idling at all: with no modes named, dismissal reaches the dead state within the call.
		assertEquals(AIF_LinearLayout.STATE_DEAD, mLayout.getLayoutState());
	}

	@Test
	public void withAnimationsTheMessagesComeWhenTheAnimationsEnd()
	{
		showLayout("slide", "cascade", true);
		assertEquals(AIF_LinearLayout.STATE_ACTIVE, mLayout.getLayoutState());
		assertEquals(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_START, (int)mMessages.get(0));

		mMessages.clear();
		mLayout.dismissLayout();
		// With animations on, dismissal waits in the ending state and sends nothing until the
		// clock moves.
		assertEquals(AIF_LinearLayout.STATE_ENDING, mLayout.getLayoutState());
		assertEquals(List.of(), mMessages);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(List.of(AIF_LinearLayout.MESSAGE_AIFLINEARLAYOUT_ANIMOVER_END), mMessages);
	}
}
