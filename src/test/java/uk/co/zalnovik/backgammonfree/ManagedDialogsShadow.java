package uk.co.zalnovik.backgammonfree;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Robolectric's ShadowActivity keeps its own dialog map, in which
 * removeDialog() leaves the dialog showing and a second showDialog() skips onPrepareDialog(). This shadow
 * hands showDialog, dismissDialog and removeDialog back to Android's own Activity code.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity
{
	@RealObject
	private Activity mRealActivity;

	/**
	 * Direct calls reach Activity's own methods rather than this shadow, so a call does not come
	 * back here.
	 */
	@ForType(Activity.class)
	interface ActivityDialogs
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected void showDialog(int id)
	{
		// The one-argument form passes null args, as Activity's own does.
		reflector(ActivityDialogs.class, mRealActivity).showDialog(id, null);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityDialogs.class, mRealActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(ActivityDialogs.class, mRealActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(ActivityDialogs.class, mRealActivity).removeDialog(id);
	}
}
