/*
 * At start, registers a new AnalyticsNodeNodeInfoServiceImpl under the node info service SID. It
 * reads no other services and does nothing at stop.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoServiceImpl;
import com.melritix.lanet.common.service.AutoBundleActivator;

public class AnalyticsNodeNodeInfoServiceActivator extends AutoBundleActivator {

    public AnalyticsNodeNodeInfoServiceActivator() {
        // The HTTP and connection manager activators list the SID registered here among the
        // services they read with get.
        super(sids(),
                sids(AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID));
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStart(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        // The instance is not kept in a field, which is why doStop has nothing to release.
        register(new AnalyticsNodeNodeInfoServiceImpl(), AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID);
    }

    /* (non-Javadoc)
     * @see com.melritix.lanet.common.service.AutoBundleActivator#doStop(com.melritix.commons.service.registry.BundleContext)
     */
    @Override
    public void doStop(BundleContext context) throws Exception {

    }

}
