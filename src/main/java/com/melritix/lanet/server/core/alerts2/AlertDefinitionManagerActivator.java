/*
 * Service bundle activator that builds the alert definition manager and the alert display
 * formatter manager and registers both. The constructor declares ten service ids that doStart
 * reads with get, and two ids that doStart registers under. doStart collects the ten services,
 * passes them to the AlertDefinitionManager constructor and registers it. Only then does it derive
 * the formatter manager from the definition manager's display formatters.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.services.ReplicateSitesManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;

public class AlertDefinitionManagerActivator extends AutoBundleActivator {
  private AlertDefinitionManager alertDefinitionManager;
  private AlertDisplayFormatterManager alertDisplayFormatterManager;

  /**
   * The first sids list names the services doStart looks up, and the second names the two it
   * publishes; keep these lists in step with the get and register calls below.
   */
  public AlertDefinitionManagerActivator() {
    super(sids(ServerServicesSids.CONFIG_MANAGER_SID, ServerServicesSids.SITE_MANAGER_SID, ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID, ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
                    ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID, ServerServicesSids.WAN_SERVICE_SID, ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                    ServerServicesSids.SITE_RESOLVER_SID, ServerServicesSids.NODE_MANAGER_SID, ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID),
            sids(ServerServicesSids.ALERT_DEFINITION_MANAGER_SID, ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // Each get result is assigned straight to the type the AlertDefinitionManager constructor
    // takes, so each id and its local variable type must agree.
    ReplicateSdfConfigManager replicateSdfConfigManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
    ReplicateSitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
    ApplicationGroupPropertiesImpl applicationGroupProperties = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
    NFDisplayFilterServerManager displayFilterManager = get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
    ServerCustomOidPollingConfigurationManager serverCustomOidPollingConfigurationManager = get(ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
    WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
    UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
    SiteResolver siteResolver = get(ServerServicesSids.SITE_RESOLVER_SID);
    NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
    HierarchyMonitorModel hierarchyMonitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);

    alertDefinitionManager = new AlertDefinitionManager(replicateSdfConfigManager, sitesManager, applicationGroupProperties,
            displayFilterManager, serverCustomOidPollingConfigurationManager, wanService, userDefinedEntityProperties,
            siteResolver, nodeManager, hierarchyMonitorModel);
    // Registered before the formatter manager is built, so it is already published when its
    // formatters are read on the next line.
    register(alertDefinitionManager, ServerServicesSids.ALERT_DEFINITION_MANAGER_SID);

    // The formatter manager is built from the formatters the definition manager holds, so it must
    // come after the definition manager is created.
    alertDisplayFormatterManager = new AlertDisplayFormatterManager(alertDefinitionManager.getDisplayFormatters());
    register(alertDisplayFormatterManager, ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Stopping only clears the two fields.
    alertDefinitionManager = null;
    alertDisplayFormatterManager = null;
  }
}
