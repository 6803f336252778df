/*
 * Runnable that, when run, interrupts a Future that is still pending, logs a warning under the
 * BillingClient tag and then invokes an optional callback. A future that has already finished or
 * been cancelled makes it do nothing.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzc;

import java.util.concurrent.Future;

// Cancels the task if it is still running and then runs the timeout callback.
public final class CancelTimeoutTask implements Runnable {
    public final Future future;
    public final Runnable timeoutCallback;

    public CancelTimeoutTask(Future future, Runnable timeoutCallback) {
        this.future = future;
        this.timeoutCallback = timeoutCallback;
    }

    @Override
    public final void run() {
        Future task = this.future;
        if(!task.isDone() && !task.isCancelled()) {
            Runnable callback = this.timeoutCallback;
            // Passing true lets cancel interrupt the worker thread if the task has already
            // started.
            task.cancel(true);
            zzc.zzo("BillingClient", "Async task is taking too long, cancel it!");
            if(callback != null) {
                callback.run();
            }
        }
    }
}
