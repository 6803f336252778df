// Stand-in for Google UMP consent: consent is never required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Every update finds consent not required and no form to show; results come on the main thread. */
public final class UserMessagingPlatform {
	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	private static final Handler main = new Handler(Looper.getMainLooper());

	private static final ConsentInformation info = new ConsentInformation() {
		private int status = ConsentStatus.UNKNOWN;

		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
			// Ignores params and never calls onFailure, unlike UMP, which asks its server.
			status = ConsentStatus.NOT_REQUIRED;
			main.post(onSuccess::onConsentInfoUpdateSuccess);
		}

		@Override
		public boolean isConsentFormAvailable() { return false; }

		@Override
		public int getConsentStatus() { return status; }
	};

	private UserMessagingPlatform() {}

	public static ConsentInformation getConsentInformation(Context context) { return info; }

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
			OnConsentFormLoadFailureListener onFailure) {
		// Always fails here, whereas UMP would load the form.
		main.post(() -> onFailure.onConsentFormLoadFailure(new FormError(0, "No consent form: consent is not required.")));
	}
}
