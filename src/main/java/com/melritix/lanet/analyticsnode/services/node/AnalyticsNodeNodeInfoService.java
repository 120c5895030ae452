package com.melritix.lanet.analyticsnode.services.node;

/**
 * Interface to access the analytics node node information
 */
public interface AnalyticsNodeNodeInfoService
{
    AnalyticsNodeNodeInfo getAnalyticsNodeNodeInfo();

    /**
     * Implementations subscribe to the manager so getAnalyticsNodeNodeInfo follows its updates.
     */
    void notifyForAddNodeConnectionListener(AnalyticsNodeNodeConnectionManager analyticsNodeNodeConnectionManager);
}
