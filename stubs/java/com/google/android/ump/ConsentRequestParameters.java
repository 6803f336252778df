// Stand-in for Google UMP consent: consent is never required.
package com.google.android.ump;

public class ConsentRequestParameters {
	private ConsentRequestParameters() {}

	public static class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean v) { return this; }

		public Builder setAdMobAppId(String id) { return this; }

		public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
	}
}
