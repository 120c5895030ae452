/*
 * Publishes a local engine id provider backed by the node configuration property store. doStart
 * wraps that store in LocalEngineIdProviderImpl and registers it under
 * LOCAL_ENGINE_ID_PROVIDER_SID. No reference is kept between calls, and doStop does nothing.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProviderImpl;

public class NodeLocalEngineIdProviderActivator extends AutoBundleActivator {

    public NodeLocalEngineIdProviderActivator() {
        super(sids(
                NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID
        ), sids(
                NodeServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore propNodeStore = get(NodeServicesSids.NODE_CONF_PROP_NODE_STORE_SID);

        final LocalEngineIdProvider localEngineIdProvider = new LocalEngineIdProviderImpl(propNodeStore);
        register(localEngineIdProvider, NodeServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID);
    }

    /**
     * This activator holds no reference to the provider, so nothing is released here.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
    }
}
