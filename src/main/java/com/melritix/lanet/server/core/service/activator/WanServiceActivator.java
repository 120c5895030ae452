/*
 * Creates the WAN service from user-defined entity properties and the hierarchy monitor model and
 * registers it under WAN_SERVICE_SID. On stop it shuts the service down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.core.wan.WanServiceImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class WanServiceActivator extends AutoBundleActivator {

  private WanService wanService;

  public WanServiceActivator() {
    // Both listed dependencies are read in doStart, and the second list is the single registered
    // service.
    super(
        sids(
            ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
            ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID),
        sids(ServerServicesSids.WAN_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    UserDefinedEntityProperties userDefinedEntityProperties =
        get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
    HierarchyMonitorModel hierarchyMonitorModel =
        get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);

    // Registration comes after construction, so the service is published only once both inputs are
    // wired in.
    wanService = new WanServiceImpl(userDefinedEntityProperties, hierarchyMonitorModel);

    register(wanService, ServerServicesSids.WAN_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Requires a prior successful doStart, since wanService is assigned only there.
    wanService.shutdown();
    wanService = null;
  }
}
