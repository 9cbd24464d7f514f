/*
 * Declares a queue contract of offer, poll, isEmpty and clear, with no implementation or rules
 * given here.
 */
package io.reactivex.internal.b;

public interface f<T> {

    boolean offer(T t);

    T poll();

    boolean isEmpty();

    void clear();
}
