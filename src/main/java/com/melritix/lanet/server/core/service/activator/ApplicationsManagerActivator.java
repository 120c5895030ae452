/*
 * Combines the custom applications manager and the port assignments manager into
 * ApplicationsManagerImpl and registers it under the applications manager id. doStop only drops
 * the reference held by this activator.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.server.core.applications.ApplicationsManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class ApplicationsManagerActivator extends AutoBundleActivator {

    /**
     * Holds the instance created in doStart; it is null before start and after stop.
     */
    private ApplicationsManagerImpl applicationsManager;

    public ApplicationsManagerActivator() {
        super(sids(new Sid[]{ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID,
                ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID}),
                sids(new Sid[]{ServerServicesSids.APPLICATIONS_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        CustomApplicationsManager customApplicationManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
        PortAssignmentsManager portAssignmentsManager = get(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
        // Both dependencies come from the registry, so this manager works with whatever instances
        // those services' activators registered.
        this.applicationsManager = new ApplicationsManagerImpl(customApplicationManager, portAssignmentsManager);
        this.register(this.applicationsManager, ServerServicesSids.APPLICATIONS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.applicationsManager = null;
    }
}
