// Stand-in for Google UMP consent: consent is never required.
package com.google.android.ump;

public class FormError {
	public FormError(int code, String message) {}
}
