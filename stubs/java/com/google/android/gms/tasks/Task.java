// Stand-in for Play services tasks: a finished result handed to listeners.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already complete; success listeners get its result on the main thread. */
public class Task<T> {
	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
		return this;
	}
}
