/*
 * Compares the service policies that a device's cached config model binds to each interface port
 * with those shown in its cached monitoring hierarchy, and sends a warning advisory to all users
 * listing ports that differ. debugDevice marks a device as pending. Listeners on the config
 * manager, the config model cache and the hierarchy cache keep the latest model and hierarchy per
 * device. When a loaded event arrives for a pending device whose other half is already stored,
 * they run check and clear the marks. The maps and sets are touched only inside the debugDevice
 * task and the listener calls, all of which are wrapped onto one serializing executor.
 */
package com.melritix.lanet.server.core.qosdebugger;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.qosdebugger.QosDebuggerResultDto;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.commons.model.hierarchy.nodes.PolicymapNode;
import com.melritix.lanet.commons.model.hierarchy.nodes.RouterNode;
import com.melritix.lanet.commons.monitormodel.InterfaceDirectionNode;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.model.cache.HierarchyCache;
import com.melritix.lanet.server.model.cache.HierarchyCacheEvent;
import com.melritix.lanet.server.model.cache.HierarchyCacheListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QosDebuggerImpl implements QosDebugger {
    private final SdfConfigManager configManager;
    private final ConfigModelCache configModelCache;
    private final HierarchyCache hierarchyCache;
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Ports already reported, per device. A port listed here is left out of later advisories for
     * that device, so a lasting mismatch warns once.
     */
    private final Map<DeviceSerial, Set<InterfaceServicePort>> alertsRaisedPorts = new HashMap<>();
    /**
     * One serializing executor carries every listener call and debug request, so the plain HashMap
     * and HashSet fields need no locking as long as every access goes through it.
     */
    private final SerialExecutor executor = new SerializingExecutor("QosDebuggerImpl.executor");
    private final SdfConfigListener configListener = ExecutorProxy.wrap(new ConfigListener()).async().on(executor);
    private final ConfigModelCacheListener configModelListener = ExecutorProxy.wrap(new ConfigModelListener()).async().on(executor);
    private final HierarchyCacheListener hierarchyListener = ExecutorProxy.wrap(new HierarchyCacheListenerImpl()).async().on(executor);

    /**
     * Latest config model and hierarchy per device, filled by LOADED events and dropped on
     * INVALIDATED or device removal. check needs both for a serial.
     */
    private final Map<DeviceSerial, ConfigModel> configModelMap = new HashMap<>();
    private final Map<DeviceSerial, RouterNode> hierarchyMap = new HashMap<>();
    /**
     * Pending debug requests. A serial stays in both sets until a check runs. LOAD_FAILED from
     * either cache removes it from one set, which drops the request, because both listeners
     * require the serial to be in both sets.
     */
    private final Set<DeviceSerial> debugConfigModelDevices = new HashSet<>();
    private final Set<DeviceSerial> debugHierarchyDevices = new HashSet<>();
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();


    public QosDebuggerImpl(final SdfConfigManager configManager,
                           final ConfigModelCache configModelCache,
                           final HierarchyCache hierarchyCache,
                           final AdvisoryForwarder advisoryForwarder) {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (configModelCache == null) {
            throw new IllegalArgumentException("configModelCache is null");
        }
        if (hierarchyCache == null) {
            throw new IllegalArgumentException("hierarchyCache is null");
        }
        if (advisoryForwarder == null) {
            throw new IllegalArgumentException("advisoryManager is null");
        }

        this.configManager = configManager;
        this.configModelCache = configModelCache;
        this.hierarchyCache = hierarchyCache;
        this.advisoryForwarder = advisoryForwarder;

        // Listeners are registered only after every field is set, so a delivered event never meets
        // an unassigned collaborator.
        configManager.addSdfConfigListener(configListener);
        configModelCache.addConfigModelCacheListener(configModelListener);
        hierarchyCache.addHierarchyCacheListener(hierarchyListener);
    }

    public void close() {
        // Only the call for which shutdown returns true does the teardown. It waits for
        // debugDevice calls still holding an acquire, then removes the listeners before shutting
        // the executor down.
        if (shutdown.shutdown()) {
            shutdown.waitForShutdown();
            configManager.removeSdfConfigListener(configListener);
            configModelCache.removeConfigModelCacheListener(configModelListener);
            hierarchyCache.removeHierarchyCacheListener(hierarchyListener);
            executor.shutdown();
        }
    }

    @Override
    public void debugDevice(final DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (!shutdown.acquire()) {
            throw new IllegalStateException("qos debugger is closed");
        }
        try {
            // Only the submission is guarded by acquire and release; the device lookup runs later
            // on the executor. An unknown serial (null DeviceInfo) is ignored. A known one is
            // marked pending, but marking triggers nothing: the check waits for a later
            // LOADED_CHANGED or LOADED_UNCHANGED event from either cache.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final DeviceInfo info = configManager.getDeviceInfo(serial);
                    if (info != null) {
                        debugConfigModelDevices.add(serial);
                        debugHierarchyDevices.add(serial);
                    }
                }
            });
        } finally {
            shutdown.release();
        }
    }

    /**
     * Runs from the listeners on the executor and requires all three inputs to be non-null. It
     * forwards at most one advisory per call, and only when at least one mismatched port has not
     * been reported before for this device.
     */
    private void check(final DeviceInfo deviceInfo, final ConfigModel configModel, final RouterNode hierarchy) {
        if (deviceInfo == null) {
            throw new IllegalArgumentException("deviceInfo is null");
        }
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }
        if (hierarchy == null) {
            throw new IllegalArgumentException("hierarchy is null");
        }

        // The hierarchy is turned into a ConfigModel so that both sides are compared with the same
        // service-policy lookups.
        final ConfigModel hierarchyModel = convertToConfigModel(hierarchy);

        final List<InterfaceServicePort> ports = compare(configModel, hierarchyModel);
        final Set<InterfaceServicePort> removedSet = new HashSet<>();
        // getOrDefault hands back a fresh set for a device with no alerts yet. That set is not in
        // the map, which is why it is put back below once new ports are added.
        final Set<InterfaceServicePort> alertsRaised = alertsRaisedPorts.getOrDefault(deviceInfo.getSerial(), new HashSet<>());
        if (!ports.isEmpty()) {
            // Example: compare returns [eth0 INPUT, eth0 OUTPUT] and eth0 INPUT was reported
            // earlier. It is filtered out here, the advisory lists only eth0 OUTPUT, and the
            // stored set then holds both ports.
            for (InterfaceServicePort port : ports) {
                if (alertsRaised.contains(port)) {
                    removedSet.add(port);
                }
            }

            ports.removeAll(removedSet);

            if (!ports.isEmpty()) {
                alertsRaised.addAll(ports);
                alertsRaisedPorts.put(deviceInfo.getSerial(), alertsRaised);

                final String title = deviceInfo.getSystemNameAndAddress();
                final String message = "Policy information on one or more interface ports is out of sync. " +
                        "It is recommended that you reapply or remove the policy on the highlighted ports. " +
                        "If the problem continues, the router may need to be restarted.";

                // The payload holds the device info, both models and only the newly mismatched
                // ports.
                final QosDebuggerResultDto result = new QosDebuggerResultDto(deviceInfo, hierarchyModel, configModel, ports);
                final AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asWarning().withPayload(result).finish();
                advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            }
        }
    }

    /**
     * Only interfaces named in both models are examined, so an interface present on one side only
     * is never reported. Each shared interface yields up to two ports, input before output. For
     * example, if config binds P to eth1 input and the hierarchy binds nothing there, the result
     * is [eth1 INPUT].
     */
    private static List<InterfaceServicePort> compare(final ConfigModel configModel, final ConfigModel hierarchyModel) {
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }
        if (hierarchyModel == null) {
            throw new IllegalArgumentException("hierarchyModel is null");
        }

        final List<InterfaceServicePort> ports = new ArrayList<>();
        for (String interfaceName : CollectionUtils.setIntersection(configModel.getInterfaceNames(), hierarchyModel.getInterfaceNames())) {
            final InterfaceServicePort inPort = new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT);
            final InterfaceServicePort outPort = new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT);
            if (!comparePolicy(configModel, hierarchyModel, inPort)) {
                ports.add(inPort);
            }
            if (!comparePolicy(configModel, hierarchyModel, outPort)) {
                ports.add(outPort);
            }
        }
        return ports;
    }

    /**
     * Returns true when the port has no policy on either side, or equal ServicePolicy objects on
     * both. A policy on only one side, or two unequal policies, gives false.
     */
    private static boolean comparePolicy(final ConfigModel configModel, final ConfigModel hierarchyModel, final ServicePort port) {
        ServicePolicy configPolicy = null;
        ServicePolicy hierarchyPolicy = null;
        if (configModel.hasServicePolicyForServicePort(port)) {
            configPolicy = configModel.getServicePolicyForServicePort(port);
        }
        if (hierarchyModel.hasServicePolicyForServicePort(port)) {
            hierarchyPolicy = hierarchyModel.getServicePolicyForServicePort(port);
        }

        if (configPolicy != null) {
            // make sure the hierarchy policy is the same as the config model policy
            if (!configPolicy.equals(hierarchyPolicy)) {
                return false;
            }
        } else {
            // make sure there is no policy in the hierarchy
            if (hierarchyPolicy != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a ConfigModel from the hierarchy tree, whose children are cast as InterfaceNode
     * objects. Only interface names and service policies come from the tree. Bandwidth is fixed at
     * 100000 and the other interface fields are null or false, which compare never reads.
     */
    private static ConfigModel convertToConfigModel(final RouterNode hierarchy) {
        if (hierarchy == null) {
            throw new IllegalArgumentException("hierarchy is null");
        }
        final List<InterfaceNode> interfaceNodes = Collections.list(hierarchy.children());
        final long kbps = 100000L;

        final String description = null;
        final Ipv4Address ipAddress = null;
        final Ipv4Address ipAddressMask = null;
        final String ipsecName = null;
        // The ConfigModel add methods return the model to keep using, so each result is assigned
        // back, here and in addPolicy.
        ConfigModel hierarchyModel = new ConfigModel();
        for (final InterfaceNode interfaceNode : interfaceNodes) {
            final String interfaceName = interfaceNode.getName();
            hierarchyModel = hierarchyModel.addInterface(new Interface(interfaceName,
                                                                       description,
                                                                       kbps,
                                                                       ipAddress,
                                                                       ipAddressMask,
                                                                       ipsecName,
                                                                       false,
                                                                       false,
                                                                       false,
                                                                       false,
                                                                       false,
                                                                       false,
                                                                       false,
                                                                       false));

            // Direction nodes are looked up at the index given by each direction's unique id, and
            // the policy-map node is taken as the first child of each direction node. A tree laid
            // out differently fails at these lookups or casts.
            final InterfaceDirectionNode inIfDirectionNode = (InterfaceDirectionNode) interfaceNode.getChildAt(InterfaceDirection.INPUT.getUniqueId());
            final InterfaceDirectionNode outIfDirectionNode = (InterfaceDirectionNode) interfaceNode.getChildAt(InterfaceDirection.OUTPUT.getUniqueId());
            final PolicymapNode inPolicyNode = (PolicymapNode) inIfDirectionNode.getChildAt(0);
            final PolicymapNode outPolicyNode = (PolicymapNode) outIfDirectionNode.getChildAt(0);

            hierarchyModel = addPolicy(interfaceName, inPolicyNode, hierarchyModel);
            hierarchyModel = addPolicy(interfaceName, outPolicyNode, hierarchyModel);
        }
        return hierarchyModel;
    }

    /**
     * A node named NO_POLICY leaves the model unchanged. A named policy's definition is added only
     * the first time that name appears: the same policy on eth0 input and eth1 output adds one
     * Policy and two ServicePolicy bindings. The port direction comes from the policy node itself.
     */
    private static ConfigModel addPolicy(final String interfaceName, final PolicymapNode policyNode, ConfigModel model) {
        if (!QosStrings.NO_POLICY.equals(policyNode.getName())) {
            if (!model.hasPolicy(policyNode.getName())) {
                model = model.addPolicy(new Policy(policyNode.getName(), policyNode.getDescription()));
            }
            model = model.addServicePolicy(new ServicePolicy(new InterfaceServicePort(interfaceName, policyNode.getDirection()),
                                                             policyNode.getName()));
        }
        return model;
    }

    /**
     * For removed devices, single or bulk, drops the cached models and pending marks, so later
     * events cannot start a check for them.
     */
    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            if (event.getType() == DeviceConfigEvent.Type.DEVICE_REMOVED) {
                final DeviceSerial serial = event.getDeviceInfo().getSerial();
                deviceRemoved(serial);
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            if (event.getType() == DeviceConfigBulkEvent.Type.DEVICE_REMOVED) {
                for (final DeviceSerial serial : event.getSerials()) {
                    deviceRemoved(serial);
                }
            }
        }

        private void deviceRemoved(final DeviceSerial serial) {
            configModelMap.remove(serial);
            hierarchyMap.remove(serial);
            debugConfigModelDevices.remove(serial);
            debugHierarchyDevices.remove(serial);
        }
    }

    /**
     * Stores or drops each device's config model. For a LOADED event on a device pending in both
     * sets, the check runs only if the hierarchy is already stored. Otherwise the marks stay, and
     * the hierarchy listener runs the check when its data arrives.
     */
    private class ConfigModelListener implements ConfigModelCacheListener {
        @Override
        public void configModelCacheEvents(final List<ConfigModelCacheEvent> events) {
            for (final ConfigModelCacheEvent event : events) {
                final DeviceSerial serial = event.getDeviceSerial();
                switch (event.getType()) {
                case INVALIDATED:
                    configModelMap.remove(serial);
                    break;
                case LOADED_CHANGED:
                case LOADED_UNCHANGED:
                    final ConfigModel configModel = event.getConfigModel();
                    configModelMap.put(serial, configModel);
                    if (debugConfigModelDevices.contains(serial) && debugHierarchyDevices.contains(serial)) {
                        final RouterNode hierarchy = hierarchyMap.get(serial);
                        if (hierarchy != null) {
                            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                            if (deviceInfo != null) {
                                check(deviceInfo, configModel, hierarchy);
                            }
                            // The marks are cleared once both halves were present, even when
                            // DeviceInfo is gone and no check ran.
                            debugConfigModelDevices.remove(serial);
                            debugHierarchyDevices.remove(serial);
                        }
                    }
                    break;
                case LOAD_FAILED:
                    // Clearing only this side's mark is enough to end the request, since both
                    // listeners test both sets.
                    debugConfigModelDevices.remove(serial);
                    break;
                }
            }
        }
    }

    /**
     * Mirrors the config model listener with the roles swapped: it stores the latest RouterNode
     * and, for a pending device, checks it against a config model already stored.
     */
    private class HierarchyCacheListenerImpl implements HierarchyCacheListener {
        @Override
        public void hierarchyCacheEvents(final List<HierarchyCacheEvent> events) {
            for (final HierarchyCacheEvent event : events) {
                final DeviceSerial serial = event.getDeviceSerial();
                switch (event.getType()) {
                case INVALIDATED:
                    hierarchyMap.remove(serial);
                    break;
                case LOADED_CHANGED:
                case LOADED_UNCHANGED:
                    final RouterNode hierarchy = event.getRouterNode();
                    hierarchyMap.put(serial, hierarchy);
                    if (debugHierarchyDevices.contains(serial) && debugConfigModelDevices.contains(serial)) {
                        final ConfigModel configModel = configModelMap.get(serial);
                        if (configModel != null) {
                            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                            if (deviceInfo != null) {
                                check(deviceInfo, configModel, hierarchy);
                            }
                            debugHierarchyDevices.remove(serial);
                            debugConfigModelDevices.remove(serial);
                        }
                    }
                    break;
                case LOAD_FAILED:
                    debugHierarchyDevices.remove(serial);
                    break;
                }
            }
        }
    }
}
