/*
 * Reads the NetFlow and sFlow collector ports once, at construction, from the analytics node
 * properties and keeps them in final fields. Later calls to the getters return those stored values
 * and never consult the properties again.
 */
package com.melritix.lanet.analyticsnode.main;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsNodeSettingsImpl implements AnalyticsNodeSettings {
    private static final String NETFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.netflow.port";
    private static final String SFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.sflow.port";

    /**
     * Fallback values handed to getIntProperty in the constructor alongside the matching property
     * key.
     */
    private static final int DEFAULT_NETFLOW_PORT = 2055;
    private static final int DEFAULT_SLOW_PORT = 6343;

    private final int netflowExportPort;
    private final int sflowExportPort;

    public AnalyticsNodeSettingsImpl(AnalyticsNodeProperties properties) {
        // A null properties object is rejected before either port is read.
        ValidationUtils.checkNull(properties);

        this.netflowExportPort = properties.getIntProperty(NETFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_NETFLOW_PORT);
        this.sflowExportPort = properties.getIntProperty(SFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_SLOW_PORT);
    }

    @Override
    public int getNetflowPort() {
        return netflowExportPort;
    }

    @Override
    public int getSflowPort() {
        return sflowExportPort;
    }
}
