/*
 * Callback for connection-property changes; the manager passes null when the properties are
 * deleted.
 */
package com.melritix.lanet.server.analytics.config;

public interface AnalyticsServerConnectionPropertiesChangeListener {

    void onConnectionPropertiesChanged(AnalyticsServerConnectionProperties newProperties);
}
