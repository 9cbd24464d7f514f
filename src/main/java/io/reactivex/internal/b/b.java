package io.reactivex.internal.b;

/**
 * Marker interface that joins io.reactivex.b.b with c and adds no members.
 */
public interface b extends io.reactivex.b.b, c {
}
