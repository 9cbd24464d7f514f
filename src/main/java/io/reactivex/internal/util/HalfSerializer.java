/*
 * Keeps onNext calls and one terminal event from overlapping on a Subscriber by sharing a wip
 * counter and an AtomicThrowable among the three methods. onNext delivers only if it can move wip
 * from 0 to 1, and otherwise drops the value. onError and onComplete increment wip and emit only
 * when it was 0.
 */
package io.reactivex.internal.util;

import java.util.concurrent.atomic.AtomicInteger;

public final class HalfSerializer {

    public static <T> void onNext(final org.reactivestreams.Subscriber<? super T> s, final T value, final AtomicInteger wip, final AtomicThrowable error) {
        if (wip.get() == 0 && wip.compareAndSet(0, 1)) {
            s.onNext(value);

            // A non-zero result means a terminal call arrived during delivery, so the terminal
            // signal is emitted here instead.
            if (wip.decrementAndGet() != 0) {
                Throwable ex = error.terminate();
                if (ex != null) {
                    s.onError(ex);
                } else {
                    s.onComplete();
                }
            }
        }
    }

    public static void onError(final org.reactivestreams.Subscriber<?> s, final Throwable ex,
                         final AtomicInteger wip, final AtomicThrowable error) {
        if (error.addThrowable(ex)) {
            // If an onNext is running, it sees wip above zero after its decrement and reports the
            // stored error itself.
            if (wip.getAndIncrement() == 0) {
                s.onError(error.terminate());
            }
        } else {
            io.reactivex.plugins.RxJavaPlugins.onError(ex);
        }
    }

    public static void onComplete(final org.reactivestreams.Subscriber<?> s,
                         final AtomicInteger wip, final AtomicThrowable error) {
        if (wip.getAndIncrement() == 0) {
            Throwable ex = error.terminate();
            if (ex != null) {
                s.onError(ex);
            } else {
                s.onComplete();
            }
        }
    }
}
