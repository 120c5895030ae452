package com.melritix.commons.concurrent.progress;

/**
 * A dual interface representing both a {@link Runnable}
 * and a {@link Progressor} that indicates its advancement.
 *
 */
public interface ProgressRunnable extends Progressor, Runnable {
}
