package webcompat;

import android.webkit.WebSettings;

/**
 * Applies the dark-mode settings that FeatureFlags reports as supported.
 */
public final class WebSettingsHelper {

	private WebSettingsHelper() {}

	@SuppressWarnings("deprecation")
	public static void setForceDark(WebSettings settings, int mode) {
		settings.setForceDark(mode);
	}

	// The framework has no strategy setting; FeatureFlags reports it unsupported, so this is not reached.
	public static void setForceDarkStrategy(WebSettings settings, int strategy) {
	}

	public static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allowed) {
		settings.setAlgorithmicDarkeningAllowed(allowed);
	}
}
