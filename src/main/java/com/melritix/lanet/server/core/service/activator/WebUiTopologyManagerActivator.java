/*
 * Assembles the web UI topology manager from eleven server services and registers it under
 * WEB_UI_TOPOLOGY_MANAGER_SID. The eleven are sites, user accounts, historical device info, SDF
 * configuration, report factory, report execution, user-defined entity properties, hierarchy
 * monitor model, entity status, filter manager and flex filter evaluator. doStart only fetches,
 * constructs and registers, and doStop clears the field without calling any method on the manager.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.topology.webui.WebUiTopologyManager;
import com.melritix.lanet.server.core.topology.webui.WebUiTopologyManagerImpl;
import com.melritix.lanet.server.rest.reports.ReportFactory;

public class WebUiTopologyManagerActivator extends AutoBundleActivator {

  private WebUiTopologyManager topologyManager;

  public WebUiTopologyManagerActivator() {
    // The eleven sids here match the get calls in doStart one to one, so keep this list and those
    // calls in step whenever a dependency is added or removed.
    super(
        sids(
            ServerServicesSids.SITE_MANAGER_SID,
            ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
            ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
            ServerServicesSids.CONFIG_MANAGER_SID,
            ServerServicesSids.REPORTS_FACTORY_SID,
            ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
            ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
            ServerServicesSids.ENTITY_STATUS_MANAGER_SID,
            ServerServicesSids.FILTER_MANAGER_SID,
            ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
            ServerServicesSids.REPORT_EXECUTION_MANAGER_SID),
        sids(ServerServicesSids.WEB_UI_TOPOLOGY_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // Each fetched service is held only in a local and passed straight to the constructor, and
    // none is stored in a field of this activator.
    SitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
    UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
    HistoricalDeviceInfoService historicalDeviceInfoService =
        get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
    SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
    ReportFactory reportFactory = get(ServerServicesSids.REPORTS_FACTORY_SID);
    UserDefinedEntityProperties userDefinedEntityProperties =
        get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
    HierarchyMonitorModel hierarchyMonitorModel =
        get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
    EntityStatusManager entityStatusManager = get(ServerServicesSids.ENTITY_STATUS_MANAGER_SID);
    FilterManager filterManager = get(ServerServicesSids.FILTER_MANAGER_SID);
    FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);
    ReportExecutionManager reportExecutionManager =
        get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);

    // The eleven services are passed in the same order as they appear in the sid list, which keeps
    // the two easy to compare when the constructor changes.
    topologyManager =
        new WebUiTopologyManagerImpl(
            sitesManager,
            userAccountManager,
            historicalDeviceInfoService,
            configManager,
            reportFactory,
            userDefinedEntityProperties,
            hierarchyMonitorModel,
            entityStatusManager,
            filterManager,
            flexFilterEvaluator,
            reportExecutionManager);

    // Registration happens only after construction returns, so a constructor that throws leaves
    // nothing published under this sid.
    register(topologyManager, ServerServicesSids.WEB_UI_TOPOLOGY_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    topologyManager = null;
  }
}
