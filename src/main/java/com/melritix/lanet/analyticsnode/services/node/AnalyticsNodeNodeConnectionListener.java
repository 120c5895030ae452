package com.melritix.lanet.analyticsnode.services.node;

/**
 * Interface for a listener that can be register with a {@link AnalyticsNodeNodeConnectionManager} to be notified when a node connection/disconnection
 * event happen
 */
public interface AnalyticsNodeNodeConnectionListener
{
    /**
     * Called with a new immutable snapshot each time the node state changes.
     */
    void nodeConnectionEvent(final AnalyticsNodeNodeInfo analyticsNodeNodeInfo);
}
