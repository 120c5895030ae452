/*
 * Publishes NodeLogsService, built from the file locations and the node application version
 * manager. doStart passes both lookups straight into the constructor and registers the result.
 * doStop releases nothing, and the instance stays in the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.web.NodeLogsService;

public class NodeLogsServiceActivator extends AutoBundleActivator {

    /**
     * Package-private, and set only by doStart.
     */
    NodeLogsService nodeLogsService;

    public NodeLogsServiceActivator() {
        super(sids(
                NodeServicesSids.FILE_LOCATIONS_SID,
                NodeServicesSids.NODE_APP_VERSION_MANAGER_SID
        ), sids(
                NodeServicesSids.NODE_LOGS_SERVICE_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        nodeLogsService = new NodeLogsService(
                get(NodeServicesSids.FILE_LOCATIONS_SID),
                get(NodeServicesSids.NODE_APP_VERSION_MANAGER_SID));
        register(nodeLogsService, NodeServicesSids.NODE_LOGS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
