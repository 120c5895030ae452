/*
 * Creates the file-backed custom applications manager, registers it as a service, and starts an
 * actor that works on that same manager through the aggregate-transaction helper. doStart gets the
 * app data directory from FileLocations and builds the manager over CustomApplications.xml in that
 * directory. It then registers the manager and finally starts the actor, and doStop shuts the
 * manager down. The first sid list holds the services fetched with get, and the second holds the
 * one registered.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManagerImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.customapp.actor.AggTxCustomApplicationManagerActor;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.File;

public final class CustomApplicationsManagerActivator extends AutoBundleActivator
{
  private static final String FILE_NAME = "CustomApplications.xml";

  private CustomApplicationsManagerImpl customApplicationManager;

  public CustomApplicationsManagerActivator()
  {
    super(
        sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.FILE_LOCATIONS_SID),
        sids(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID)
    );
  }

  @Override
  public void doStart(final BundleContext context) throws Exception
  {
    FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);
    File appDataDir = fileLocations.getAppDataDir();

    // For example, if the app data directory is /data, the manager is backed by
    // /data/CustomApplications.xml.
    this.customApplicationManager = new CustomApplicationsManagerImpl(new File(appDataDir, FILE_NAME));
    this.register(customApplicationManager, ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);

    ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    // The helper actor is looked up by id, not started here, and the new actor receives it
    // together with the manager instance registered above.
    ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
    serverActorSystem.startService(
        ServerActorIds.SERVER_CUSTOM_APPLICATION_MANAGER_AID,
        AggTxCustomApplicationManagerActor.props(
            aggTxHelper,
            customApplicationManager
        )
    );

  }

  @Override
  public void doStop(BundleContext context) throws Exception
  {
    try
    {
      customApplicationManager.shutdown();
    }
    finally
    {
      // The finally block clears the field even when shutdown throws, and the next doStart assigns
      // a new manager.
      customApplicationManager = null;
    }
  }
}
