/*
 * Loads the IANA port assignment table and registers a PortAssignmentsManagerImpl built from it;
 * no other service is needed.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.ip.util.IanaPortAssignmentReader;
import com.melritix.lanet.server.core.service.ServerServicesSids;

/**
 * Starts the port assignments manager.
 */
public final class PortAssignmentsManagerActivator extends AutoBundleActivator {

  public PortAssignmentsManagerActivator() {
    // The empty first set matches doStart, which reads no services with get.
    super(
        sids(),
        sids(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    // The table is loaded anew on each start, and no reference is kept, so doStop has nothing to
    // close.
    PortAssignmentsManager portAssignmentsManager = new PortAssignmentsManagerImpl(IanaPortAssignmentReader.loadIanaPortAssignments());
    register(portAssignmentsManager, ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
  }
}
