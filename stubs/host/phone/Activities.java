/*
 * Each dialog override calls Activity's own method through a @Direct reflector, so the platform
 * body runs instead of re-entering this shadow; Group inherits all of it.
 */
package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for two parts of the phone's activities that Robolectric's own stand-in leaves out.
 * Managed dialogs (showDialog, dismissDialog, removeDialog): Robolectric builds them with
 * onCreateDialog(int) alone, so an activity that builds them in onCreateDialog(int, Bundle), as
 * the phone asks it to, gets none; here the platform's code runs. Finishing: an activity inside a
 * tab activity finishes through its parent, as on the phone, and so ends the whole screen. All
 * else is Robolectric's activity. Group below lets the platform's activity group be one of these
 * (in place of Robolectric's own stand-in for it), and so the tab activity's (Tabs.Group) too.
 */
@Implements(Activity.class)
public class Activities extends ShadowActivity {

	@ForType(Activity.class)
	interface Platform {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Platform.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(Platform.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(Platform.class, realActivity).removeDialog(id);
	}

	@Implementation
	@Override
	protected void finish() {
		if (getParent() != null) {
			getParent().finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}

	@Implements(ActivityGroup.class)
	public static class Group extends Activities {
	}
}
