/*
 * Package-private static helpers that pass MotionEvent pointer queries straight through, except
 * that coordinates are truncated to int and the action is masked down to its type.
 */
package uk.co.zalnovik.fireballUI;

import android.view.MotionEvent;

public class PointerAPIWrapper
{
	static int getPointerCount(MotionEvent event)
	{
		return event.getPointerCount();
	}

	static int getPointerId(MotionEvent event, int aIndex)
	{
		return event.getPointerId(aIndex);
	}

	static int findPointerIndex(MotionEvent event, int aID)
	{
		return event.findPointerIndex(aID);
	}

	static int getActionType(MotionEvent event)
	{
		// The mask drops the pointer index bits packed into getAction, so a secondary pointer
		// release still compares equal to ACTION_POINTER_UP.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}

	static boolean isACTION_POINTER_UP_event(MotionEvent event)
	{
		return getActionType(event) == MotionEvent.ACTION_POINTER_UP;
	}

	static int getXFromIndex(MotionEvent event, int aIndex)
	{
		return (int) event.getX(aIndex);
	}

	static int getYFromIndex(MotionEvent event, int aIndex)
	{
		return (int) event.getY(aIndex);
	}
}
