/*
 * Callback for changes to the analytics data source settings.
 */
package com.melritix.lanet.server.analytics.datasource;

public interface AnalyticsDataSourceListener {
    void analyticsDataSourceEvent(final AnalyticsDataSourceEvent event);
}
