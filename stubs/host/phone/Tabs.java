/*
 * Keeps one activity controller per tab id, in launch order, and steps each child through pause,
 * stop, restart and resume so it matches the parent's last dispatched state.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's LocalActivityManager, which under Robolectric launches no child. Each
 * tab's activity is built with Robolectric's ActivityController, has the tab activity as its parent
 * and follows its state as on a phone: created and started when its tab is first shown, resumed
 * while it is the current tab of a resumed parent, paused when another tab is shown, and stopped
 * and destroyed with the parent. TabHost gets the child's window, which is attached nowhere else.
 * Robolectric's own stand-ins for TabActivity, TabHost and TabSpec (which keep the tabs to
 * themselves and show no content) give way to the platform's classes, as on a phone: Host, Spec and
 * Group below shadow nothing.
 */
@Implements(LocalActivityManager.class)
public class Tabs {

	private static final int CREATED = 0, STARTED = 1, RESUMED = 2;

	private static final class Child {
		final ActivityController<? extends Activity> controller;
		int state = STARTED;

		Child(ActivityController<? extends Activity> controller) {
			this.controller = controller;
		}
	}

	@RealObject
	private LocalActivityManager realObject;
	private final Map<String, Child> children = new LinkedHashMap<String, Child>();
	private String current;
	private int parentState = CREATED;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Child child = children.get(id);
		if (current != null && !current.equals(id) && parentState == RESUMED) {
			moveTo(children.get(current), STARTED);
		}
		if (child == null) {
			Class<? extends Activity> type;
			try {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			child = new Child(Robolectric.buildActivity(type, intent));
			shadowOf(child.controller.get()).setParent(ReflectionHelpers.<Activity>getField(realObject, "mParent"));
			// Each child is always created with no saved state, unlike the platform, which hands a
			// child the state it restored through dispatchCreate.
			child.controller.create().start().postCreate(null);
			children.put(id, child);
			if (parentState == RESUMED) {
				moveTo(child, RESUMED);
			}
		} else {
			// An id that was already launched keeps its first activity, and the intent passed now
			// is ignored, whereas the platform delivers it through onNewIntent or relaunches the
			// activity.
			moveTo(child, parentState);
		}
		current = id;
		return child.controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		Child child = children.get(id);
		return child == null ? null : child.controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : getActivity(current);
	}

	@Implementation
	protected String getCurrentId() {
		return current;
	}

	@Implementation
	protected void dispatchResume() {
		parentState = RESUMED;
		if (current != null) {
			moveTo(children.get(current), RESUMED);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		parentState = STARTED;
		if (current != null) {
			moveTo(children.get(current), STARTED);
		}
	}

	@Implementation
	protected void dispatchStop() {
		parentState = CREATED;
		for (Child child : children.values()) {
			moveTo(child, CREATED);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (Child child : children.values()) {
			moveTo(child, CREATED);
			child.controller.destroy();
		}
		children.clear();
		current = null;
	}

	private static void moveTo(Child child, int state) {
		ActivityController<? extends Activity> c = child.controller;
		if (child.state == RESUMED && state < RESUMED) {
			c.pause();
		}
		if (child.state >= STARTED && state == CREATED) {
			c.stop();
		}
		if (child.state == CREATED && state >= STARTED) {
			c.restart();
		}
		if (child.state < RESUMED && state == RESUMED) {
			c.resume().postResume();
		}
		child.state = state;
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Group extends Activities.Group {
	}
}
