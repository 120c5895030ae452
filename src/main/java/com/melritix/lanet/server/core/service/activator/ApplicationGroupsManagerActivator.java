/*
 * Builds ApplicationGroupsManagerImpl on top of the replicable application-group properties
 * service and registers it under the groups manager id. It can only start once that properties
 * service has been registered. doStop closes the manager and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableApplicationGroupProperties;

public class ApplicationGroupsManagerActivator extends AutoBundleActivator {

    private ApplicationGroupsManager applicationGroupsManager;

    public ApplicationGroupsManagerActivator() {
        super(sids(new Sid[]{ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID}),
                sids(new Sid[]{ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The value is assigned to the concrete ReplicableApplicationGroupProperties type, so
        // whatever is registered under this id must be assignable to that class.
        ReplicableApplicationGroupProperties applicationGroupProperties = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
        this.applicationGroupsManager = new ApplicationGroupsManagerImpl(applicationGroupProperties);
        this.register(this.applicationGroupsManager, ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        this.applicationGroupsManager.close();
        this.applicationGroupsManager = null;
    }
}
