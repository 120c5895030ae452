package com.melritix.commons.concurrent.progress;

import net.jcip.annotations.ThreadSafe;

/**
 * Defines the notion of a predetermined finitely-long activity of progress.
 * The advancement of progress is given as a {@code double}, between 0.0 and 1.0.
 *
 */
@ThreadSafe
public interface Progressor {

    /**
     * Returns the task progression.
     * @return the task progression.
     */
    double getProgress();

    /**
     * Add a ProgressListener to the Progressor.
     * @param progressListener the ProgressListener listener.
     */
    void addProgressListener(ProgressListener progressListener);

    /**
     * Remove a ProgressListener from the Progressor.
     * @param progressListener the ProgressListener listener.
     */
    void removeProgressListener(ProgressListener progressListener);

}
