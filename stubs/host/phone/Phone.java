package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone the app runs on, where Robolectric plays only the Android system. It is
 * the application of every test (robolectric.properties), so each test boots the same phone:
 * external storage mounted, the contacts provider (Contacts) and an accelerometer. Beside it:
 * Services creates the services the app starts, Tabs launches the tab activities, Surfaces and
 * CameraFrames give SurfaceViews their surface and the camera its frames. Here: the screens. An
 * activity of the app that the app starts (explicit, or implicit through the manifest's filters) is
 * brought to the front of the one task as a phone does, singleTask and singleTop reuse their
 * activity with onNewIntent, a finished screen goes once the phone is quiet and hands its result
 * back; other apps' intents stay only recorded by Robolectric. settle() is the phone's time passing.
 */
public class Phone extends Application implements TestLifecycleApplication {

	private static final int RESUMED = 0, PAUSED = 1, STOPPED = 2;

	private static final class Screen {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity requester;
		int state = RESUMED;

		Screen(ActivityController<? extends Activity> controller, Intent intent, Activity requester) {
			this.controller = controller;
			this.intent = intent;
			this.requester = requester;
		}
	}

	/** The task, front last. */
	private static final List<Screen> screens = new ArrayList<Screen>();
	private static final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private static final Map<ComponentName, ServiceController<? extends Service>> services =
			new HashMap<ComponentName, ServiceController<? extends Service>>();
	private static int startId;
	private static final Random noise = new Random();
	private static Application app;
	private static ContentProviderController<Contacts> contacts;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		screens.clear();
		seen.clear();
		services.clear();
		startId = 0;
		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
		shadowOf((SensorManager) getSystemService(SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Audio.start();
	}

	/**
	 * Each test is a new start of the app's process: its static state begins as it does then, and
	 * as the system does when it binds an app that targets API 12 or lower, AsyncTask's default
	 * executor becomes the thread pool.
	 */
	private void freshProcess() {
		String[][] fields = {
			{"AccountData", "gAccountData"}, {"CallRecordData", "gCallRecordData"},
			{"MessageData", "gMessageData"}, {"KeyStoreManager", "gCAStore"}, {"KeyStoreManager", "gProxyStore"},
			{"ServiceMessenger", "gInstance"}, {"SecretKeyWrapper", "gInstance"}, {"ContextHolder", "applicationContext"},
			{"MainTabView", "theInstance"}, {"AccountView", "mPrivateKey"}, {"AccountView", "mProxyCerts"},
			{"SoundPlayer", "mSndPlayer"}, {"SoundPlayer", "mRingtonePlayer"}};
		for (String[] f : fields) {
			ReflectionHelpers.setStaticField(appClass(f[0]), f[1], null);
		}
		ReflectionHelpers.setStaticField(appClass("AccountView"), "mGlobalSettings", new Bundle());
		ReflectionHelpers.setStaticField(appClass("MainTabView"), "mIsStartedFromService", false);
		ReflectionHelpers.setStaticField(appClass("MainTabView"), "mViewIsVisible", false);
		ReflectionHelpers.setStaticField(appClass("MainViewController"), "mInCallSet", false);
		ReflectionHelpers.setStaticField(appClass("MessageDetailView"), "mViewIsVisible", false);
		if (getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
			// The platform's changes for newer targets stay off for the app, as the system decides by
			// its target; here the one the app meets: no preference listener told of a clear() (API 30).
			AppCompatCallbacks.install(new long[] {119147584L}, new long[0]);
		}
	}

	private static Class<?> appClass(String name) {
		try {
			return Class.forName("com.melletra.keywe." + name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	/**
	 * The phone is switched off at the end of a test: the surfaces go, so their drawing threads
	 * end, and the contacts provider shuts down.
	 */
	@Override
	public void afterTest(Method method) {
		for (Screen s : screens) {
			surfaces(s.controller.get().getWindow().getDecorView(), false);
		}
		contacts.shutdown();
	}

	/**
	 * Starts what the intent names, as a user does from the launcher (e.g. the app's launch intent),
	 * and returns the activity now in front, or null when the intent is for another app.
	 */
	public static Activity launch(Intent intent) {
		return show(intent, null);
	}

	/** The activity in front. */
	public static Activity front() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** The user presses Home: the launcher comes in front of the app, whose screen in front stops. */
	public static void home() {
		Screen top = screens.get(screens.size() - 1);
		pause(top);
		stop(top);
	}

	/** The app's running service of that class, or null if the app has not started it. */
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> service = services.get(new ComponentName(app, type));
		return service == null ? null : type.cast(service.get());
	}

	/** Lets up to 10 s of the phone's time pass, or less once it is quiet. */
	public static void settle() {
		settle(10000);
	}

	/**
	 * Lets the phone's time pass, its clock following the real one, until nothing is left to do
	 * (the main looper idle, no AsyncTask running, no screen to show) or maxMillis have passed. The
	 * accelerometer gives a reading on each round while a listener is registered. Finished screens
	 * go once the main looper is idle with no screen to show, as a phone destroys them once the next
	 * screen is idle, whatever runs in the background (a call's endless audio tasks).
	 */
	public static void settle(long maxMillis) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + maxMillis;
		long last = System.currentTimeMillis();
		int quiet = 0;
		int idle = 0;
		while (System.currentTimeMillis() < end) {
			long now = System.currentTimeMillis();
			boolean busy = !main.isIdle();
			main.idleFor(Duration.ofMillis(now - last));
			last = now;
			busy |= showStarted();
			idle = busy ? 0 : idle + 1;
			busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			accelerometer();
			quiet = busy ? 0 : quiet + 1;
			if ((idle < 20 || !removeFinished(true)) && quiet >= 20) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Shows the app's activities started since the last look; true if there was one. */
	private static boolean showStarted() {
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		List<Intent> started = ReflectionHelpers.getField(instrumentation, "startedActivities");
		List<ShadowActivity.IntentForResult> forResult =
				ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
		boolean shown = false;
		for (Intent intent : new ArrayList<Intent>(started)) {
			if (intent == null || !seen.add(intent)) {
				continue;
			}
			Activity requester = null;
			for (ShadowActivity.IntentForResult r : new ArrayList<ShadowActivity.IntentForResult>(forResult)) {
				if (r.intent == intent && r.requestCode >= 0) {
					requester = front();
				}
			}
			shown |= show(intent, requester) != null;
		}
		return shown;
	}

	private static Activity show(Intent intent, Activity requester) {
		ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
			return null;
		}
		ActivityInfo info = resolved.activityInfo;
		Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		Screen reused = null;
		// Only the manifest's launchMode is looked at, unlike Android. Intent flags such as
		// FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored here, and singleInstance
		// gets a new screen each time, as standard does.
		for (Screen s : screens) {
			boolean same = s.controller.get().getClass().getName().equals(info.name) && !s.controller.get().isFinishing();
			if (same && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
					|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && s == top)) {
				reused = s;
			}
		}
		if (reused != null) {
			// singleTask clears the screens above it.
			for (Screen s : screens.subList(screens.indexOf(reused) + 1, screens.size())) {
				s.controller.get().finish();
			}
			removeFinished(false);
			pause(reused);
			// A stopped screen gets onNewIntent here before onRestart and onStart. Android
			// restarts and starts it first, then delivers the intent just before onResume.
			reused.controller.newIntent(intent);
			resume(reused);
			return reused.controller.get();
		}
		if (top != null) {
			pause(top);
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(info.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The activity gets its own copy: the one the requester started stays as it was, for its result.
		// The screen in front has the window focus, as on the phone.
		Screen shown = new Screen(Robolectric.buildActivity(type, new Intent(intent)).setup().windowFocusChanged(true),
				intent, requester);
		screens.add(shown);
		surfaces(shown.controller.get().getWindow().getDecorView(), true);
		if (top != null) {
			stop(top);
		}
		return shown.controller.get();
	}

	/**
	 * Removes finished screens, handing each one's result to its requester, and resumes the one
	 * then in front if asked; true if there was one.
	 */
	private static boolean removeFinished(boolean resumeFront) {
		boolean removed = false;
		for (Screen s : new ArrayList<Screen>(screens)) {
			Activity activity = s.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			removed = true;
			pause(s);
			surfaces(activity.getWindow().getDecorView(), false);
			screens.remove(s);
			if (s.requester != null) {
				ShadowActivity finished = shadowOf(activity);
				shadowOf(s.requester).receiveResult(s.intent, finished.getResultCode(), finished.getResultIntent());
			}
			if (resumeFront && !screens.isEmpty() && !front().isFinishing()) {
				resume(screens.get(screens.size() - 1));
			}
			stop(s);
			s.controller.destroy();
		}
		return removed;
	}

	private static void pause(Screen s) {
		if (s.state == RESUMED) {
			s.controller.pause();
			s.state = PAUSED;
		}
	}

	/** Stops a paused screen. */
	private static void stop(Screen s) {
		if (s.state == PAUSED) {
			s.controller.stop();
			s.state = STOPPED;
		}
	}

	private static void resume(Screen s) {
		if (s.state == STOPPED) {
			s.controller.restart();
		}
		if (s.state != RESUMED) {
			s.controller.resume();
			s.state = RESUMED;
		}
	}

	/** Creates or destroys the surfaces of the SurfaceViews in a window. */
	private static void surfaces(View view, boolean create) {
		if (view instanceof SurfaceView) {
			Surfaces surface = Shadow.extract(view);
			if (create) {
				surface.create(view.getWidth(), view.getHeight());
			} else {
				surface.destroy();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				surfaces(group.getChildAt(i), create);
			}
		}
	}

	/**
	 * A reading of a phone lying still: gravity and a little noise. The app registers and
	 * unregisters its listener on the engine's thread; Robolectric's sensor manager is not safe
	 * across threads, so a reading that meets such a change is dropped, as a phone drops one.
	 */
	private static void accelerometer() {
		SensorManager sensors = (SensorManager) app.getSystemService(SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (shadowOf(sensors).getListeners().isEmpty()) {
			return;
		}
		float[] values = new float[3];
		for (int i = 0; i < 3; i++) {
			values[i] = (float) noise.nextGaussian() * 0.05f + (i == 2 ? SensorManager.GRAVITY_EARTH : 0);
		}
		try {
			// One reading is sent on each settle round, whatever rate the listener registered
			// with. A real sensor delivers at about the requested rate.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
		} catch (ConcurrentModificationException e) {
			// dropped: the listeners changed while it was sent
		}
	}

	/**
	 * Called by Services when the app starts a service: a service of the app is created on its
	 * first start, and what binds to it then gets its binder (Robolectric looks the binder up when
	 * bindService is called, and the app binds right after starting); each start is a start command.
	 * It is never destroyed, since its onDestroy ends the process.
	 */
	static void serviceStarted(Intent intent) {
		ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
		if (resolved == null || !app.getPackageName().equals(resolved.serviceInfo.packageName)) {
			return;
		}
		ComponentName name = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
		ServiceController<? extends Service> service = services.get(name);
		if (service == null) {
			try {
				service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service.create());
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
					service.get().onBind(intent));
		}
		service.startCommand(0, ++startId);
	}
}
