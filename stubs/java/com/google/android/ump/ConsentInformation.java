// Stand-in for Google UMP consent: consent is never required.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
	final class ConsentStatus {
		/**
		 * Unlike UMP, this stub has no OBTAINED status.
		 */
		public static final int UNKNOWN = 0, NOT_REQUIRED = 1, REQUIRED = 2;

		private ConsentStatus() {}
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

	boolean isConsentFormAvailable();

	int getConsentStatus();
}
