package com.melritix.lanet.server.core.alerts2.sources;

/**
 * An alert source is an object that is responsible for capturing monitoring data and making it
 * available to the worker threads under the alert engine.  It does this under the context of being
 * a specific type, and works in conjunction with an {@link AlertSourceFactory}, which is responsible
 * for creating instances of alert sources (types) that may be created as {@link com.melritix.lanet.server.core.alerts2.worker.AlertWorkerThread}s'
 * receive new alert subscriptions (definitions)
 *
 * An {@link AlertSource} is also strongly-typed, so that the {@link com.melritix.lanet.server.core.alerts2.worker.AlertWorkerThread}s
 * are capable of ensuring that only valid listening will occur on registered {@link com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator}s
 *
 * @param <T> The type of event/data that will be passed down from this {@link AlertSource}
 */
public interface AlertSource<T> {

    /**
     * Get the {@link AlertSourceType} that this {@link AlertSource} implements
     *
     * @return The {@link AlertSourceType}
     */
    public AlertSourceType getSourceType();

    /**
     * Register a listener for this {@link AlertSource}.  When data is received, they will be passed along to all registered listeners
     *
     * @param listener The listener
     */
    public void register(AlertSourceListener<T> listener);

    /**
     * Unregister a listener for this {@link AlertSource}
     *
     * @param listener The listener
     */
    public void deregister(AlertSourceListener<T> listener);

    /**
     * Shutdown the source's dependencies (if applicable)
     */
    public void shutdown();

    /**
     * Notifications will be passed from the {@link AlertSource} down to a listener over this channel
     *
     * @param <T>
     */
    public interface AlertSourceListener<T> {

        /**
         * Process the data, with potential type responsibilities from the receiver
         *
         * @param data The data
         */
        public void processData(T data);
    }
}
