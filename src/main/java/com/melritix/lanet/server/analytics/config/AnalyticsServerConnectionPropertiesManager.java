/*
 * Lifecycle and access contract for the stored analytics-server connection properties. start loads
 * them, updates and deletes persist the change and notify registered listeners, and close saves
 * them.
 */
package com.melritix.lanet.server.analytics.config;

import com.melritix.commons.propnode.store.PropNodeStoreException;

public interface AnalyticsServerConnectionPropertiesManager {

    void start();

    void close() throws PropNodeStoreException;

    AnalyticsServerConnectionProperties getProperties();

    void updateProperties(AnalyticsServerConnectionProperties newProperties) throws PropNodeStoreException;

    AnalyticsServerConnectionProperties deleteProperties() throws PropNodeStoreException;

    void addPropertiesChangeListener(AnalyticsServerConnectionPropertiesChangeListener changeListener);

    void removePropertiesChangeListener(AnalyticsServerConnectionPropertiesChangeListener changeListener);
}
