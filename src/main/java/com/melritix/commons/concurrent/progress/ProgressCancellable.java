package com.melritix.commons.concurrent.progress;

import com.melritix.commons.concurrent.Cancellable;

/**
 * A view on a {@link ProgressCallable} that provides support for cancellation.
 *
 */
public interface ProgressCancellable<T> extends ProgressCallable<T>, Cancellable<T> {

}
