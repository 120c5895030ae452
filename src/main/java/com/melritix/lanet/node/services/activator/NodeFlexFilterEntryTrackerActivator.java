/*
 * Registers a FlexFilterEntryTracker built on the node's flex filter evaluator, and closes the
 * tracker on stop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;
import com.melritix.lanet.node.service.NodeServicesSids;

public class NodeFlexFilterEntryTrackerActivator extends AutoBundleActivator {
    private FlexFilterEntryTracker tracker;

    public NodeFlexFilterEntryTrackerActivator() {
        super(sids(NodeServicesSids.NODE_FLEX_FILTER_EVALUATOR_SID),
                sids(NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // This evaluator is the instance NodeFlexSearchResolverActivator builds and registers
        // under this id, which is why that id is this activator's only dependency.
        FlexFilterEvaluator evaluator = get(NodeServicesSids.NODE_FLEX_FILTER_EVALUATOR_SID);

        tracker = new FlexFilterEntryTracker(evaluator);
        register(tracker, NodeServicesSids.NODE_FLEX_FILTER_ENTRY_TRACKER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        tracker.close();
    }
}
