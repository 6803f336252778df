package webcompat;

import android.os.Build;

/**
 * Tells which WebView dark-mode settings the framework WebSettings of this device offers.
 */
public final class FeatureFlags {

	private FeatureFlags() {}

	public static boolean isFeatureSupported(String feature) {
		switch (feature) {
			case "FORCE_DARK": return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			case "ALGORITHMIC_DARKENING": return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
			default: return false; // FORCE_DARK_STRATEGY has no framework setting
		}
	}
}
