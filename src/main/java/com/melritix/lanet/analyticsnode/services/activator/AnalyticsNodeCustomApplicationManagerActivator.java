/*
 * Sets up custom application definitions stored in CustomApplications.xml under the application
 * data directory. doStart builds one CustomApplicationsManagerImpl for that file. It registers the
 * manager wrapped in UnmodifiableCustomApplicationsManager, and it starts an actor service that
 * receives the unwrapped instance. Service lookups and the actor therefore use the same underlying
 * manager through different types. Stop shuts the manager down.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.Sid;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerImpl;
import com.melritix.lanet.commons.core.customapp.UnmodifiableCustomApplicationsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.tech.customapp.actor.AnalyticsNodeCustomApplicationManagerActor;

import java.io.File;

public class AnalyticsNodeCustomApplicationManagerActivator extends AutoBundleActivator {

    /**
     * A relative name, resolved against the application data directory in doStart.
     */
    private static final String FILE_NAME = "CustomApplications.xml";

    private CustomApplicationsManagerImpl customApplicationsManager;

    public AnalyticsNodeCustomApplicationManagerActivator() {
        super(sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID,
                AnalyticsNodeServicesSids.FILE_LOCATIONS_SID}),
                sids(new Sid[]{AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_SID}));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeActorSystem analyticsNodeActorSystem = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
        FileLocations fileLocations = get(AnalyticsNodeServicesSids.FILE_LOCATIONS_SID);

        File appDataDir = fileLocations.getAppDataDir();
        // The field keeps the unwrapped manager so that doStop can shut it down and the actor can
        // be given it directly.
        this.customApplicationsManager = new CustomApplicationsManagerImpl(new File(appDataDir, FILE_NAME));

        // Other bundles that get this SID receive the wrapper, not the
        // CustomApplicationsManagerImpl itself.
        register(new UnmodifiableCustomApplicationsManager(this.customApplicationsManager), AnalyticsNodeServicesSids.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_SID);

        // The actor is bound to the same manager instance that backs the registered wrapper, under
        // a fixed actor id.
        analyticsNodeActorSystem.startService(AnalyticsNodeActorIds.ANALYTICS_NODE_CUSTOM_APPLICATION_MANAGER_AID,
                AnalyticsNodeCustomApplicationManagerActor.props(this.customApplicationsManager));
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The finally clears the field even if shutdown throws, and the exception still propagates
        // to the caller.
        try {
            this.customApplicationsManager.shutdown();
        } finally {
            this.customApplicationsManager = null;
        }
    }
}
