/*
 * Builds a QoS debugger from the config manager, config model cache, hierarchy cache and advisory
 * forwarder, then registers it under QOS_DEBUGGER_SID. The debugger is kept in a field that doStop
 * uses to close it. doStop therefore expects doStart to have assigned that field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.qosdebugger.QosDebuggerImpl;
import com.melritix.lanet.server.model.cache.HierarchyCache;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public final class NodeQosDebuggerActivator extends AutoBundleActivator
{
    /**
     * Assigned in doStart and closed and cleared in doStop.
     */
    private QosDebuggerImpl qosDebugger;

    public NodeQosDebuggerActivator()
    {
        // The four ids in the first list are exactly the services doStart reads with get.
        super(sids(CONFIG_MANAGER_SID, CONFIG_MODEL_CACHE_SID, HIERARCHY_CACHE_SID,
                ADVISORY_FORWARDER_SID),
                sids(QOS_DEBUGGER_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception
    {
        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        final ConfigModelCache configModelCache = get(CONFIG_MODEL_CACHE_SID);
        final HierarchyCache hierarchyCache = get(HIERARCHY_CACHE_SID);
        final AdvisoryForwarder advisoryManager = get(ADVISORY_FORWARDER_SID);

        this.qosDebugger = new QosDebuggerImpl(configManager, configModelCache, hierarchyCache, advisoryManager);

        // Registered only after construction, so the published debugger already holds all four
        // services.
        register(this.qosDebugger, QOS_DEBUGGER_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception
    {
        // close runs before the field is cleared, so the instance released is the one created in
        // doStart.
        this.qosDebugger.close();
        this.qosDebugger = null;
    }
}
