/*
 * Chooses and publishes the node's dynamic custom application manager. On start it reads a boolean
 * property, builds either the working manager or a disabled variant, and registers the result
 * under the manager service id. On stop it closes that same instance and drops the reference. The
 * constructor names no services to fetch and one service id to provide.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeDisabledDynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeDynamicCustomApplicationManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NodeDynamicCustomApplicationManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    private DynamicCustomApplicationManager customApplicationManager;

    public NodeDynamicCustomApplicationManagerActivator() {
        super(sids(),
                sids(NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Defaults to true, so the working manager is chosen when "cache.application.enabled" is
        // absent. Only an explicit false selects the disabled manager.
        boolean isDynamicCustomApplicationEnabled =
                ApplicationProperties.getBooleanProperty("cache.application.enabled", true);

        if (isDynamicCustomApplicationEnabled) {
            LOGGER.info("Dynamic Custom Application is enabled.");

            customApplicationManager = new NodeDynamicCustomApplicationManager();
        } else {
            LOGGER.info("Dynamic Custom Application is disabled.");

            customApplicationManager = new NodeDisabledDynamicCustomApplicationManager();
        }

        // Both branches register under the same id. The resolver activator fetches whichever
        // variant was chosen through that id without knowing which one it is.
        register(customApplicationManager, NodeServicesSids.NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        customApplicationManager.close();

        customApplicationManager = null;
    }
}
