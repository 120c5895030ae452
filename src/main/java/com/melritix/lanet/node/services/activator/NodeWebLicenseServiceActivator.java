package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.NODE_WEB_LICENSE_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.web.NodeWebLicenseService;
import com.melritix.lanet.node.web.NodeWebLicenseServiceImpl;

/**
 * Registers the holder of the license features and properties that the node license service
 * updates and the node's web layer reads.
 */
public final class NodeWebLicenseServiceActivator extends AutoBundleActivator {

    private NodeWebLicenseService webLicenseService;

    public NodeWebLicenseServiceActivator() {
        super(sids(), sids(NODE_WEB_LICENSE_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Empty until the node license service pushes the first license check result.
        webLicenseService = new NodeWebLicenseServiceImpl();
        register(webLicenseService, NODE_WEB_LICENSE_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        webLicenseService = null;
    }
}
