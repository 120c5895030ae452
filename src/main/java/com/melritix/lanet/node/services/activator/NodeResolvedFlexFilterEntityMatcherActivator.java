/*
 * Wraps the node's flex filter entry tracker in a ResolvedFlexFilterEntityMatcherManager,
 * registers it under its sid on start, and closes it on stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.ResolvedFlexFilterEntityMatcherManager;
import com.melritix.lanet.node.service.NodeServicesSids;

public class NodeResolvedFlexFilterEntityMatcherActivator extends AutoBundleActivator {

    /**
     * Kept only so doStop can close it; unlike the other activators, it is not nulled afterwards.
     */
    private ResolvedFlexFilterEntityMatcherManager manager;

    public NodeResolvedFlexFilterEntityMatcherActivator() {
        super(
                sids(NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID),
                sids(NodeServicesSids.NODE_RESOLVED_FLEX_FILTER_ENTITY_MATCHER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final FlexFilterEntryTracker flexFilterEntryTracker = get(NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID);
        // The tracker is this manager's only input, so it is the only required sid.
        manager = new ResolvedFlexFilterEntityMatcherManager(flexFilterEntryTracker);
        register(manager, NodeServicesSids.NODE_RESOLVED_FLEX_FILTER_ENTITY_MATCHER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        manager.close();
    }
}
