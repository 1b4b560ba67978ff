package game.engine;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Hands the activity's lifecycle on to every ActivityCallbacks listener it holds. main calls it
 * from its own lifecycle methods; back is handled when any listener takes it.
 */
public class ActivityHub {

	private static ActivityHub instance;

	private final ArrayList<ActivityCallbacks> listeners = new ArrayList<ActivityCallbacks>();
	private boolean stopped = false;

	public static ActivityHub getInstance() {
		if (instance == null) {
			instance = new ActivityHub();
		}
		return instance;
	}

	/** The activity has been set up: listeners get onCreate. */
	public static void attach(Activity activity) {
		ActivityHub hub = getInstance();
		hub.stopped = false;
		for (ActivityCallbacks l : hub.listeners) {
			l.onCreate(activity);
		}
	}

	void addListener(ActivityCallbacks listener) {
		listeners.add(listener);
	}

	/** True when a listener takes the back key; false when none does. */
	public boolean handleBack() {
		for (ActivityCallbacks l : listeners) {
			if (l.isBackHandled()) {
				return true;
			}
		}
		return false;
	}

	/** A start after a stop is a restart, which listeners hear of first. */
	public void start(Activity activity) {
		for (ActivityCallbacks l : listeners) {
			if (stopped) {
				l.onRestart(activity);
			}
			l.onStart(activity);
		}
		stopped = false;
	}

	public void resume(Activity activity) {
		for (ActivityCallbacks l : listeners) {
			l.onResume(activity);
		}
	}

	public void pause(Activity activity) {
		for (ActivityCallbacks l : listeners) {
			l.onPause(activity);
		}
	}

	public void stop(Activity activity) {
		for (ActivityCallbacks l : listeners) {
			l.onStop(activity);
		}
		stopped = true;
	}

	public void detach(Activity activity) {
		for (ActivityCallbacks l : listeners) {
			l.onDestroy(activity);
		}
	}
}
