package com.melritix.lanet.commons.main;

/**
 * Used by a JMX client to shut down the service.
 */
public interface ShutdownMonitorMXBean
{
    /**
     * JmxShutdownMain looks the bean up by this exact name, so the MBean must be registered under
     * it.
     */
    String JMX_OBJECT_NAME = "com.melritix" + ":type=ShutdownMonitor";

    /**
     * Shuts down the service
     */
    void shutdown();
}
