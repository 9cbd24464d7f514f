/*
 * Both helpers branch on sign. createQueue builds an SpscLinkedArrayQueue sized -type for a
 * negative type and an SpscArrayQueue of capacity type otherwise. request asks for Long.MAX_VALUE
 * for a negative prefetch and for prefetch items otherwise, so -16 gives a linked queue built with
 * 16.
 */
package io.reactivex.internal.util;

import io.reactivex.internal.queue.SpscArrayQueue;
import io.reactivex.internal.queue.SpscLinkedArrayQueue;

public final class f {

    public static <T> io.reactivex.internal.fuseable.SimpleQueue<T> createQueue(int type) {
        if (type < 0) {
            return new SpscLinkedArrayQueue<T>(-type);
        }
        return new SpscArrayQueue<T>(type);
    }

    public static void request(org.reactivestreams.Subscription s, int prefetch) {
        s.request(prefetch < 0 ? Long.MAX_VALUE : prefetch);
    }
}
