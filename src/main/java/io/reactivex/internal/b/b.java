package io.reactivex.internal.b;

/**
 * Marker interface that joins Disposable with QueueFuseable and adds no members.
 */
public interface b extends io.reactivex.disposables.Disposable, io.reactivex.internal.fuseable.QueueFuseable {
}
