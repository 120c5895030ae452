/*
 * Keeps a local NodeConfig copy in step with node config changes and passes each change on to a
 * local manager and to a remote analytics node peer. The constructor wraps the NodeConfigManager
 * in a child invocation actor, asks the services actor to watch the analytics node config manager,
 * and loads the current state asynchronously. Until that load completes, every incoming message is
 * stashed. Each NodeConfigManagerSetters invocation is first applied to the local copy through the
 * inner handler class, then forwarded to the proxy and, if one is present, to the peer. When a
 * peer appears, it is sent the whole local copy through setState.
 */
package com.melritix.lanet.node.configmanager;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorIds;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.RouterConfig;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;
import com.melritix.lanet.server.akka.AbstractActorWithUnboundedStash;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.node.actor.RemoteServiceActor;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;

public class AggRxNodeConfigManagerActor extends AbstractActorWithUnboundedStash {

    private final ActorRef nodeConfigManagerActorProxy;
    /**
     * Null until the services actor reports the analytics node service, and null again after
     * ServiceRemovedMsg; while it is null, changes go only to the local copy and the proxy.
     */
    private ActorRef analyticsNodePeer;
    /**
     * Local copy of the node config. It is null until the initial load finishes, and each handler
     * method reassigns it from the value the NodeConfig setters return.
     */
    private NodeConfig config;
    /**
     * Set only in the getState callback; while it is false, handleMsg stashes every message.
     */
    private boolean initialized;

    private AggRxNodeConfigManagerActor(ActorRef analyticsNodeServicesActor, NodeConfigManager nodeConfigManager) {
        ValidationUtils.checkNull(analyticsNodeServicesActor);
        ValidationUtils.checkNull(nodeConfigManager);
        // The proxy is created from this actor's context, so it is a child actor whose lifetime is
        // tied to this actor.
        nodeConfigManagerActorProxy = context().actorOf(InvocationActor.props(nodeConfigManager));

        tell(analyticsNodeServicesActor,
            new RemoteServiceActor.WatchServiceMsg(nextMsgId(), AnalyticsNodeActorIds.ANALYTICS_NODE_NODE_CONFIG_MANAGER_AID));
        // The loaded state fills config, then initialized is flipped and the stashed messages are
        // replayed, so those messages see the loaded config rather than null.
        invokeAsync(
            nodeConfigManager,
            NodeConfigManager::getState,
            config -> {
                this.config = config;
                initialized = true;
                unstashAll();
            }
        );
    }

    public static Props props(ActorRef analyticsNodeServicesActor, NodeConfigManager nodeConfigManager) {
        return Props.create(AggRxNodeConfigManagerActor.class, analyticsNodeServicesActor, nodeConfigManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {

        // Stashing comes before every other check, so even ServiceAddedMsg waits, and a peer that
        // is seen early is still sent the loaded config.
        if (!initialized) {
            stash();
            return true;
        }

        if (msg instanceof RemoteServiceActor.ServiceAddedMsg) {
            RemoteServiceActor.ServiceAddedMsg serviceAddedMsg = (RemoteServiceActor.ServiceAddedMsg) msg;
            analyticsNodePeer = serviceAddedMsg.getService();
            // Pushes the whole local copy to the new peer, so the peer starts from the same state
            // before later individual changes are forwarded to it.
            proxySendingInvocations(analyticsNodePeer, NodeConfigManagerSetters.class).setState(config);
            return true;
        }
        if (msg instanceof RemoteServiceActor.ServiceRemovedMsg) {
            analyticsNodePeer = null;
            return true;
        }

        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Class<?> clazz = invocationMsg.getMethod().getDeclaringClass();
            if (clazz.equals(NodeConfigManagerSetters.class)) {

                // The local copy is updated first; a failure here is only logged, so the proxy and
                // the peer still receive the call.
                try {
                    new NodeManagerListenerInvocationHandlers(getSender(), invocationMsg).dispatchInvocation();
                } catch (Exception e) {
                    logger.error(e, "error while processing node config event");
                }
                // The same invocation message goes on unchanged, so the proxy and the peer replay
                // the exact call that was just applied locally.
                forward(nodeConfigManagerActorProxy, msg);

                if (analyticsNodePeer != null) {
                    forward(analyticsNodePeer, msg);
                }
                return true;

            } else {
                // Invocations declared on any other interface are logged and left unhandled by
                // returning false.
                logger.error("invocation for unhandled type: " + clazz);
                return false;
            }
        }

        return false;
    }

    /**
     * Built anew for each setter message from that message's sender and invocation; its overrides
     * rebuild the outer actor's config field and do not send anything themselves.
     */
    private class NodeManagerListenerInvocationHandlers extends AbstractInvocationHandlers implements NodeConfigManagerSetters {

        public NodeManagerListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addDevice2(RouterConfig routerConfig) {
            // Adds or replaces the entry keyed by the router config's own serial, then swaps in a
            // new config that holds the updated map.
            ValidationUtils.checkNull(routerConfig);
            DeviceSerial deviceSerial = routerConfig.getSerial();
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            routerMap = CollectionUtils.immutablePut(routerMap, deviceSerial, routerConfig);
            config = config.setRouterConfigMap(routerMap);
        }

        @Override
        public void addDeviceBulk2(Collection<RouterConfig> routerConfigs) {
            ValidationUtils.checkNull(routerConfigs);
            // An empty collection leaves config untouched. Otherwise every router config is put
            // into one builder seeded with the current map, which is frozen once, so config is
            // replaced a single time per call.
            if (!routerConfigs.isEmpty()) {
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(
                    config.getRouterConfigMap());
                routerConfigs.forEach(routerConfig -> routerMap.put(routerConfig.getSerial(), routerConfig));
                config = config.setRouterConfigMap(routerMap.freeze());
            }
        }

        @Override
        public void removeDevice2(DeviceSerial deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            // An unknown serial is ignored, so config is only rebuilt when an entry is actually
            // removed.
            if (routerMap.containsKey(deviceSerial)) {
                routerMap = CollectionUtils.immutableRemove(routerMap, deviceSerial);
                config = config.setRouterConfigMap(routerMap);
            }
        }

        @Override
        public void removeDeviceBulk2(Collection<DeviceSerial> serials) {
            ValidationUtils.checkNull(serials);
            if (!serials.isEmpty()) {
                ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(
                    config.getRouterConfigMap());
                // Each serial is removed from a builder seeded with the current map, and config is
                // rebuilt once for the whole batch.
                serials.forEach(serial -> routerMap.remove(serial));
                config = config.setRouterConfigMap(routerMap.freeze());
            }
        }

        @Override
        public void setDeviceSettings2(DeviceSerial serial, DeviceSettings settings) {
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            RouterConfig router = routerMap.get(serial);
            // A serial with no router entry only logs a warning; settings are never stored for a
            // device that is not already in the map.
            if (router != null) {
                router = router.setDeviceSettings(settings);
                routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                config = config.setRouterConfigMap(routerMap);
            } else {
                logger.warning(
                    String.format("setDeviceSettings2() RouterConfig is null for device %s", serial.getSerialString()));
            }
        }

        @Override
        public void setDeviceSettingsBulk2(Map<DeviceSerial, DeviceSettings> settingsMap) {
            // Shares handleBulkChangeMethod with the other bulk setters, which skips unknown
            // serials with a warning instead of stopping the batch.
            handleBulkChangeMethod(settingsMap, RouterConfig::setDeviceSettings);
        }

        @Override
        public void setDeviceInfo2(DeviceSerial serial, DeviceInfo deviceInfo) {
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            RouterConfig router = routerMap.get(serial);
            // As with the settings setter, the device info is only applied to a router that
            // already exists; otherwise a warning is logged and config is unchanged.
            if (router != null) {
                router = router.setDeviceInfo(deviceInfo);
                routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                config = config.setRouterConfigMap(routerMap);
            } else {
                logger
                    .warning(
                        String.format("setDeviceInfo2() RouterConfig is null for device %s", serial.getSerialString()));
            }
        }

        @Override
        public void setDeviceInfoBulk2(Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
            handleBulkChangeMethod(deviceInfoMap, RouterConfig::setDeviceInfo);
        }

        @Override
        public void setFlowStoreConfig2(SampleBaseConfig flowStoreConfig) {
            // Store-level and default settings replace a NodeConfig field directly and need no
            // router lookup.
            config = config.setFlowStoreSampleBaseConfig(flowStoreConfig);
        }

        @Override
        public void setLongTermFlowStoreConfig2(SampleBaseConfig longTermFlowStoreConfig) {
            config = config.setLongTermFlowStoreConfig(longTermFlowStoreConfig);
        }

        @Override
        public void setSnmpStoreConfig2(SampleBaseConfig snmpStoreConfig) {
            config = config.setSnmpStoreSampleBaseConfig(snmpStoreConfig);
        }

        @Override
        public void setAlertStoreConfig2(SampleBaseConfig alertStoreConfig) {
            config = config.setAlertStoreSampleBaseConfig(alertStoreConfig);
        }

        @Override
        public void setDefaultCliConnectionSettings2(CliConnectionSettings connectionSettings) {
            config = config.setDefaultCliConnectionSettings(connectionSettings);
        }

        @Override
        public void setExplicitCliConnectionSettings2(DeviceSerial serial, CliConnectionSettings connectionSettings) {
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            RouterConfig router = routerMap.get(serial);
            // Per-device CLI settings follow the same pattern of looking up, rebuilding the router
            // and putting it back, with a warning for unknown serials.
            if (router != null) {
                router = router.setCliConnectionSettings(connectionSettings);
                routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                config = config.setRouterConfigMap(routerMap);
            } else {
                logger.warning(String.format(
                    "setExplicitCliConnectionSettings2() RouterConfig is null for device %s", serial.getSerialString()));
            }
        }

        @Override
        public void setExplicitCliConnectionSettingsBulk2(Map<DeviceSerial, CliConnectionSettings> connectionSettingsMap) {
            handleBulkChangeMethod(connectionSettingsMap, RouterConfig::setCliConnectionSettings);
        }

        @Override
        public void setDefaultSnmpConnectionSettings2(SnmpConnectionSettings connectionSettings) {
            config = config.setDefaultSnmpConnectionSettings(connectionSettings);
        }

        @Override
        public void setExplicitSnmpConnectionSettingsSpec2(DeviceSerial serial, SnmpConnectionSettingsSpec connectionSettingsSpec) {
            Map<DeviceSerial, RouterConfig> routerMap = config.getRouterConfigMap();
            RouterConfig router = routerMap.get(serial);
            // Per-device SNMP specs use the same lookup-and-replace pattern; an unknown serial
            // leaves config unchanged.
            if (router != null) {
                router = router.setSnmpConnectionSettingsSpec(connectionSettingsSpec);
                routerMap = CollectionUtils.immutablePut(routerMap, serial, router);
                config = config.setRouterConfigMap(routerMap);
            } else {
                logger.warning(String.format(
                    "setExplicitSnmpConnectionSettings2() RouterConfig is null for device %s", serial.getSerialString()));
            }
        }

        @Override
        public void setExplicitSnmpConnectionSettingsSpecBulk2(Map<DeviceSerial, SnmpConnectionSettingsSpec> connectionSettingsSpecMap) {
            handleBulkChangeMethod(connectionSettingsSpecMap, RouterConfig::setSnmpConnectionSettingsSpec);
        }

        @Override
        public void setState(NodeConfig nodeConfig) {
            // A null state is rejected with an error log and the previous config is kept, so later
            // handlers never see a null config from here.
            if (nodeConfig == null) {
                logger.error("nodeConfig is null!");
                return;
            }

            config = nodeConfig;
        }
    }

    /**
     * Applies the update function to every known router within one builder and replaces config
     * once. For example, with routers A and B and a bulk map {A: s1, C: s2}, A is rebuilt with s1,
     * C only logs a warning, B is left alone, and config receives the frozen map of the updated A
     * and the unchanged B.
     */
    private <T> void handleBulkChangeMethod(Map<DeviceSerial, T> bulkValuesMap, BiFunction<RouterConfig, T, RouterConfig> routerConfigUpdateFunction) {
        ValidationUtils.checkNull(bulkValuesMap);
        ValidationUtils.checkNull(routerConfigUpdateFunction);
        if (!bulkValuesMap.isEmpty()) {
            ImmutableMapBuilder<DeviceSerial, RouterConfig> routerMap = new ImmutableMapBuilder<>(
                    config.getRouterConfigMap());
            bulkValuesMap.entrySet().stream().forEach(entry -> {
                // Reads from the builder rather than the original map, so a router is looked up in
                // the map as rebuilt so far.
                RouterConfig routerConfig = routerMap.get(entry.getKey());
                if (routerConfig != null) {
                    routerConfig = routerConfigUpdateFunction.apply(routerConfig, entry.getValue());
                    // The result is stored under the serial that the updated router config
                    // reports, not under the bulk map's key.
                    routerMap.put(routerConfig.getSerial(), routerConfig);
                } else {
                    // The caller name comes from a fixed stack index, so adding or removing call
                    // layers around this lambda changes which frame is reported.
                    logger.warning("RouterConfig is null for device {} when calling {}", entry.getKey(),
                            getCallingMethodName(7));
                }
            });

            config = config.setRouterConfigMap(routerMap.freeze());
        }
    }

    /**
     * Looks up a calling method using the current stack trace.
     *
     * @param depth index of the stack frame to report
     * @return the stack frame at the given depth, or "unknown" if the stack is shorter.
     */
    private String getCallingMethodName(int depth) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The length check keeps a short stack from causing an index error; in that case "unknown"
        // is returned instead.
        return stackTraceElements.length > depth ? stackTraceElements[depth].toString() : "unknown";
    }
}
