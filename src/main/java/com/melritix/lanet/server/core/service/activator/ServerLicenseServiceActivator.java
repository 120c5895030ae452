/*
 * Starts the server license service actor and forwards each license check result from the license
 * properties service to it. doStart looks up the aggregation helper actor, starts the license
 * actor wired to that helper, the node-side license actor id and the properties service, and then
 * adds a listener to the properties service. Each event the listener receives is reduced to its
 * generic result and sent to the license actor through an async proxy. doStop removes that same
 * listener instance, and nothing is registered in either phase.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.core.license.AggTxLicenseServiceActor;
import com.melritix.lanet.server.core.license.LicensePropertiesServiceSetter;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerLicenseServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private ServerLicensePropertiesService serverLicensePropertiesService;
    private LicenseCheckListener<JProtectionStateProperty> licenseCheckListener;

    public ServerLicenseServiceActivator() {
        // The second id list is empty, so this activator consumes the actor system and the license
        // properties service but publishes no service of its own.
        super(sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID, ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID),
                sids());
    }

    private void logDebugMessage(final Supplier<String> message) {
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + getClass().getSimpleName());

        // The properties service is kept in a field because doStop needs the same instance to
        // remove the listener.
        serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        final ServerActorSystem serverActorSystem = get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);

        // The aggregation helper actor must already be running, since it is only looked up here.
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);


        // startService creates the license actor under SERVER_LICENSE_SERVICE_AID. Its props tie
        // it to the helper actor, the node license actor id and the properties service.
        final ActorRef service = serverActorSystem.startService(ServerActorIds.SERVER_LICENSE_SERVICE_AID,
                AggTxLicenseServiceActor.props(aggTxHelper, NodeActorIds.NODE_LICENSE_SERVICE_AID, serverLicensePropertiesService));


        // The listener captures the local service ActorRef, so every event it handles goes to the
        // actor started just above.
        licenseCheckListener = new LicenseCheckListener<JProtectionStateProperty>() {
            @Override
            public void licenseCheckEvent(final LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
                final LicenseCheckResult<JProtectionStateProperty> licenseCheckResult = licenseCheckEvent.getLicenseCheckResult();
                // A new async proxy to the license actor is built on every event rather than once
                // at start.
                final LicensePropertiesServiceSetter nodeProxy = AsyncInvocationSender.create(service,
                        LicensePropertiesServiceSetter.class);
                // Only the generic part of the result is forwarded, so the JProtection-typed state
                // property does not go to the actor.
                final GenericLicenseCheckResult genericLicenseCheckResult = licenseCheckResult.getGenericResult();
                nodeProxy.setLicenseCheckResult(getClass().getSimpleName(), genericLicenseCheckResult);
            }
        };
        serverLicensePropertiesService.addLicenseCheckListener(licenseCheckListener);
        logDebugMessage(() -> "Started " + getClass().getSimpleName());
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Removal works only with the exact listener object stored in doStart.
        serverLicensePropertiesService.removeLicenseCheckListener(licenseCheckListener);
    }
}
