package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;

/**
 * The purpose of the AlertSourceFactory is to create instances of {@link AlertSource}s
 * to work on an {@link com.melritix.lanet.server.core.alerts2.worker.AlertWorkerThread}
 */
public interface AlertSourceFactory {

    /**
     * Create an {@link AlertSource} based on the respective {@link AlertSourceType}
     *
     * @param type The type
     * @return The source
     */
    public AlertSource<?> createAlertSource(AlertSourceType type) throws UnsupportedOperationException;

    /**
     * Create an {@link AlertSource} based on the given type, will determine the {@link AlertSourceType}
     * based on the given {@link EventGenerator}
     *
     * @param eventGenerator The event generator
     * @return The source
     */
    public AlertSource<?> createAlertSource(EventGenerator<?, ?> eventGenerator) throws UnsupportedOperationException;

}
