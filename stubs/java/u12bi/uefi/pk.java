// Stand-in for a hidden start-up hook whose work the code does not show: it does nothing.
package u12bi.uefi;

import android.app.Activity;

public final class pk {
	private pk() {}

	public static void process(Activity activity) {}
}
