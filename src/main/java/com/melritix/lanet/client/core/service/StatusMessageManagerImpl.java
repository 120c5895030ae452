/*
 * Keeps a list of status message listeners and broadcasts each new status message to all of them.
 * setStatusMessage checks its arguments, wraps them in one StatusMessageEvent and hands a task to
 * the EDT serial executor, and that task calls statusMessageChanged on each listener. Listeners
 * may be added or removed from any thread, even from inside a callback, because the list is
 * copy-on-write.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.status.StatusMessageEvent;
import com.melritix.lanet.client.ui.status.StatusMessageListener;
import com.melritix.lanet.client.ui.status.StatusMessageSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @see StatusMessageManager
 */
public class StatusMessageManagerImpl implements StatusMessageManager {

    /*
     * ***********************************************************************************************************************************************************
     * =================================================================== INSTANCE
     * ===================================================================
     * ***********************************************************************************************************************************************************
     */

    /** List of listeners. */
    private final List<StatusMessageListener> listeners = new CopyOnWriteArrayList<StatusMessageListener>();

    /*
     * ***********************************************************************************************************************************************************
     * ================================================================= CONSTRUCTOR
     * ==================================================================
     * ***********************************************************************************************************************************************************
     */

    /**
     * Public default constructor.
     */
    public StatusMessageManagerImpl() {
        // Do nothing
    }

    /*
     * ***********************************************************************************************************************************************************
     * ===================================================================== PUBLIC
     * =====================================================================
     * ***********************************************************************************************************************************************************
     */

    /**
     * Adds the listener.
     *
     * @see com.melritix.lanet.client.core.service.StatusMessageManager#addListener(com.melritix
     * .lanet.client.ui.status.StatusMessageListener)
     */
    @Override
    public void addListener(final StatusMessageListener listener) {
        // Duplicates are allowed: a listener added twice sits in the list twice and is called
        // twice for each message.
        this.listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(final StatusMessageListener listener) {
        // Only the first matching entry is removed, so a listener added twice needs two removals;
        // removing a listener that is not in the list leaves the list unchanged.
        this.listeners.remove(listener);
    }

    @Override
    public void setStatusMessage(final StatusMessageSource source, final String message) {
        // Both checks run on the caller's thread, before any task is queued.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(message);

        // One event object is built here, and the same instance is passed to every listener.
        final StatusMessageEvent statusMessageEvent = new StatusMessageEvent(source, message);

        // Listeners are notified on the event dispatch thread
        final Runnable publishTask = new Runnable() {
            @Override
            public void run() {
                // The loop runs over a snapshot taken when it starts, so listeners added or
                // removed during dispatch do not affect this message and cause no
                // ConcurrentModificationException.
                for (final StatusMessageListener listener : listeners) {
                    listener.statusMessageChanged(statusMessageEvent);
                }
            }
        };

        // The task is only queued here, and setStatusMessage returns without waiting for the
        // listeners to run.
        SerialExecutors.EDT_EXECUTOR.execute(publishTask);
    }
}
