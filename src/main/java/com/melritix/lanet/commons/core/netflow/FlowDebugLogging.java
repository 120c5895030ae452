package com.melritix.lanet.commons.core.netflow;

public class FlowDebugLogging {

    public static final String FLOW_DEBUG_LOGGING_ID =  "***FlowDebugLogging*** ";
    public static final String FLOW_NODE_DISTRIBUTION_DEBUG_LOGGING_ID = "***FlowNodeDistributionDebugLogging*** ";
    /**
     * These are compile-time constants, which get inlined into the classes that read them.
     * Changing one means recompiling every such class.
     */
    public static final boolean SHOW_SYSTEM_VIEW_SEGMENT_CREATION_STATISTICS = false;
    public static final boolean SHOW_FLOW_DEVICE_VIEW_REFRESH_INVOCATIONS = false;
    public static final boolean SHOW_FLOW_NODE_DISTRIBUTION_INVOCATIONS = false;

}
