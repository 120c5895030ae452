package com.melritix.commons.concurrent.progress;

import java.util.EventListener;

/**
 * This interface should be implemented to receive task progression
 * event notifications which are fired by a {@code Progressor}.
 * The task progression is given as a {@code double}, between 0.0 and 1.0.
 */
public interface ProgressListener extends EventListener {

    /**
     * Called when the task progression changes.
     *
     * @param event     the {@link ProgressEvent} containing the new task progression.
     */
    void progressChanged(ProgressEvent event);
}
