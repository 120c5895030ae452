package com.melritix.lanet.client.ui.wizard.discover;

/**
 * Listener for cancellable runner start/cancel/finish events.
 */
public interface CancellableRunnerListener {
    /**
     * Called to notify the listener that a task has been started.
     */
    void taskStarted();

    /**
     * Called to notify the listener that a task should cancel its current operation
     */
    void taskCanceledRequested();

    /**
     * Called to notify the listener that a task has finished (either regularly, or after cancellation)
     */
    void taskFinished();
}
