/*
 * Builds and publishes the node's flex search pieces. A FlexFilterEvaluator is made from config,
 * historical device info, user-defined properties, groups and the sites manager's region manager.
 * A FlexSearchStringDeviceResolver then reuses that evaluator. Both are registered under separate
 * ids, so other activators, such as the flex filter entry tracker, can fetch the evaluator on its
 * own. Stop only drops the two references.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.NodeGroupService;

public class NodeFlexSearchResolverActivator extends AutoBundleActivator {
    private FlexFilterEvaluator flexFilterEvaluator;
    private FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    public NodeFlexSearchResolverActivator() {
        super(
            sids(
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                NodeServicesSids.NODE_GROUP_SERVICE_SID,
                NodeServicesSids.NODE_SITES_MANAGER_SID
            ),
            sids(
                NodeServicesSids.NODE_FLEX_FILTER_EVALUATOR_SID,
                NodeServicesSids.NODE_FLEX_SEARCH_RESOLVER_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = (SdfConfigManager) get(NodeServicesSids.CONFIG_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = (HistoricalDeviceInfoService) get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        NodeGroupService groupService = get(NodeServicesSids.NODE_GROUP_SERVICE_SID);
        SitesManager sitesManager = get(NodeServicesSids.NODE_SITES_MANAGER_SID);

        // Only the region manager is taken from the sites manager, and it is read right here. A
        // null sitesManager would therefore fail start with a NullPointerException.
        flexFilterEvaluator = new FlexFilterEvaluator(configManager, historicalDeviceInfoService, userDefinedEntityProperties, groupService, sitesManager.getRegionManager());
        // The resolver receives the evaluator instance that is registered below, so both services
        // share one evaluator.
        flexSearchStringDeviceResolver = new FlexSearchStringDeviceResolver(configManager, historicalDeviceInfoService, flexFilterEvaluator);

        register(flexFilterEvaluator, NodeServicesSids.NODE_FLEX_FILTER_EVALUATOR_SID);
        register(flexSearchStringDeviceResolver, NodeServicesSids.NODE_FLEX_SEARCH_RESOLVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        flexSearchStringDeviceResolver = null;
        flexFilterEvaluator = null;
    }
}
