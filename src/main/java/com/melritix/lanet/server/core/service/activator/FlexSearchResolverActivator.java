/*
 * Builds the flex filter evaluator and the flex search string resolver from five shared services
 * and registers both. The evaluator is created first because the resolver takes it as a
 * constructor argument, so both registered services share one evaluator instance.
 * FlexFilterEntryTrackerActivator consumes the evaluator registered here. Stop only drops the two
 * references.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.CONFIG_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FLEX_FILTER_EVALUATOR_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FLEX_SEARCH_RESOLVER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.GROUP_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.SITE_MANAGER_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;

public class FlexSearchResolverActivator extends AutoBundleActivator {

	/**
	 * The same instance is handed to the resolver and registered under FLEX_FILTER_EVALUATOR_SID.
	 */
	private FlexFilterEvaluator flexFilterEvaluator;
	private FlexSearchStringDeviceResolver flexSearchResolver;

	public FlexSearchResolverActivator() {
		// The five required ids match the get calls in doStart, and the two provided ids match its
		// two register calls.
		super(
				sids(CONFIG_MANAGER_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, USER_DEFINED_ENTITY_PROPERTIES_SID, GROUP_SERVICE_SID, SITE_MANAGER_SID),
				sids(FLEX_FILTER_EVALUATOR_SID, FLEX_SEARCH_RESOLVER_SID)
		);
	}

	@Override
	public void doStart(BundleContext context) throws Exception {
		SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
		HistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
		ReplicateUserDefinedEntityProperties userDefinedEntityProperties = get(USER_DEFINED_ENTITY_PROPERTIES_SID);
		GroupService groupService = get(GROUP_SERVICE_SID);
		// Only this service's region manager is used below.
		ReplicateSitesManager replicateSitesManager = get(SITE_MANAGER_SID);

		// The region manager is read once here, so the evaluator keeps whatever object
		// getRegionManager returned at start.
		flexFilterEvaluator = new FlexFilterEvaluator(configManager, historicalDeviceInfoService, userDefinedEntityProperties, groupService, replicateSitesManager.getRegionManager());
		// The resolver gets the same config manager and history service as the evaluator, plus the
		// evaluator itself.
		flexSearchResolver = new FlexSearchStringDeviceResolver(configManager, historicalDeviceInfoService, flexFilterEvaluator);

		register(flexSearchResolver, FLEX_SEARCH_RESOLVER_SID);
		register(flexFilterEvaluator, FLEX_FILTER_EVALUATOR_SID);
	}

	@Override
	public void doStop(BundleContext context) throws Exception {
		// Neither object is closed; only the fields are cleared.
		flexSearchResolver = null;
		flexFilterEvaluator = null;
	}

}
