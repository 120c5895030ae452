package com.melritix.commons.concurrent.progress;

import com.melritix.commons.concurrent.EventDispatcher;

/**
 * A {@code ProgressCallable} whose progress is driven by the events received
 * by its updating listener. Each received event updates the progress of this
 * callable and is re-dispatched to its own listeners with this callable as
 * the event source.
 */
public abstract class ListenerProgressCallable<T> implements ProgressCallable<T> {

    private final EventDispatcher<ProgressListener> eventDispatcher = new EventDispatcher<>(ProgressListener.class);

    /**
     * One listener instance is handed to every caller, so every Progressor it is attached to
     * drives the same progress value.
     */
    private final ProgressListener listener = new Listener();

    /**
     * Volatile so that getProgress, from any thread, sees the value last written by the updating
     * listener.
     */
    private volatile double progress;

    /**
     * Returns a Listener which can be used by a {@code Progressor}.
     * @return a Listener which can be used by a {@code Progressor}.
     */
    public ProgressListener getUpdatingListener() {
        return listener;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    @Override
    public void addProgressListener(ProgressListener progressListener) {
        if (progressListener == null) {
            throw new IllegalArgumentException("progressListener is null");
        }
        eventDispatcher.addListener(progressListener);
    }

    @Override
    public void removeProgressListener(ProgressListener progressListener) {
        if (progressListener == null) {
            throw new IllegalArgumentException("progressListener is null");
        }
        eventDispatcher.removeListener(progressListener);
    }


    private class Listener implements ProgressListener {
        @Override
        public void progressChanged(ProgressEvent event) {
            if (event == null) {
                throw new IllegalArgumentException("event is null");
            }
            double progress = event.getProgress();
            // Stored before re-dispatch so that listeners calling getProgress see the new value.
            // The re-dispatched event carries only the progress, so the incoming event's messages
            // are dropped.
            ListenerProgressCallable.this.progress = progress;
            eventDispatcher.getDispatchingProxy().progressChanged(
            		new ProgressEvent(ListenerProgressCallable.this, progress));
        }
    }
}
