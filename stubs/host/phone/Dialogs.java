package phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone's managed dialogs of an activity (showDialog, dismissDialog,
 * removeDialog). Robolectric's own stand-in builds them with onCreateDialog(int) alone, so an
 * activity that builds them in onCreateDialog(int, Bundle), as the phone asks it to, gets none;
 * here the platform's code runs, as on the phone. All else is Robolectric's activity.
 */
@Implements(Activity.class)
public class Dialogs extends ShadowActivity {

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
}
