package com.melritix.lanet.analyticsnode.services.node;

/**
 * Interface for information about the {@link com.melritix.lanet.analyticsnode.AnalyticsNode} node connection information
 */
public interface AnalyticsNodeNodeConnectionManager
{
    /**
     * Get the analytics node node information for analytics node
     *
     * @return analytics node information
     */
    AnalyticsNodeNodeInfo getAnalyticsNodeNodeInfo();

    /**
     * Add event listeners for a Analytics node node event
     *
     * @param listener A {@link AnalyticsNodeNodeConnectionListener}
     */
    void addNodeConnectionEventListener(final AnalyticsNodeNodeConnectionListener listener);

    /**
     * Remove event listeners for event of Analytics Node
     *
     * @param listener A {@link AnalyticsNodeNodeConnectionListener}
     */
    void removeNodeConnectionEventListener(final AnalyticsNodeNodeConnectionListener listener);
}
