/*
 * Loads the IANA port assignment table and registers a PortAssignmentsManagerImpl built from it
 * under PORT_ASSIGNMENTS_MANAGER_SID. It reads no other service and keeps no field, so stopping
 * has nothing to release.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.ip.util.IanaPortAssignmentReader;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodePortAssignmentsManagerActivator extends AutoBundleActivator
{
    public NodePortAssignmentsManagerActivator()
    {
        // The empty first list matches doStart, which calls get on no service.
        super(sids(/*no dependencies*/), sids(PORT_ASSIGNMENTS_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception
    {
        // The table is loaded on every start; if loading throws, doStart fails before register and
        // no manager is published.
        final PortAssignmentsManagerImpl portAssignmentsManager = new PortAssignmentsManagerImpl(IanaPortAssignmentReader.loadIanaPortAssignments());
        register(portAssignmentsManager, PORT_ASSIGNMENTS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception
    {
        // nothing to stop
    }
}
