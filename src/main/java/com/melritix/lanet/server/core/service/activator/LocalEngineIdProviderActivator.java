/*
 * Registers a LocalEngineIdProviderImpl backed by the application property node store under
 * LOCAL_ENGINE_ID_PROVIDER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProviderImpl;

public class LocalEngineIdProviderActivator extends AutoBundleActivator {

    public LocalEngineIdProviderActivator() {
        super(sids(APP_PROP_NODE_STORE_SID), sids(LOCAL_ENGINE_ID_PROVIDER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final PropNodeStore propNodeStore = get(APP_PROP_NODE_STORE_SID);
        // The provider is not kept in a field, so doStop has nothing to release and stays empty.
        register(new LocalEngineIdProviderImpl(propNodeStore), LOCAL_ENGINE_ID_PROVIDER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {

    }
}
