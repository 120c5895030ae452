package com.melritix.commons.concurrent.progress;

import java.util.concurrent.Callable;

/**
 * A dual interface representing both a {@link Callable} that supports
 * returning a result and throwing an exception,
 * and a {@link Progressor} that indicates its advancement.
 *
 */
public interface ProgressCallable<T> extends Progressor, Callable<T> {
}
