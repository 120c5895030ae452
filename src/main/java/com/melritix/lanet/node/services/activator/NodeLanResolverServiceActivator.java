/*
 * Builds the node's LAN resolver service, registers it, exposes it through actors, and ties its
 * periodic refresh to the LAN feature of the node license. doStart starts the refresh timer only
 * if the current license enables LAN, then subscribes a listener that starts or stops the timer
 * when a license change flips that flag. doStop unsubscribes the listener before shutting the
 * resolver down. The listener reads the lanResolverService field, which doStart sets and doStop
 * clears.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.actor.NodeActorIds.*;
import static com.melritix.lanet.node.service.NodeServicesSids.*;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.lan.NodeLanResolverServiceImpl;
import com.melritix.lanet.server.core.lan.actor.AggRxLanResolverServiceActor;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.snmp.SnmpManager;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLanResolverServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * This is passed together with TimeUnit.MINUTES, so the refresh period is 15 minutes both at
     * start and when the license later turns LAN on.
     */
    private static final int REFRESH_INTERVAL_MINUTES = 15;

    /**
     * One listener instance is created per activator, so the object given to addListener is the
     * same one later given to removeListener.
     */
    private final LicensePropertiesChangeListener licenseChangeListener = new LicensePropertiesChangeListenerImpl();
    private NodeLicenseService nodeLicenseService;
    private NodeLanResolverServiceImpl lanResolverService;

    public NodeLanResolverServiceActivator() {
        // Declares the six services read in doStart and the resolver id it registers.
        super(sids(CONFIG_MANAGER_SID, SNMP_MANAGER_SID, CONNECTION_SETTINGS_MANAGER_SID, NODE_ACTOR_SYSTEM_SID, NODE_LICENSE_SERVICE_SID,
                        HIERARCHY_MONITOR_MODEL_SID),
                sids(LAN_RESOLVER_SERVICE_SID));
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        logDebugMessage(() -> "Starting " + getClass().getSimpleName());
        SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        SnmpManager snmpManager = get(SNMP_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(CONNECTION_SETTINGS_MANAGER_SID);
        HierarchyMonitorModel hierarchyMonitorModel = get(HIERARCHY_MONITOR_MODEL_SID);
        // Kept in a field because doStop needs the same license service to remove the listener.
        nodeLicenseService = get(NODE_LICENSE_SERVICE_SID);
        lanResolverService = new NodeLanResolverServiceImpl(configManager, snmpManager, connectionSettingsManager, hierarchyMonitorModel);

        // The license is checked once here. Later changes are handled only by the listener added
        // below.
        if (nodeLicenseService.getLicenseFeatures().isLanEnabled()) {
            lanResolverService.startRefreshTimer(REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
        // The listener is added after the initial check, so from here on it reacts only to
        // transitions of the LAN flag.
        nodeLicenseService.addListener(licenseChangeListener);

        register(lanResolverService, LAN_RESOLVER_SERVICE_SID);

        NodeActorSystem nodeActorSystem = get(NODE_ACTOR_SYSTEM_SID);
        ActorRef invoker = nodeActorSystem.startActor(
                InvocationActor.props(lanResolverService),
                "InvocationActor.NodeLanResolverServiceImpl");
        // The service actor reaches the resolver only through this invoker, which wraps the
        // registered instance.
        Props props = AggRxLanResolverServiceActor.props(invoker);
        nodeActorSystem.startService(NODE_LAN_RESOLVER_SERVICE_AID, props);
        logDebugMessage(() -> "Started " + getClass().getSimpleName());
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The listener is removed first so that a later license change cannot call
        // startRefreshTimer on a resolver that is being shut down, or on the field after it is set
        // to null.
        nodeLicenseService.removeListener(licenseChangeListener);
        lanResolverService.shutdown();
        lanResolverService = null;
    }

    /**
     * Acts only when the LAN flag changes. Old true and new false stops the timer, and old false
     * and new true starts it with the 15-minute period. Equal values on both sides leave the timer
     * untouched, and the misc properties are not read.
     */
    private class LicensePropertiesChangeListenerImpl implements LicensePropertiesChangeListener {

        @Override
        public void licensePropertiesChanged(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures,
                                             LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
            boolean isLanEnabledOld = oldLicenseFeatures.isLanEnabled();
            boolean isLanEnabled = newLicenseFeatures.isLanEnabled();
            if (isLanEnabledOld && !isLanEnabled) {
                lanResolverService.stopRefreshTimer();

            } else if (!isLanEnabledOld && isLanEnabled) {
                lanResolverService.startRefreshTimer(REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES);
            }
        }
    }

}
