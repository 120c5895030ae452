/*
 * Builds a SystemPropertiesService from the file locations service and registers it under the
 * system properties service id. Stopping only clears the reference.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.SystemPropertiesService;

public class ServerPropertiesServiceActivator extends AutoBundleActivator {

    private SystemPropertiesService systemPropertiesService;

    public ServerPropertiesServiceActivator() {
        super(sids(ServerServicesSids.FILE_LOCATIONS_SID),
                sids(ServerServicesSids.SYSTEM_PROPERTIES_SERVICE_SID));
    }


    @Override
    public void doStart(final BundleContext context) throws Exception {
        // The file locations value from get is passed straight into the constructor together with
        // the literal true; nothing else is configured here.
        systemPropertiesService = new SystemPropertiesService(get(ServerServicesSids.FILE_LOCATIONS_SID), true);
        register(systemPropertiesService, ServerServicesSids.SYSTEM_PROPERTIES_SERVICE_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Nothing is shut down; the field is only set to null.
        systemPropertiesService = null;
    }

}
