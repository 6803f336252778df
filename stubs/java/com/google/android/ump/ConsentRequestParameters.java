// Stand-in for Google UMP consent: consent is never required.
package com.google.android.ump;

public class ConsentRequestParameters {
	final boolean underAge;
	final String appId;

	private ConsentRequestParameters(Builder b) {
		underAge = b.underAge;
		appId = b.appId;
	}

	public static class Builder {
		private boolean underAge;
		private String appId;

		public Builder setTagForUnderAgeOfConsent(boolean v) { underAge = v; return this; }

		public Builder setAdMobAppId(String id) { appId = id; return this; }

		public ConsentRequestParameters build() { return new ConsentRequestParameters(this); }
	}
}
