/*
 * Hooks for each Android activity lifecycle event, plus per-frame tick and draw, key presses, and
 * a query for whether the back key is handled.
 */
package game.engine;

import android.app.Activity;

interface ActivityCallbacks {
	void onCreate(Activity activity);
	void onDestroy(Activity activity);
	void onStart(Activity activity);
	void onStop(Activity activity);
	void onRestart(Activity activity);
	void onResume(Activity activity);
	void onPause(Activity activity);
	void onTick();
	void onDraw();
	boolean onKeyDown(int keyCode);
	boolean isBackHandled();
	void onKey(int keyCode);

}
