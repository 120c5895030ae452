/*
 * Creates the WAN service from the user defined entity properties and the hierarchy monitor model,
 * registers it under WAN_SERVICE_SID, and calls its shutdown when the bundle stops.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.HIERARCHY_MONITOR_MODEL_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.WAN_SERVICE_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.core.wan.WanServiceImpl;

/**
 * Registers the WAN service, which tells WAN interfaces from the user defined entity properties and
 * the hierarchy of the node's devices.
 */
public final class NodeWanServiceActivator extends AutoBundleActivator {

    private WanService wanService;

    public NodeWanServiceActivator() {
        // Both required sids are fetched in doStart and passed to WanServiceImpl in this same
        // order.
        super(
                sids(USER_DEFINED_ENTITY_PROPERTIES_SID, HIERARCHY_MONITOR_MODEL_SID),
                sids(WAN_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        wanService = new WanServiceImpl(get(USER_DEFINED_ENTITY_PROPERTIES_SID), get(HIERARCHY_MONITOR_MODEL_SID));
        register(wanService, WAN_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown is the counterpart of the construction in doStart; no other call in this
        // activator starts or stops the service.
        wanService.shutdown();
        wanService = null;
    }
}
