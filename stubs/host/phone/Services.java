package phone;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stands in for the phone's activity manager starting a service. Robolectric records
 * startService and creates nothing; this records it the same way and has Phone create the
 * service, so that the app's bindService then connects to it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class Services extends ShadowContextImpl {

	@Implementation
	@Override
	protected ComponentName startService(Intent service) {
		ComponentName name = super.startService(service);
		Phone.serviceStarted(service);
		return name;
	}
}
