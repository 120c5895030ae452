/*
 * Chooses between an enabled and a disabled dynamic custom application manager based on one node
 * property. It publishes the chosen manager as a service. The choice is made once in doStart, so
 * changing the property later has no effect until the activator is started again. Both
 * implementations are stored in the same DynamicCustomApplicationManager field, and stop closes
 * whichever one was created.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeDisabledDynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeDynamicCustomApplicationManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNodeDynamicCustomApplicationManagerActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private DynamicCustomApplicationManager customApplicationManager;

    public AnalyticsNodeDynamicCustomApplicationManagerActivator() {
        // Depends only on the analytics node properties service, which supplies the on/off flag.
        super(sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID}),
                sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeProperties analyticsNodeProperties = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID);

        // The default is true, so the feature is enabled unless cache.application.enabled is
        // explicitly set to a false value.
        boolean isDynamicCustomApplicationEnabled = analyticsNodeProperties.getBooleanProperty(
                "cache.application.enabled", true);

        // Whichever branch runs, exactly one manager is created and logged, so consumers of the
        // SID always find an implementation and need no null check.
        if (isDynamicCustomApplicationEnabled) {
            LOGGER.info("Dynamic Custom Application is enabled.");
            this.customApplicationManager = new NodeDynamicCustomApplicationManager();
        } else {
            LOGGER.info("Dynamic Custom Application is disabled.");
            this.customApplicationManager = new NodeDisabledDynamicCustomApplicationManager();
        }

        // The service is registered under the same SID in both cases, so consumers cannot tell
        // from the lookup which variant they received.
        register(this.customApplicationManager, AnalyticsNodeServicesSids.ANALYTICS_NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Closes whichever implementation doStart chose, then clears the field.
        customApplicationManager.close();
        customApplicationManager = null;
    }
}
