/*
 * Keeps the latest AnalyticsNodeNodeInfo by registering its own listener with a connection manager
 * and storing each info that listener receives.
 */
package com.melritix.lanet.analyticsnode.services.node;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * The implementation of the {@link AnalyticsNodeNodeInfoService} interface
 */
public class AnalyticsNodeNodeInfoServiceImpl implements AnalyticsNodeNodeInfoService
{
    /**
     * Null until the first event arrives; the connection manager shown sends one as soon as the
     * listener is added. Volatile so the listener's write is visible to other threads that call
     * getAnalyticsNodeNodeInfo.
     */
    private volatile AnalyticsNodeNodeInfo analyticsNodeNodeInfo;
    private AnalyticsNodeNodeConnectionListener listener = new AnalyticsNodeNodeConnectionListenerImpl();

    @Override
    public AnalyticsNodeNodeInfo getAnalyticsNodeNodeInfo()
    {
        return analyticsNodeNodeInfo;
    }

    @Override
    public void notifyForAddNodeConnectionListener(final AnalyticsNodeNodeConnectionManager analyticsNodeNodeConnectionManager) {

        checkNull(analyticsNodeNodeConnectionManager);
        analyticsNodeNodeConnectionManager.addNodeConnectionEventListener(listener);
    }

    private class AnalyticsNodeNodeConnectionListenerImpl implements AnalyticsNodeNodeConnectionListener
    {
        @Override
        public void nodeConnectionEvent(final AnalyticsNodeNodeInfo analyticsNodeNodeInfo)
        {
            checkNull(analyticsNodeNodeInfo);
            // Overwrites the outer field with each event, so only the most recent info is kept.
            AnalyticsNodeNodeInfoServiceImpl.this.analyticsNodeNodeInfo = analyticsNodeNodeInfo;
        }
    }
}
