/*
 * Builds a FlexFilterEntryTracker on top of the flex filter evaluator that
 * FlexSearchResolverActivator registers, publishes the tracker, and closes it when the activator
 * stops.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.FLEX_FILTER_ENTRY_TRACKER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FLEX_FILTER_EVALUATOR_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.resolved.FlexFilterEntryTracker;

public class FlexFilterEntryTrackerActivator extends AutoBundleActivator {

	/**
	 * Kept from start so that doStop closes the same instance that was registered.
	 */
	private FlexFilterEntryTracker tracker;

	public FlexFilterEntryTrackerActivator() {
		super(
				sids(FLEX_FILTER_EVALUATOR_SID),
				sids(FLEX_FILTER_ENTRY_TRACKER_SID)
		);
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		FlexFilterEvaluator evaluator = get(FLEX_FILTER_EVALUATOR_SID);
		tracker = new FlexFilterEntryTracker(evaluator);
		register(tracker, FLEX_FILTER_ENTRY_TRACKER_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// close is called without a null check, so stop assumes that start completed.
		tracker.close();
	}

}
