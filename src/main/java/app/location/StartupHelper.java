package app.location;

import android.app.Activity;

/**
 * Runs start-up work once the activity's window is attached: the task is posted to the decor
 * view and dropped when the activity is finishing or gone by then.
 */
public final class StartupHelper {

	private StartupHelper() {}

	public static void runWhenReady(final Activity activity, final Runnable task) {
		if (activity == null || task == null || activity.isFinishing() || activity.isDestroyed()) return;
		activity.getWindow().getDecorView().post(() -> {
			if (!activity.isFinishing() && !activity.isDestroyed()) task.run();
		});
	}
}
