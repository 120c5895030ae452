/*
 * Builds the server-to-node settings at startup from application properties, the JVM default time
 * zone and one value held in the application property-node store. doStart wraps the settings in
 * ServerToNodeSettingsServiceImpl, registers that service, attaches a listener, and starts an
 * actor that receives the same service object. The listener writes invalidIfSpeedMultiplier back
 * to the store whenever a settings change alters it. doStop detaches that listener and drops both
 * references.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.settings.AggTxServerToNodeSettingsServiceActor;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeUtils;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettings;
import com.melritix.lanet.server.core.settings.GeneralSnmpPollingSettingsUtils;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsServiceImpl;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.time.ZoneId;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

public class ServerToNodeSettingsServiceActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String HIDE_HISTORICAL_DEVICES_SETTING = "hide.historical.devices";
    private static final String PORT_CHANNEL_USE_CDP_WITH_LACP = "port-channel.use-cdp-with-lacp.enabled";

    private ServerToNodeSettingsServiceImpl service;
    private ServerToNodeSettingsChangeListener listener;

    /**
     * The first id list matches the services doStart reads with get; the second is the id the
     * settings service is registered under.
     */
    public ServerToNodeSettingsServiceActivator() {
        super(
                sids(
                        SERVER_ACTOR_SYSTEM_SID,
                        APP_PROP_NODE_STORE_SID
                ),
                sids(
                        SERVER_TO_NODE_SETTINGS_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // Missing properties fall back to these defaults: historical devices hidden (true) and CDP
        // with LACP off (false).
        boolean hideHistoricalDevices = ApplicationProperties.getBooleanProperty(HIDE_HISTORICAL_DEVICES_SETTING, true);
        boolean useCdpWithLacp = ApplicationProperties.getBooleanProperty(PORT_CHANNEL_USE_CDP_WITH_LACP,false);
        GeneralSnmpPollingSettings generalSnmpPollingSettings = GeneralSnmpPollingSettingsUtils.getApplicationPropertyOrDefault();
        PropNodeStore applicationPropNodeStore = get(APP_PROP_NODE_STORE_SID);

        // This is the only setting read from the property-node store. A PropNodeStoreException
        // here leaves doStart through its throws clause before anything is registered.
        Integer invalidIfSpeedMultiplier = applicationPropNodeStore.perform(ConfigPropNodeUtils::getInvalidIfSpeedMultiplier);

        // The zone is read once at start, so a later change to the JVM default is not reflected in
        // these settings.
        ServerToNodeSettings settings = new ServerToNodeSettings.Builder()
                .setHideHistoricalDevices(hideHistoricalDevices)
                .setZoneId(ZoneId.systemDefault())
                .setUseCdpWithLacp(useCdpWithLacp)
                .setGeneralSnmpPollingSettings(generalSnmpPollingSettings)
                .setInvalidIfSpeedMultiplier(invalidIfSpeedMultiplier)
                .build();
        service = new ServerToNodeSettingsServiceImpl(settings);
        register(service, SERVER_TO_NODE_SETTINGS_SID);
        // The listener is handed the same store the multiplier was just read from, so writes go
        // back to where the value came from.
        listener = new ServerToNodeSettingsListener(applicationPropNodeStore);
        service.addListener(listener);

        ServerActorSystem serverActorSystem = get(SERVER_ACTOR_SYSTEM_SID);
        ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // The actor gets the helper found under SERVER_AGG_TX_HELPER_AID, the node-side actor id
        // and the service registered above, so it works on that same settings object.
        Props props = AggTxServerToNodeSettingsServiceActor.props(aggTxHelper, NodeActorIds.NODE_SERVER_TO_NODE_SETTINGS_AID, service);
        serverActorSystem.startService(ServerActorIds.SERVER_TO_NODE_SETTINGS_AID, props);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // This depends on doStart having run; if service is null, this line throws
        // NullPointerException.
        service.removeListener(listener);
        listener = null;
        service = null;
    }

    private static class ServerToNodeSettingsListener implements ServerToNodeSettingsChangeListener {

        private final PropNodeStore applicationPropNodeStore;

        public ServerToNodeSettingsListener(PropNodeStore applicationPropNodeStore) {
            ValidationUtils.checkNull(applicationPropNodeStore);
            this.applicationPropNodeStore = applicationPropNodeStore;
        }

        @Override
        public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
            if (!Objects.equals(oldSettings.getInvalidIfSpeedMultiplier(), newSettings.getInvalidIfSpeedMultiplier())) {
                try {
                    // perform takes a function with a result; the lambda returns null because the
                    // write produces none.
                    applicationPropNodeStore.perform(root -> {
                        ConfigPropNodeUtils.setInvalidIfSpeedMultiplier(root, newSettings.getInvalidIfSpeedMultiplier());
                        return null;
                    });
                } catch (PropNodeStoreException e) {
                    // The exception is only logged and not rethrown, so the caller sees no error
                    // and the stored multiplier may keep its previous value.
                    LOGGER.warn("Exception occurred while persisting the invalidIfSpeedMultiplier: {}", newSettings.getInvalidIfSpeedMultiplier(), e);
                }
            }
        }

    }
}
