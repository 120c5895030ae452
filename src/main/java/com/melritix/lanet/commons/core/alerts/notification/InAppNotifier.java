/*
 * Forwards dispatched alert lists to registered AlertListeners through an EventDispatcher's
 * dispatching proxy while its config is enabled. A ShutdownSynchronizer brackets every public
 * operation: after close, config and listener changes throw while dispatched alerts are dropped
 * silently.
 */
package com.melritix.lanet.commons.core.alerts.notification;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.AlertSource;
import com.melritix.lanet.commons.core.alerts.alert.Alert;

import java.util.List;

public class InAppNotifier implements Notifier, AlertSource {

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * Volatile so a config set on one thread is seen by the next dispatch on another.
     */
    private volatile InAppNotifierConfig config;

    private final EventDispatcher<AlertListener> dispatcher = new EventDispatcher<>(AlertListener.class);

    public InAppNotifier(InAppNotifierConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        this.config = config;
    }

    public void setConfig(InAppNotifierConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        if (!shutdown.acquire()) {
            throw new IllegalStateException("in-app notifier is closed");
        }

        try {
            this.config = config;
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void addAlertListener(AlertListener listener) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("in-app notifier is closed");
        }

        try {
            dispatcher.addListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void removeAlertListener(AlertListener listener) {
        if (!shutdown.acquire()) {
            throw new IllegalStateException("in-app notifier is closed");
        }

        try {
            dispatcher.removeListener(listener);
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void alertsDispatched(List<Alert> alerts) {
        if (!shutdown.acquire()) {
            return;
        }

        try {
            // Checked on every call, so disabling takes effect with the next alert list; nothing
            // is held back while disabled.
            if (config.isEnabled()) {
                dispatcher.getDispatchingProxy().alertsDispatched(alerts);
            }
        } finally {
            shutdown.release();
        }
    }

    @Override
    public void close() {
        // When shutdown() reports true, the synchronizer is waited on before the dispatcher is
        // closed.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();

            dispatcher.close();
        }
    }
}
