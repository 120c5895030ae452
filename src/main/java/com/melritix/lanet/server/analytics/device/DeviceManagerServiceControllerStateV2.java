/*
 * Keeps a merged, per-serial model of devices built from the analytics server's initial device
 * list, the local config manager, router monitor models, interface capacities and interface entity
 * ids, and turns each change in that model into DeviceChange messages. Every handler routes its
 * edits through updateDevice, which mutates a DeviceModel and its InterfaceModels in the shared
 * deviceMap. No changes are returned until both the initial device list and the initial config
 * manager state have arrived. At that point the two sides are diffed once, and after that every
 * update is reported as the difference between before and after protobuf snapshots. Calls must not
 * overlap.
 */
package com.melritix.lanet.server.analytics.device;

import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.analytics_api.device_manager.v2.Device;
import com.melritix.analytics_api.device_manager.v2.DeviceChange;
import com.melritix.analytics_api.device_manager.v2.Interface;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.grpc.LanetProtobufBuilders;
import com.melritix.lanet.commons.grpc.ResourceNameFormatters;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.DeviceStateDto;
import com.melritix.protobuf.event.v1.ChangeType;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds all state for a single {@link DeviceManagerServiceControllerV2}.
 * <p>
 * This class holds the *merged* state of:
 * <ul>
 * <li>Devices configured on Livena!</li>
 * <li>Devices configured on Livena!x</li>
 * </ul>
 * <p>
 * To use this class, you are required to report Livena!x's data to it:
 *
 * <ul>
 * <li>Call {@link #handleInitialDevicesFromAnalyticsServer} when receiving devices from Livena!</li>
 * <li>Call {@link #handleInitialConfigManagerState} when receiving the config manager's entire state</li>
 * <li>Call {@link #handleDeviceConfigEvents} when the config manager state changes</li>
 * <li>Call {@link #handleInitialRouterMonitorModels} upon getting initial routing information</li>
 * <li>Call {@link #handleRouterMonitorModelChanged} whenever router monitor data changes</li>
 * </ul>
 *
 * Whenever one of these corresponding methods is called, this class will update its state and
 * return corresponding {@link DeviceChange} messages. These messages can then be sent back to
 * Livena! to change state there to match.
 *
 * <p>
 * This class is only thread safe if its methods are called synchronously.
 */
@NotThreadSafe
final class DeviceManagerServiceControllerStateV2 {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * In the capacity maps built below, a key of true marks the input direction and false the
     * output direction.
     */
    private static final boolean INPUT_DIRECTION = true;

    /**
     * initial devices from Livena!, cleared once reconciled
     */
    private List<Device> initialDevicesFromAnalytics;
    /**
     * Keyed by device serial string. Entries are created on first touch by any handler and are
     * never removed, so a removed device stays here as a model whose protobuf is null.
     */
    private final Map<String, DeviceModel> deviceMap = new HashMap<>();
    /**
     * Set once by handleInitialConfigManagerState; reconciliation needs both this flag and a
     * non-null initial device list.
     */
    private boolean receivedInitialConfigManagerState;
    /**
     * Becomes true after reconciliation runs, even if it throws, through the finally block. From
     * then on updateDevice diffs snapshots and returns changes, and a second initial device list
     * is refused.
     */
    private boolean reconciled;

    /**
     * interface capacity map from Livena!
     */
    private Map<String, Map<String, Map<Boolean, Long>>> interfaceCapacityMap;

    /**
     * Interface entity ids from Livena!
     */
    private ImmutableSet<InterfaceEntityId> interfaceEntityIds;
    /**
     * Handles initial device data from Livena!
     *
     * @param devices List of devices from Livena.
     * @return Device updates, or empty list.
     */
    public List<DeviceChange> handleInitialDevicesFromAnalyticsServer(List<Device> devices) {
        ValidationUtils.checkNull(devices);

        // The list field is cleared once reconciled, so the flag is checked too; otherwise a
        // second list arriving after reconciliation would be accepted again.
        if (initialDevicesFromAnalytics != null || reconciled) {
            LOGGER.warn("already received initial devices from analytics");
            return CollectionUtils.emptyImmutableList();
        }

        // Held until the config manager state also arrives; reconciliation happens in whichever of
        // the two initial handlers runs second.
        initialDevicesFromAnalytics = CollectionUtils.toImmutableList(devices);
        return reconcileInitialDevicesIfReady();
    }

    /**
     * Handles initial device data from Livena!x local config manager.
     *
     * @param deviceStates Device state from the config manager.
     * @return Device updates, or empty list.
     */
    public List<DeviceChange> handleInitialConfigManagerState(Collection<DeviceStateDto> deviceStates) {
        ValidationUtils.checkNull(deviceStates);

        if (receivedInitialConfigManagerState) {
            LOGGER.warn("already received initial config manager state");
            return CollectionUtils.emptyImmutableList();
        }

        receivedInitialConfigManagerState = true;

        // Reconciliation needs the flag set just above, so this loop always runs before
        // reconciliation and updateDevice returns null for every device; the only changes come
        // from the reconcile call below.
        for (DeviceStateDto deviceState : deviceStates) {
            updateDevice(deviceState.getDeviceInfo().getSerial().getSerialString(), deviceModel -> {
                var deviceSettings = deviceState.getDeviceSettings();
                var address = deviceState.getDeviceInfo().getAddress();
                var probeAddress = deviceSettings.getProbeAddress();
                // This flag decides whether the device is reported at all: DeviceModel.toProtobuf
                // returns null for a device that is not an analytics device.
                var isAnalyticsDevice = AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings);

                deviceModel.setAddress(address);
                deviceModel.setProbeAddress(probeAddress);
                deviceModel.setAnalyticsDevice(isAnalyticsDevice);
            });
        }

        return reconcileInitialDevicesIfReady();
    }

    private List<DeviceChange> reconcileInitialDevicesIfReady() {
        // Until both initial inputs are present, nothing is consumed and an empty list is
        // returned.
        if (initialDevicesFromAnalytics == null || !receivedInitialConfigManagerState) {
            return CollectionUtils.emptyImmutableList();
        }

        // The remote map uses Collectors.toMap without a merge function, so two remote devices
        // with the same serial throw IllegalStateException; the finally block still clears the
        // list and marks the state reconciled.
        try {
            // build maps of livena device and livena!x devices
            var livenaDeviceMap = initialDevicesFromAnalytics.stream()
                    .collect(Collectors.toMap(Device::getDeviceSerial, Function.identity()));
            // Local models whose protobuf is null, meaning non-analytics or removed devices, are
            // filtered out because Collectors.toMap throws on null values; such serials count as
            // absent locally.
            var livenxDeviceMap = deviceMap.entrySet().stream()
                    .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().toProtobuf()))
                    .filter(entry -> entry.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            // reconcile livena and livena!x device data
            var deviceSerials = CollectionUtils.setUnion(livenxDeviceMap.keySet(), livenaDeviceMap.keySet());
            // The remote device is passed as the old value and the local one as the new value. So
            // a serial known only remotely becomes a REMOVAL, one known only locally becomes a
            // CREATION, one present on both sides but unequal becomes an UPDATE, and an equal pair
            // yields nothing.
            return deviceSerials.stream()
                    .map(serial -> generateDeviceChange(livenaDeviceMap.get(serial), livenxDeviceMap.get(serial)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } finally {
            // Runs on success or exception, so reconciliation is attempted only once and the
            // remote list is released.
            initialDevicesFromAnalytics = null;
            reconciled = true;
        }
    }

    /**
     * Handles device change events from the config manager.
     *
     * @param events Device events from the config manager.
     * @return Device updates, or empty list.
     */
    public List<DeviceChange> handleDeviceConfigEvents(Collection<DeviceConfigEvent> events) {
        ValidationUtils.checkNull(events);
        // Events are applied in collection order. Null results, from no-op events, unhandled types
        // or calls made before reconciliation, are dropped.
        return events.stream()
                .map(this::handleDeviceConfigEvent)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private DeviceChange handleDeviceConfigEvent(DeviceConfigEvent event) {
        ValidationUtils.checkNull(event);

        switch (event.getType()) {
            case DEVICE_ADDED:
            case DEVICE_SETTINGS_CHANGED:
            case DEVICE_INFO_CHANGED:
                // Added, settings-changed and info-changed events all rewrite the same three
                // fields. A repeated event with identical values therefore leaves the cache
                // intact, and updateDevice returns null.
                return updateDevice(event.getSerial().getSerialString(), deviceModel -> {
                    var deviceSettings = event.getDeviceSettings();
                    var deviceInfo = event.getDeviceInfo();
                    var address = deviceInfo.getAddress();
                    var probeAddress = deviceSettings.getProbeAddress();
                    var isAnalyticsDevice = AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings);

                    deviceModel.setAddress(address);
                    deviceModel.setProbeAddress(probeAddress);
                    deviceModel.setAnalyticsDevice(isAnalyticsDevice);
                });

            case DEVICE_REMOVED:
                // Removal keeps the model and its interfaces but clears the address and the
                // analytics flag. toProtobuf then returns null, so after reconciliation
                // generateDeviceChange emits a REMOVAL for a device that was reported before.
                return updateDevice(event.getSerial().getSerialString(), deviceModel -> {
                    deviceModel.setAddress(null);
                    deviceModel.setProbeAddress(null);
                    deviceModel.setAnalyticsDevice(false);
                });

            default:
                // Any other event type produces no change; the caller filters the null out.
                return null;
        }
    }

    private DeviceChange updateDevice(String deviceSerial, Consumer<DeviceModel> updateFunction) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(updateFunction);

        // Unseen serials get a fresh model, so any handler can introduce a device. The device
        // stays unreported until the config manager marks it as an analytics device.
        var deviceModel = deviceMap.computeIfAbsent(deviceSerial, DeviceModel::new);
        // Before reconciliation no snapshot is taken and null is returned, because the accumulated
        // state is reported all at once by reconciliation. Afterwards the snapshot is an immutable
        // protobuf message, so it still shows the pre-update state once the model is mutated.
        var oldDevice = reconciled ? deviceModel.toProtobuf() : null;

        updateFunction.accept(deviceModel);
        return reconciled ? generateDeviceChange(oldDevice, deviceModel.toProtobuf()) : null;
    }

    private static DeviceChange generateDeviceChange(Device oldDevice, Device newDevice) {
        // Old present and new present: UPDATE when unequal, null when equal. Old present and new
        // null: REMOVAL. Old null and new present: CREATION. Both null: null. For example, a
        // device that stops being an analytics device goes from a message to null and yields a
        // REMOVAL.
        return oldDevice != null
                ? newDevice != null
                ? !oldDevice.equals(newDevice) ? createDeviceUpdateChange(newDevice) : null
                : createDeviceRemovalChange(oldDevice.getDeviceSerial())
                : newDevice != null ? createDeviceCreationChange(newDevice) : null;
    }

    private static DeviceChange createDeviceRemovalChange(String deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // A removal carries only the resource name, built from node "Local" and the serial in the
        // same format createProtobuf uses, so it names the same device as earlier creations and
        // updates.
        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.REMOVAL)
                .setDevice(Device.newBuilder()
                        .setName(ResourceNameFormatters.NODE_DEVICE.format("Local", deviceSerial))
                        .build())
                .build();
    }

    private static DeviceChange createDeviceCreationChange(Device device) {
        ValidationUtils.checkNull(device);

        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.CREATION)
                .setDevice(device)
                .build();
    }

    private static DeviceChange createDeviceUpdateChange(Device updatedDevice) {
        ValidationUtils.checkNull(updatedDevice);

        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.UPDATE)
                .setDevice(updatedDevice)
                .build();
    }

    /**
     * Handles initial router monitor models.
     *
     * @param routers router monitor models.
     */
    public void handleInitialRouterMonitorModels(List<RouterMonitorModel> routers) {
        ValidationUtils.checkNull(routers);

        // Each router goes through handleRouterMonitorModelChanged, and the changes it returns are
        // not collected, so this method returns nothing to forward.
        for (var router : routers) {
            handleRouterMonitorModelChanged(router);
        }
    }

    /**
     * Handles updated router device models.
     *
     * @param router router device model that changed.
     * @return list of device updates.
     */
    public List<DeviceChange> handleRouterMonitorModelChanged(RouterMonitorModel router) {
        ValidationUtils.checkNull(router);

        // The whole router is applied inside one updateDevice call, so one router yields at most
        // one DeviceChange. The edit starts from every interface name the model already knows,
        // including names added only by capacity or entity handlers; each name seen in the router
        // is struck from that set.
        var deviceChange = updateDevice(router.getSerialString(), deviceModel -> {
            // remove all interfaces not present in the model
            var nonExistentInterfaces = new HashSet<>(deviceModel.getInterfaceNames());

            // add interfaces in the model
            var interfaceConfiguration = router.getInterfaceConfiguration();
            // With no interface configuration, every known interface is treated as no longer
            // present.
            if (interfaceConfiguration != null) {
                for (var interfaceInfo : interfaceConfiguration.getAllInterfaceInfoMap().values()) {
                    // update router interface data
                    var interfaceName = interfaceInfo.getInterfaceName();
                    nonExistentInterfaces.remove(interfaceName);

                    var interfaceIndex = interfaceInfo.getIfIndex();
                    var address = interfaceInfo.getIpAddress();
                    // Addresses that are not IPv4-compatible are stored as null, so such an
                    // interface is reported only if it has an interface index.
                    var ipv4Address = address != null && address.isIpv4Compatible() ? address.getIpv4Address() : null;
                    var interfaceSpeed = interfaceInfo.getSpeed();
                    deviceModel.updateInterface(interfaceName, interfaceModel -> {
                        interfaceModel.setInterfaceIndex(interfaceIndex);
                        interfaceModel.setInterfaceAddress(ipv4Address);
                        interfaceModel.setInterfaceSpeed(interfaceSpeed);
                    });
                }
            }

            // Interfaces the router no longer lists are kept, and only their router-derived fields
            // are cleared, so configured capacities and the processing flag survive. With both
            // index and address now null, the interface drops out of the device protobuf.
            for (var interfaceName : nonExistentInterfaces) {
                deviceModel.updateInterface(interfaceName, interfaceModel -> {
                    interfaceModel.setInterfaceIndex(null);
                    interfaceModel.setInterfaceAddress(null);
                    interfaceModel.setInterfaceSpeed(null);
                });
            }
        });

        // Turns the possibly null change into an immutable list of zero or one element.
        return Stream.of(deviceChange)
                .filter(Objects::nonNull)
                .collect(ImmutableCollectors.toImmutableList());
    }

    /**
     * Handles initial interface capacities from Livena!.
     *
     * @param interfaceCapacities Interface capacity list.
     * @return List of device changes caused by interface capacity changes.
     */
    public List<DeviceChange> handleInitialInterfaceCapacities(List<InterfaceCapacity> interfaceCapacities) {
        ValidationUtils.checkNull(interfaceCapacities);

        // Only the first call seeds the map; later capacity lists must go through
        // handleUpdatedInterfaceCapacities so that removed entries get cleared.
        if (interfaceCapacityMap != null) {
            LOGGER.warn("already received initial interface capacities!");
            return CollectionUtils.emptyImmutableList();
        }

        // initial capacity map
        interfaceCapacityMap = toInterfaceCapacityMap(interfaceCapacities);

        // build device changes
        var changes = new ArrayList<DeviceChange>();
        // Only the devices and interfaces named in the capacity list are touched, and models are
        // created for them as needed. For example, {S1: {eth0: {true: 100, false: 200}}} sets
        // eth0's configured input to 100 and its output to 200.
        for (var deviceEntry : interfaceCapacityMap.entrySet()) {
            var change = updateDevice(deviceEntry.getKey(), deviceModel -> {
                for (var interfaceEntry : deviceEntry.getValue().entrySet()) {
                    deviceModel.updateInterface(interfaceEntry.getKey(), interfaceModel -> {
                        for (var directionEntry : interfaceEntry.getValue().entrySet()) {
                            boolean direction = directionEntry.getKey();
                            long capacityBps = directionEntry.getValue();
                            if (direction) {
                                interfaceModel.setConfiguredInputCapacityBps(capacityBps);
                            } else {
                                interfaceModel.setConfiguredOutputCapacityBps(capacityBps);
                            }
                        }
                    });
                }
            });

            if (change != null) {
                changes.add(change);
            }
        }

        return changes;
    }

    /**
     * Handles updated interface capacities from Livena!.
     *
     * @param interfaceCapacities Interface capacity list.
     * @return List of device changes caused by interface capacity changes.
     */
    public List<DeviceChange> handleUpdatedInterfaceCapacities(List<InterfaceCapacity> interfaceCapacities) {
        ValidationUtils.checkNull(interfaceCapacities);

        // Falls back to the initial handler, so a first call here behaves like
        // handleInitialInterfaceCapacities.
        if (interfaceCapacityMap == null) {
            LOGGER.warn("initial interface capacities not received yet!");
            return handleInitialInterfaceCapacities(interfaceCapacities);
        }

        var oldDeviceMap = interfaceCapacityMap;
        // The field is replaced before diffing; the previous map is kept only in this local
        // variable for the comparison.
        var newDeviceMap = interfaceCapacityMap = toInterfaceCapacityMap(interfaceCapacities);

        // build device changes
        var changes = new ArrayList<DeviceChange>();
        // Iterating over the union of serials lets a device that disappeared from the new list
        // have its capacities cleared.
        for (var deviceSerial : CollectionUtils.setUnion(oldDeviceMap.keySet(), newDeviceMap.keySet())) {
            var oldInterfaceMap = oldDeviceMap.get(deviceSerial);
            var newInterfaceMap = newDeviceMap.get(deviceSerial);
            var change = updateDevice(deviceSerial, deviceModel -> {
                if (oldInterfaceMap != null) {
                    if (newInterfaceMap != null) {
                        for (var interfaceName : CollectionUtils.setUnion(oldInterfaceMap.keySet(), newInterfaceMap.keySet())) {
                            var oldDirectionMap = oldInterfaceMap.get(interfaceName);
                            var newDirectionMap = newInterfaceMap.get(interfaceName);
                            deviceModel.updateInterface(interfaceName, interfaceModel -> {
                                if (oldDirectionMap != null) {
                                    if (newDirectionMap != null) {
                                        for (var direction : CollectionUtils.setUnion(oldDirectionMap.keySet(), newDirectionMap.keySet())) {
                                            // For a direction found only in the old map, get
                                            // returns null and clears the configured value;
                                            // otherwise the new value is set, and the setter does
                                            // nothing when it is equal. Example: old {true: 100,
                                            // false: 200} and new {true: 150} give input 150 and
                                            // output null, so the effective output falls back to
                                            // the interface speed.
                                            var capacityBps = newDirectionMap.get(direction);
                                            if (direction) {
                                                interfaceModel.setConfiguredInputCapacityBps(capacityBps);
                                            } else {
                                                interfaceModel.setConfiguredOutputCapacityBps(capacityBps);
                                            }
                                        }
                                    } else {
                                        // The interface has left the capacity list: clear each
                                        // direction it had before.
                                        for (var directionEntry : oldDirectionMap.entrySet()) {
                                            boolean direction = directionEntry.getKey();
                                            if (direction) {
                                                interfaceModel.setConfiguredInputCapacityBps(null);
                                            } else {
                                                interfaceModel.setConfiguredOutputCapacityBps(null);
                                            }
                                        }
                                    }
                                } else {
                                    // The interface is new in the capacity list: set each of its
                                    // directions.
                                    if (newDirectionMap != null) {
                                        for (var directionEntry : newDirectionMap.entrySet()) {
                                            boolean direction = directionEntry.getKey();
                                            long capacityBps = directionEntry.getValue();
                                            if (direction) {
                                                interfaceModel.setConfiguredInputCapacityBps(capacityBps);
                                            } else {
                                                interfaceModel.setConfiguredOutputCapacityBps(capacityBps);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // The device has left the capacity list: clear every direction of every
                        // interface it had.
                        for (var interfaceEntry : oldInterfaceMap.entrySet()) {
                            deviceModel.updateInterface(interfaceEntry.getKey(), interfaceModel -> {
                                for (var directionEntry : interfaceEntry.getValue().entrySet()) {
                                    boolean direction = directionEntry.getKey();
                                    if (direction) {
                                        interfaceModel.setConfiguredInputCapacityBps(null);
                                    } else {
                                        interfaceModel.setConfiguredOutputCapacityBps(null);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // The device is new in the capacity list: set every direction of every
                    // interface it lists.
                    if (newInterfaceMap != null) {
                        for (var interfaceEntry : newInterfaceMap.entrySet()) {
                            deviceModel.updateInterface(interfaceEntry.getKey(), interfaceModel -> {
                                for (var directionEntry : interfaceEntry.getValue().entrySet()) {
                                    boolean direction = directionEntry.getKey();
                                    long capacityBps = directionEntry.getValue();
                                    if (direction) {
                                        interfaceModel.setConfiguredInputCapacityBps(capacityBps);
                                    } else {
                                        interfaceModel.setConfiguredOutputCapacityBps(capacityBps);
                                    }
                                }
                            });
                        }
                    }
                }
            });

            if (change != null) {
                changes.add(change);
            }
        }

        return changes;
    }

    private static Map<String, Map<String, Map<Boolean, Long>>> toInterfaceCapacityMap(List<InterfaceCapacity> interfaceCapacities) {
        ValidationUtils.checkNull(interfaceCapacities);

        // Nests into serial, then interface name, then direction, then capacity. The reducing
        // collector keeps the last value for a repeated combination: two entries for S1/eth0/input
        // of 100 and then 300 leave 300.
        return interfaceCapacities.stream()
                .collect(Collectors.groupingBy(InterfaceCapacity::getDeviceSerialString,
                        Collectors.groupingBy(InterfaceCapacity::getInterfaceName,
                                Collectors.groupingBy(InterfaceCapacity::isInput,
                                        Collectors.mapping(InterfaceCapacity::getCapacityBps,
                                                Collectors.reducing(null, (previous, current) -> current))))));
    }

    /**
     * Handles initial interface entities from Livena!.
     *
     * @param interfaceEntityIds Interface entity id set.
     * @return List of device changes caused by interface entity changes.
     */
    public List<DeviceChange> handleInitialInterfaceEntities(ImmutableSet<InterfaceEntityId> interfaceEntityIds) {
        ValidationUtils.checkNull(interfaceEntityIds);

        // Only the first call seeds the set; later sets go through handleUpdatedInterfaceEntities
        // so that dropped ids get disabled.
        if (this.interfaceEntityIds != null) {
            LOGGER.warn("already received initial interface entity ids!");
            return CollectionUtils.emptyImmutableList();
        }

        this.interfaceEntityIds = interfaceEntityIds;

        var deviceInterfacesMap = toDeviceInterfacesMap(interfaceEntityIds);
        // Only enables processing; interfaces not named keep their default of false.
        return deviceInterfacesMap.entrySet().stream()
                .map(deviceEntry -> updateDevice(deviceEntry.getKey(), deviceModel -> {
                    for (var interfaceName : deviceEntry.getValue()) {
                        deviceModel.updateInterface(interfaceName, interfaceModel -> interfaceModel.setEnableProcessing(true));
                    }
                }))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Handles updated interface entities from Livena!.
     *
     * @param interfaceEntityIds Interface entity id set.
     * @return List of device changes caused by interface entity changes.
     */
    public List<DeviceChange> handleUpdatedInterfaceEntities(ImmutableSet<InterfaceEntityId> interfaceEntityIds) {
        ValidationUtils.checkNull(interfaceEntityIds);

        if (this.interfaceEntityIds == null) {
            LOGGER.warn("initial interface entity ids not received yet!");
            return handleInitialInterfaceEntities(interfaceEntityIds);
        }

        var oldEntityMap = this.interfaceEntityIds;
        // The field is replaced before diffing, and the old set is kept locally for the
        // comparison.
        var newEntityMap = this.interfaceEntityIds = interfaceEntityIds;

        // Removed ids are those only in the old set and added ids those only in the new set, so
        // ids present in both cause no work.
        var removedEntities = CollectionUtils.setDifference(oldEntityMap, newEntityMap);
        var addedEntities = CollectionUtils.setDifference(newEntityMap, oldEntityMap);

        var removedDeviceInterfacesMap = toDeviceInterfacesMap(removedEntities);
        var addedDeviceInterfacesMap = toDeviceInterfacesMap(addedEntities);

        // build device changes
        var changes = new ArrayList<DeviceChange>();
        // Only devices with at least one added or removed interface are visited.
        for (var deviceSerial : CollectionUtils.setUnion(addedDeviceInterfacesMap.keySet(), removedDeviceInterfacesMap.keySet())) {
            var change = updateDevice(deviceSerial, deviceModel -> {
                // Removals are applied before additions, so if both lists name the same interface
                // of a device, it ends up enabled.
                var removedInterfaces = removedDeviceInterfacesMap.get(deviceSerial);
                if (removedInterfaces != null) {
                    for (var interfaceName : removedInterfaces) {
                        deviceModel.updateInterface(interfaceName, interfaceModel -> interfaceModel.setEnableProcessing(false));
                    }
                }

                var addedInterfaces = addedDeviceInterfacesMap.get(deviceSerial);
                if (addedInterfaces != null) {
                    for (var interfaceName : addedInterfaces) {
                        deviceModel.updateInterface(interfaceName, interfaceModel -> interfaceModel.setEnableProcessing(true));
                    }
                }
            });

            if (change != null) {
                changes.add(change);
            }
        }

        return changes;
    }

    private static Map<String, Set<String>> toDeviceInterfacesMap(Collection<InterfaceEntityId> interfaceEntityIds) {
        ValidationUtils.checkNull(interfaceEntityIds);

        // Groups interface names by device serial; repeated names collapse in the set.
        return interfaceEntityIds.stream()
                .collect(Collectors.groupingBy(InterfaceEntityId::getDeviceSerialString,
                        Collectors.mapping(InterfaceEntityId::getInterfaceName, Collectors.toSet())));
    }

    /**
     * Mutable per-serial state. Every setter invalidates the cached protobuf only on a real
     * change, so the snapshots updateDevice takes around an update are cheap and compare equal
     * when nothing changed.
     */
    private static final class DeviceModel {

        private final String deviceSerial;
        private boolean isAnalyticsDevice;
        private Ipv4Address address;
        private Ipv4Address probeAddress;

        /**
         * A TreeMap keeps interfaces sorted by name, so createProtobuf adds them in a stable order
         * and snapshot equality does not depend on insertion order.
         */
        private final Map<String, InterfaceModel> interfaceModelMap = new TreeMap<>();

        /**
         * Wrapped in ImmutableSingleton so that a computed null, for a device that is not
         * reported, can be cached; a null field means the protobuf has not been computed yet.
         */
        private ImmutableSingleton<Device> cachedProtobuf;

        public DeviceModel(String deviceSerial) {
            ValidationUtils.checkNull(deviceSerial);
            this.deviceSerial = deviceSerial;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }

        public boolean isAnalyticsDevice() {
            return isAnalyticsDevice;
        }

        public void setAnalyticsDevice(boolean isAnalyticsDevice) {
            if (this.isAnalyticsDevice != isAnalyticsDevice) {
                this.isAnalyticsDevice = isAnalyticsDevice;
                cachedProtobuf = null;
            }
        }

        public Ipv4Address getAddress() {
            return address;
        }

        public void setAddress(Ipv4Address address) {
            if (!Objects.equals(this.address, address)) {
                this.address = address;
                cachedProtobuf = null;
            }
        }

        public Ipv4Address getProbeAddress() {
            return probeAddress;
        }

        public void setProbeAddress(Ipv4Address probeAddress) {
            if (!Objects.equals(this.probeAddress, probeAddress)) {
                this.probeAddress = probeAddress;
                cachedProtobuf = null;
            }
        }

        public Set<String> getInterfaceNames() {
            return CollectionUtils.toImmutableSet(interfaceModelMap.keySet());
        }

        public void updateInterface(String interfaceName, Consumer<InterfaceModel> updateFunction) {
            ValidationUtils.checkNull(interfaceName);
            ValidationUtils.checkNull(updateFunction);

            // The device cache is invalidated only when the interface's own protobuf changes. For
            // example, setting a capacity on an interface with neither an index nor an address
            // leaves it null both before and after, so the device protobuf is kept.
            var interfaceModel = interfaceModelMap.computeIfAbsent(interfaceName, name -> new InterfaceModel());
            var oldInterface = interfaceModel.toProtobuf();

            updateFunction.accept(interfaceModel);

            var newInterface = interfaceModel.toProtobuf();
            if (!Objects.equals(oldInterface, newInterface)) {
                cachedProtobuf = null;
            }
        }

        public Device toProtobuf() {
            if (cachedProtobuf == null) {
                cachedProtobuf = new ImmutableSingleton<>(createProtobuf());
            }

            return cachedProtobuf.get();
        }

        private Device createProtobuf() {
            // A null result means the device is not reported; reconciliation and
            // generateDeviceChange treat it as absent.
            if (!shouldSendToLivena()) {
                return null;
            }

            // A reported device always has processing enabled; whether an interface is processed
            // is carried on each interface.
            var deviceBuilder = Device.newBuilder()
                    .setName(ResourceNameFormatters.NODE_DEVICE.format("Local", deviceSerial))
                    .setNodeName("Local")
                    .setDeviceSerial(deviceSerial)
                    .setAddress(LanetProtobufBuilders.toProtobuf(address))
                    .setEnableProcessing(true);

            if (probeAddress != null) {
                deviceBuilder.setProbeAddress(LanetProtobufBuilders.toProtobuf(probeAddress));
            }

            // Interfaces whose protobuf is null, meaning no index and no address, are left out.
            for (var interfaceModel : interfaceModelMap.values()) {
                var interfaze = interfaceModel.toProtobuf();
                if (interfaze != null) {
                    deviceBuilder.addInterfaces(interfaze);
                }
            }

            return deviceBuilder.build();
        }

        private boolean shouldSendToLivena() {
            return isAnalyticsDevice;
        }
    }

    /**
     * Per-interface state that caches its protobuf the same way DeviceModel does, including a
     * cached null for an interface that is not reported.
     */
    private static final class InterfaceModel {

        private Integer interfaceIndex;

        private Ipv4Address interfaceAddress;

        /**
         * Speed from the router monitor; it serves as the capacity fallback in both directions.
         */
        private Long interfaceSpeedBps;

        /**
         * Configured capacities from the analytics server; when set, each overrides the interface
         * speed for its direction.
         */
        private Long configuredInputCapacityBps;

        private Long configuredOutputCapacityBps;

        /**
         * set to True when the interface entity defined in Livena! exist locally
         */
        private boolean enableProcessing;

        private ImmutableSingleton<Interface> cachedProtobuf;

        public Integer getInterfaceIndex() {
            return interfaceIndex;
        }

        public void setInterfaceIndex(Integer interfaceIndex) {
            if (!Objects.equals(this.interfaceIndex, interfaceIndex)) {
                this.interfaceIndex = interfaceIndex;
                cachedProtobuf = null;
            }
        }

        public Ipv4Address getInterfaceAddress() {
            return interfaceAddress;
        }

        public void setInterfaceAddress(Ipv4Address interfaceAddress) {
            if (!Objects.equals(this.interfaceAddress, interfaceAddress)) {
                this.interfaceAddress = interfaceAddress;
                cachedProtobuf = null;
            }
        }

        public Long getInterfaceSpeedBps() {
            return interfaceSpeedBps;
        }

        public void setInterfaceSpeed(Long interfaceSpeedBps) {
            if (!Objects.equals(this.interfaceSpeedBps, interfaceSpeedBps)) {
                this.interfaceSpeedBps = interfaceSpeedBps;
                cachedProtobuf = null;
            }
        }

        public Long getConfiguredInputCapacityBps() {
            return configuredInputCapacityBps;
        }

        public void setConfiguredInputCapacityBps(Long configuredInputCapacityBps) {
            if (!Objects.equals(this.configuredInputCapacityBps, configuredInputCapacityBps)) {
                this.configuredInputCapacityBps = configuredInputCapacityBps;
                cachedProtobuf = null;
            }
        }

        public Long getEffectiveInputCapacityBps() {
            // With a configured input of 1000000 and a speed of 100000000 the result is 1000000;
            // with no configured input it is 100000000; with neither it is null and no input
            // capacity is sent.
            return configuredInputCapacityBps != null ? configuredInputCapacityBps : interfaceSpeedBps;
        }

        public Long getConfiguredOutputCapacityBps() {
            return configuredOutputCapacityBps;
        }

        public void setConfiguredOutputCapacityBps(Long configuredOutputCapacityBps) {
            if (!Objects.equals(this.configuredOutputCapacityBps, configuredOutputCapacityBps)) {
                this.configuredOutputCapacityBps = configuredOutputCapacityBps;
                cachedProtobuf = null;
            }
        }

        public Long getEffectiveOutputCapacityBps() {
            return configuredOutputCapacityBps != null ? configuredOutputCapacityBps : interfaceSpeedBps;
        }

        public boolean isEnableProcessing() {
            return enableProcessing;
        }

        public void setEnableProcessing(boolean enableProcessing) {
            if (this.enableProcessing != enableProcessing) {
                this.enableProcessing = enableProcessing;
                cachedProtobuf = null;
            }
        }

        public Interface toProtobuf() {
            if (cachedProtobuf == null) {
                cachedProtobuf = new ImmutableSingleton<>(createProtobuf());
            }
            return cachedProtobuf.get();
        }

        private Interface createProtobuf() {
            if (!shouldSendToLivena()) {
                return null;
            }

            // The processing flag is always written, so disabling an interface changes the message
            // even when nothing else does.
            var interfaceBuilder = Interface.newBuilder()
                    .setEnableProcessing(enableProcessing);

            if (interfaceIndex != null) {
                interfaceBuilder.setInterfaceIndex(Int32Value.of(interfaceIndex));
            }

            if (interfaceAddress != null) {
                interfaceBuilder.setInterfaceAddress(LanetProtobufBuilders.toProtobuf(interfaceAddress));
            }

            var inputCapacityBps = getEffectiveInputCapacityBps();
            if (inputCapacityBps != null) {
                interfaceBuilder.setInputCapacityBps(Int64Value.of(inputCapacityBps));
            }

            var outputCapacityBps = getEffectiveOutputCapacityBps();
            if (outputCapacityBps != null) {
                interfaceBuilder.setOutputCapacityBps(Int64Value.of(outputCapacityBps));
            }

            return interfaceBuilder.build();
        }

        private boolean shouldSendToLivena() {
            // Only the router monitor sets index and address, so capacity or entity data alone
            // never makes an interface reported.
            return interfaceIndex != null || interfaceAddress != null;
        }
    }
}
