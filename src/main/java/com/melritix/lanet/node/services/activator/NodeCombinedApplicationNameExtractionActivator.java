/*
 * Combines four name sources into one application name extraction service and registers it: the
 * custom application resolver, the Viptela DPI resolver, the dynamic custom application manager
 * and the port assignments manager. The combined service is kept in a field so that doStop can
 * call shutdown on the same instance that was registered.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.node.services.manager.CombinedApplicationNameExtractionServiceImpl;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodeCombinedApplicationNameExtractionActivator extends AutoBundleActivator {

    private ApplicationNameExtractionService applicationNameExtractionService;

    public NodeCombinedApplicationNameExtractionActivator() {
        // The single output is the combined name extraction service registered at the end of
        // doStart.
        super(sids(CUSTOM_APPLICATION_RESOLVER_SID,
                   NODE_VIPTELA_DPI_MANAGER_SID,
                   NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID,
                   PORT_ASSIGNMENTS_MANAGER_SID,
                   SHUTDOWN_SERVICE_SID
              ),
              sids(NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final CustomApplicationResolver customApplicationResolver = get(CUSTOM_APPLICATION_RESOLVER_SID);
        // The service registered under the node Viptela DPI manager id is fetched here as the
        // resolver type the combined service needs.
        final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver = get(NODE_VIPTELA_DPI_MANAGER_SID);
        final DynamicCustomApplicationManager dynamicCustomApplicationManager = get(NODE_DYNAMIC_CUSTOM_APPLICATION_MANAGER_SID);
        final PortAssignmentsManager portAssignmentsManager = get(PORT_ASSIGNMENTS_MANAGER_SID);

        // Arguments go to the combined implementation in the order they were fetched. The field
        // holds it as the interface type, which is all that registration and the shutdown call in
        // doStop need.
        applicationNameExtractionService = new CombinedApplicationNameExtractionServiceImpl(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationManager,
                portAssignmentsManager
        );

        register(applicationNameExtractionService, NODE_APPLICATION_NAME_EXTRACTION_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // shutdown is the only stop step and runs on the instance created by the last doStart.
        applicationNameExtractionService.shutdown();
    }
}
