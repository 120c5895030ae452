package com.melritix.lanet.client.ui.topology.system;

public class SystemTopologyPanelDebugLogging {
    // Prefix for topology performance log messages.
    public static final String SYSTEM_TOPOLOGY_PANEL_LOGGING_ID = "***SystemTopologyPanel*** ";
    /**
     * This is a compile-time constant, so code reading it gets the value fixed when compiled.
     */
    public static final boolean SHOW_PERFORMANCE_METRICS = false;
}
