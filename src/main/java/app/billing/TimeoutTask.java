/*
 * When run against a Future that is neither done nor cancelled, cancels it with interruption,
 * passes a tag and message to zze.zzl, then runs the optional follow-up runnable; otherwise it
 * returns at once.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zze;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable runnable;

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        if (future.isDone() || future.isCancelled()) {
            return;
        }
        future.cancel(true);
        zze.zzl("BillingClient", "Async task is taking too long, cancel it!");
        if (runnable != null) {
            runnable.run();
        }
    }
}
