/*
 * Republishes the store registered under INITIALIZED_ALERT_STORE_SID as ALERT_STORE_SID.
 * NodeAlertStoreManagerActivator reads ALERT_STORE_SID, so it can only get that store after this
 * activator has run.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

public class NodeAlertStorePublisherActivator extends AutoBundleActivator {

    private FlowStore alertStore;

    public NodeAlertStorePublisherActivator() {
        // One required id and one provided id, which link the initialized store to the name other
        // activators ask for.
        super(
                sids(
                        INITIALIZED_ALERT_STORE_SID),
                sids(
                        ALERT_STORE_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final FlowStore alertStore = get(INITIALIZED_ALERT_STORE_SID);
        // The object obtained under the first id is registered as is under the second; nothing is
        // built or changed in between.
        register(alertStore, ALERT_STORE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Do nothing
    }
}
