// Stand-in for Play services tasks: a finished result handed to listeners.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
	void onSuccess(T result);
}
