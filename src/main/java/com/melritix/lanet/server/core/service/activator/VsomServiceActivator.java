/*
 * Builds the VSOM service from the property node store, node manager, VSOM REST service and an XML
 * device mapping file, then publishes it under VSOM_SERVICE_SID. doStop closes and clears it, so
 * the field holds an instance only between a completed doStart and doStop.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.commons.core.vsom.VsomServiceImpl;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

import java.io.File;

public final class VsomServiceActivator extends AutoBundleActivator {

  private static final String XML_FILENAME = "vsomdevicemappings.xml";

  private VsomServiceImpl vsomService;

  public VsomServiceActivator() {
    // The first list names each service doStart reads with get, and the second names the one
    // service it registers.
    super(
        sids(
            ServerServicesSids.APP_PROP_NODE_STORE_SID,
            ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.VSOM_REST_SERVICE_SID,
            ServerServicesSids.NODE_MANAGER_SID),
        sids(ServerServicesSids.VSOM_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    PropNodeStore propNodeStore = get(ServerServicesSids.APP_PROP_NODE_STORE_SID);
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    NodeManager nodeManager = get(ServerServicesSids.NODE_MANAGER_SID);

    File appDataDir = fileLocations.getAppDataDir();
    // Rebuilding from getAbsolutePath makes dataFile absolute even if getAppDataDir returns a
    // relative path.
    File dataDir = new File(appDataDir.getAbsolutePath());
    File dataFile = new File(dataDir, XML_FILENAME);
    VsomRestService vsomRestService = get(ServerServicesSids.VSOM_REST_SERVICE_SID);
    vsomService = new VsomServiceImpl(propNodeStore, dataFile, nodeManager, vsomRestService);

    register(vsomService, ServerServicesSids.VSOM_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // close must run before the field is cleared, because this field is the activator's only
    // handle on the instance.
    vsomService.close();
    vsomService = null;
  }
}
