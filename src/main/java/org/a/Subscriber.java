package org.a;

/**
 * Reactive Streams consumer; onError and onComplete are terminal and exclusive.
 */
public interface Subscriber<T> {

    void onSubscribe(org.reactivestreams.Subscription phyleSubscription);
    void onNext(T item);
    void onError(Throwable throwable);
    void onComplete();
}
