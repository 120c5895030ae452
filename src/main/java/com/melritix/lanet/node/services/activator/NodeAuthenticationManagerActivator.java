/*
 * Builds an authentication manager from the node configuration property store and registers it as
 * the node's authentication manager service. doStart creates and registers the manager, and doStop
 * only drops the reference to it.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.web.security.AuthenticationManagerImpl;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeAuthenticationManagerActivator extends AutoBundleActivator {

    private AuthenticationManagerImpl nodeLoginManager;

    /**
     * Declares one input, the node configuration property store that doStart reads with get, and
     * one output, the authentication manager registered at the end of doStart.
     */
    public NodeAuthenticationManagerActivator() {
        super(sids(NODE_CONF_PROP_NODE_STORE_SID),
              sids(NODE_AUTHENTICATION_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        nodeLoginManager = new AuthenticationManagerImpl(
                get(NODE_CONF_PROP_NODE_STORE_SID)
        );

        register(nodeLoginManager, NODE_AUTHENTICATION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        nodeLoginManager = null;
    }
}
