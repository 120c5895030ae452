package com.melritix.lanet.server.analytics.device;

import com.melritix.analytics.AnalyticsDeviceUtils;
import com.melritix.analytics_api.device_manager.v1.Device;
import com.melritix.analytics_api.device_manager.v1.DeviceChange;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.grpc.LanetProtobufBuilders;
import com.melritix.lanet.commons.grpc.ResourceNameFormatters;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.remote.dto.state.DeviceStateDto;
import com.melritix.protobuf.event.v1.ChangeType;
import com.melritix.protobuf.net.v1.Ipv4Address;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

/**
 * Houses the state for {@link DeviceManagerServiceControllerV1} and the logic for incrementally changing the state.
 */
@NotThreadSafe
final class DeviceManagerServiceControllerStateV1 {

    /**
     * Router serial to its IPv4 interface addresses, sorted by value. An entry may be absent or an
     * empty list; buildDevice adds no addresses in either case.
     */
    private final Map<String, List<Ipv4Address>> deviceToInterfaceAddressesMap = new HashMap<>();

    /**
     * These fields are used when the Manager first starts up. On first start, the service does not know if the devices LiveNX knows about have been sent to
     * the analytics server. The initial list of devices from the analytics server and the initial list of devices from LiveNx are kept in two separate fields
     * until they have been reconciled.
     * <dl>
     * <dt>{@link #initialDevicesFromAnalytics}</dt>
     * <dd>The initial list of devices from the analytics server.</dd>
     * <dt>{@link #initialDevicesFromLiveNx}</dt>
     * <dd>The initial list of analytics devices from LiveNx.</dd>
     * <dt>{@link #analyticsDeviceSerials}</dt>
     * <dd>A set of all the device serials that LiveNx thinks are analytics devices.</dd>
     * <dt>{@link #deviceMap}</dt>
     * <dd>A map of up-to-date devices that, once set, we know that each device on the analytics server is a match with LiveNx devices.</dd>
     * </dl>
     */
    private List<Device> initialDevicesFromAnalytics;
    /**
     * Non-null from handleInitialConfigManagerState until reconciliation, then reset to null.
     * Until then it is the table that device events update.
     */
    private Map<String, Device> initialDevicesFromLiveNx;
    /**
     * Set together with initialDevicesFromLiveNx and kept after reconciliation. The event handlers
     * read it without a null check, so handleInitialConfigManagerState must run before any device
     * event.
     */
    private Set<String> analyticsDeviceSerials;

    private Map<String, Device> deviceMap;

    /**
     * Handles the initial update from the analytics server. This method may return a diff between the initial state of devices from LiveNx and the initial
     * state of devices from the analytics server once both initial states have been received.
     *
     * @param devices The initial list of devices from the analytics server.
     *
     * @return A list of device diffs that are to be sent to the client. This list will always be empty unless this is called after the initial state from
     *         LiveNx is received.
     */
    public List<DeviceChange> handleInitialDevicesFromAnalyticsServer(List<Device> devices) {
        ValidationUtils.checkNull(devices);
        initialDevicesFromAnalytics = CollectionUtils.toImmutableList(devices);
        // Whichever of the two initial handlers runs second triggers the reconciliation.
        return reconcileInitialDevicesIfReady();
    }

    /**
     * Handles the initial configuration from the configuration manager.
     *
     * @param deviceStates The initial states of all devices managed by {@code SdfConfigManager}.
     *
     * @return A list of device diffs that are to be sent to the client. This list will always be empty unless this is called after the initial list of devices
     *         from the analytics server is received.
     */
    public List<DeviceChange> handleInitialConfigManagerState(Collection<DeviceStateDto> deviceStates) {
        ValidationUtils.checkNull(deviceStates);
        // Every LiveNx device is built, analytics or not. Only serials in analyticsDevices are
        // reconciled against the analytics server.
        Map<String, Device> devices = new HashMap<>();
        Set<String> analyticsDevices = new HashSet<>();
        for (DeviceStateDto deviceState : deviceStates) {
            // Build the device LiveNx knows about
            DeviceInfo deviceInfo = deviceState.getDeviceInfo();
            String deviceSerial = deviceInfo.getSerial().getSerialString();
            DeviceSettings deviceSettings = deviceState.getDeviceSettings();
            // Add any mapped interface addresses
            List<Ipv4Address> interfaceAddresses = deviceToInterfaceAddressesMap.get(deviceSerial);
            Device device = buildDevice(deviceInfo, deviceSettings, interfaceAddresses);
            devices.put(deviceSerial, device);

            // Filter out all analytics devices
            if (AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings)) {
                analyticsDevices.add(deviceSerial);
            }
        }

        initialDevicesFromLiveNx = devices;
        analyticsDeviceSerials = analyticsDevices;

        return reconcileInitialDevicesIfReady();
    }

    /**
     * Reconciles the state of devices from the analytics server and LiveNx if both are received.
     *
     * @return A list of device diffs that are to be sent to the client.
     */
    private List<DeviceChange> reconcileInitialDevicesIfReady() {
        List<DeviceChange> deviceChanges = new ArrayList<>();

        // Runs at most once. Afterwards both initial fields are null and deviceMap is set, so any
        // later call returns an empty list.
        if ((initialDevicesFromAnalytics != null) && (initialDevicesFromLiveNx != null)) {
            deviceMap = new HashMap<>();
            // Collectors.toMap throws IllegalStateException if the analytics server reports the
            // same serial twice.
            Map<String, Device> devicesFromAnalytics = initialDevicesFromAnalytics.stream()
                    .collect(Collectors.toMap(Device::getDeviceSerial, device -> device));
            // Cleared right away. The LiveNx table is cleared only after the loop, because the
            // loop still reads it.
            initialDevicesFromAnalytics = null;

            // Compare the devices known to both sides and emit the changes needed to bring the analytics server in line with LiveNx
            for (String deviceSerial : CollectionUtils.setUnion(analyticsDeviceSerials, devicesFromAnalytics.keySet())) {
                Device receivedDevice = devicesFromAnalytics.get(deviceSerial);

                if (analyticsDeviceSerials.contains(deviceSerial) && (receivedDevice != null)) {
                    Device upToDateDevice = initialDevicesFromLiveNx.get(deviceSerial);
                    // If the two devices don't match, issue a update change
                    if (!upToDateDevice.equals(receivedDevice)) {
                        deviceChanges.add(createDeviceUpdateChange(upToDateDevice));
                    }
                    deviceMap.put(deviceSerial, upToDateDevice);

                } else if (!analyticsDeviceSerials.contains(deviceSerial) && (receivedDevice != null)) {
                    // This is dangling device from the analytics server so it shouldn't be here
                    deviceChanges.add(createDeviceRemovalChange(deviceSerial));

                } else if (analyticsDeviceSerials.contains(deviceSerial) && (receivedDevice == null)) {
                    Device upToDateDevice = initialDevicesFromLiveNx.get(deviceSerial);
                    deviceChanges.add(createDeviceCreationChange(upToDateDevice));
                    deviceMap.put(deviceSerial, upToDateDevice);
                }
            }

            // Events handled before this point were written into the LiveNx table and
            // analyticsDeviceSerials without emitting changes. The diff above already reflects
            // them.
            initialDevicesFromLiveNx = null;
        }

        return deviceChanges;
    }

    /**
     * Handles diffs to the devices managed by {@code SdfConfigManager}.
     *
     * @param events The {@code DeviceConfigEvent}s that represent changes to the devices managed by {@code SdfConfigManager}.
     *
     * @return A list of diffs to the devices known to the analytics server.
     */
    public List<DeviceChange> handleDeviceConfigEvents(Collection<DeviceConfigEvent> events) {
        ValidationUtils.checkNull(events);
        List<DeviceChange> deviceChanges = new ArrayList<>();

        // Changes come out in event order. Events that yield no change add nothing.
        for (DeviceConfigEvent event : events) {
            DeviceChange deviceChange = null;
            DeviceSettings deviceSettings = event.getDeviceSettings();
            DeviceInfo deviceInfo = event.getDeviceInfo();
            // Event types not listed here leave deviceChange null and are ignored.
            switch (event.getType()) {
                case DEVICE_REMOVED:
                    // Only the event serial is read for a removal; deviceSettings and deviceInfo
                    // are not used in this case.
                    String deviceSerial = event.getSerial().getSerialString();
                    deviceChange = handleDeviceRemovedEvent(deviceSerial);
                    break;

                case DEVICE_ADDED:
                    deviceChange = handleDeviceAddedEvent(deviceSettings, deviceInfo);
                    break;

                case DEVICE_SETTINGS_CHANGED:
                    deviceChange = handleDeviceSettingsChangedEvent(deviceSettings, deviceInfo);
                    break;

                case DEVICE_INFO_CHANGED:
                    deviceChange = handleDevicePropertiesChangedEvent(deviceSettings, deviceInfo);
                    break;
            }

            if (deviceChange != null) {
                deviceChanges.add(deviceChange);
            }
        }

        return deviceChanges;
    }

    /**
     * Handles the removal of a device in the {@code SdfConfigManager}.
     *
     * @param deviceSerial The serial number of the device that has been removed.
     *
     * @return A diff to the devices known to the analytics server if the removed device is a member of the Analytics node. Else, {@code null} is returned.
     */
    private DeviceChange handleDeviceRemovedEvent(String deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        DeviceChange deviceChange = null;
        // Before reconciliation the LiveNx table is edited instead, so reconciliation sees the
        // removal.
        Map<String, Device> deviceTable = haveReconciled() ? deviceMap : initialDevicesFromLiveNx;
        // Remove the record as it is no longer being managed
        deviceTable.remove(deviceSerial);
        // If a device with the provided deviceSerial existed before and no longer exists, the device has been removed from the SDF
        if (analyticsDeviceSerials.remove(deviceSerial)) {

            // If the initial state is emitted, also emit a device removal
            if (haveReconciled()) {
                deviceChange = createDeviceRemovalChange(deviceSerial);
            }
        }

        return deviceChange;
    }

    /**
     * Handles device added events in {@code SdfConfigManager}. If the device is an Analytics device, this method creates a new creation change and returns it.
     *
     * @param deviceSettings The {@code DeviceSettings} of the newly added device.
     * @param deviceInfo     The {@code DeviceInfo} of the device.
     *
     * @return A diff to the devices known to the analytics server if the added device is an Analytics device. Else, {@code null} is returned.
     */
    private DeviceChange handleDeviceAddedEvent(DeviceSettings deviceSettings, DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);

        DeviceChange deviceChange = null;
        String deviceSerial = deviceInfo.getSerial().getSerialString();
        List<Ipv4Address> interfaceAddresses = deviceToInterfaceAddressesMap.get(deviceSerial);
        Map<String, Device> deviceTable = haveReconciled() ? deviceMap : initialDevicesFromLiveNx;
        Device device = buildDevice(deviceInfo, deviceSettings, interfaceAddresses);

        deviceTable.put(deviceSerial, device);

        // If this device is an analytics device, then it was just added to the analytics node
        boolean isAnalyticsDevice = AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings);
        // add returns false when the serial is already marked, so a repeated add event emits no
        // second creation.
        if (isAnalyticsDevice && analyticsDeviceSerials.add(deviceSerial)) {

            // Only emit a creation if the initial state has already been emitted
            if (haveReconciled()) {
                deviceChange = createDeviceCreationChange(device);
            }
        }

        return deviceChange;
    }

    /**
     * Handles changes to the device settings. If a device moves into the analytics node, then this method creates a new device creation change and returns
     * it. Similarly, if a device moves out of the Analytics node, then this method creates a new device removal change and returns it.
     *
     * @param deviceSettings The {@code DeviceSettings} of the device that was updated.
     * @param deviceInfo     The {@code DeviceInfo} of the updated device.
     *
     * @return A diff to the devices known to the analytics server if the device was added to or removed from the Analytics node. Else, {@code null} is
     *         returned.
     */
    private DeviceChange handleDeviceSettingsChangedEvent(DeviceSettings deviceSettings, DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceSettings);
        ValidationUtils.checkNull(deviceInfo);
        String deviceSerial = deviceInfo.getSerial().getSerialString();
        Map<String, Device> deviceTable = haveReconciled() ? deviceMap : initialDevicesFromLiveNx;
        DeviceChange deviceChange;
        List<Ipv4Address> interfaceAddresses = deviceToInterfaceAddressesMap.get(deviceSerial);
        Device device = buildDevice(deviceInfo, deviceSettings, interfaceAddresses);

        // If this device was an analytics device, but it isn't anymore, it has been removed
        boolean isAnalyticsDevice = AnalyticsDeviceUtils.isAnalyticsDevice(deviceSettings);
        // remove and add report whether membership actually changed, so only a move into or out of
        // the analytics node emits a removal or creation. Any other settings change falls through
        // to a property comparison.
        if (!isAnalyticsDevice && analyticsDeviceSerials.remove(deviceSerial)) {

            // Only emit this removal if the initial states have been reconciled
            if (haveReconciled()) {
                deviceChange = createDeviceRemovalChange(deviceSerial);

            } else {
                deviceChange = null;
            }

            // If this device is a analytics device, but wasn't before, the device has been added.
        } else if (isAnalyticsDevice && analyticsDeviceSerials.add(deviceSerial)) {

            // Only emit this creation if the initial states have been reconciled
            if (haveReconciled()) {
                deviceChange = createDeviceCreationChange(device);

            } else {
                deviceChange = null;
            }

        } else {
            // This call also stores the device, and it compares against the previous entry. The
            // put below must stay after it, or the comparison would always see equal devices and
            // never emit an update.
            deviceChange = handleDevicePropertiesChangedEvent(deviceSettings, deviceInfo);
        }

        // Stores the rebuilt device in every branch, including before reconciliation and for
        // non-analytics devices.
        deviceTable.put(deviceSerial, device);
        return deviceChange;
    }

    /**
     * Handles changes to the devices properties. In other words, changes to {@link DeviceInfo}. {@code DeviceInfo} is a mixed bag that contains a combination
     * of physical and logical properties of devices, so we can't easily detect which properties have changed. The properties that back the analytics device
     * proto can change as the result of changes to {@code DeviceInfo}, so this method will extract the values from these changed properties, replace the old
     * analytics device, and then create a update change.
     *
     * @param deviceSettings The updated {@code DeviceSettings} of the updated device.
     * @param deviceInfo     The updated {@code DeviceInfo} of the updated device.
     *
     * @return A diff to the devices known to the analytics server if the changes to the device properties translate to changes in the analytics proto message
     *         and the device is a member of the Analytics node. Else, {@code null} is returned.
     */
    private DeviceChange handleDevicePropertiesChangedEvent(DeviceSettings deviceSettings, DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        Map<String, Device> deviceTable = haveReconciled() ? deviceMap : initialDevicesFromLiveNx;
        String deviceSerial = deviceInfo.getSerial().getSerialString();
        DeviceChange deviceChange = null;
        List<Ipv4Address> interfaceAddresses = deviceToInterfaceAddressesMap.get(deviceSerial);
        Device device = buildDevice(deviceInfo, deviceSettings, interfaceAddresses);
        // put returns the previous entry, or null for an unknown serial, and null never equals the
        // built device.
        Device existingDevice = deviceTable.put(deviceSerial, device);

        // Emit a change only if this is an analytics device and the state has been reconciled
        if (haveReconciled() && analyticsDeviceSerials.contains(deviceSerial) && !device.equals(existingDevice)) {
            deviceChange = createDeviceUpdateChange(device);
        }

        return deviceChange;
    }

    /**
     * Determinates if the initial device lists have been reconciled.
     *
     * @return {@code true} if both the initial lists have been received and reconciled, {@code false} otherwise.
     */
    private boolean haveReconciled() {
        return deviceMap != null;
    }

    /**
     * Creates a {@code DeviceChange} that represents the deletion of a device.
     *
     * @param deviceSerial The serial number of the device that has been removed.
     *
     * @return The {@code DeviceChange}.
     */
    private static DeviceChange createDeviceRemovalChange(String deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        // A removal carries only the resource name, built with the same "Local" node and serial
        // format as buildDevice, so it names the same device that was created.
        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.REMOVAL)
                .setDevice(Device.newBuilder().setName(ResourceNameFormatters.NODE_DEVICE.format("Local", deviceSerial)).build())
                .build();
    }

    /**
     * Creates a {@code DeviceChange} that represents the creation of a device.
     *
     * @param device The {@code Device} object that has been created.
     *
     * @return The {@code DeviceChange}.
     */
    private static DeviceChange createDeviceCreationChange(Device device) {
        ValidationUtils.checkNull(device);
        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.CREATION)
                .setDevice(device)
                .build();
    }

    /**
     * Creates a {@code DeviceChange} that represents the update of a device.
     *
     * @param updatedDevice The {@code Device} object that has been updated.
     *
     * @return The {@code DeviceChange}.
     */
    private static DeviceChange createDeviceUpdateChange(Device updatedDevice) {
        ValidationUtils.checkNull(updatedDevice);
        return DeviceChange.newBuilder()
                .setChangeType(ChangeType.UPDATE)
                .setDevice(updatedDevice)
                .build();
    }

    /**
     * Builds a {@code Device} proto.
     *
     * @param deviceInfo         The physical, read-only properties of the device.
     * @param deviceSettings     The configuration of the device in LiveNx.
     * @param interfaceAddresses The IPv4 addresses of all the router interfaces.
     *
     * @return The device proto.
     */
    private static Device buildDevice(DeviceInfo deviceInfo, DeviceSettings deviceSettings, List<Ipv4Address> interfaceAddresses) {
        ValidationUtils.checkNull(deviceInfo);
        ValidationUtils.checkNull(deviceSettings);
        String deviceSerial = deviceInfo.getSerial().getSerialString();
        com.melritix.lanet.common.domain.ip.Ipv4Address address = deviceInfo.getAddress();
        com.melritix.lanet.common.domain.ip.Ipv4Address probeAddress = deviceSettings.getProbeAddress();
        // Always false for devices built here.
        boolean disableNetflow = false;

        Device.Builder deviceBuilder = Device.newBuilder()
                .setName(ResourceNameFormatters.NODE_DEVICE.format("Local", deviceSerial))
                .setNodeName("Local")
                .setDeviceSerial(deviceSerial)
                .setAddress(LanetProtobufBuilders.toProtobuf(address))
                .setDisableNetflow(disableNetflow);

        // The probe address is optional. When it is null the proto field stays unset.
        if (probeAddress != null) {
            deviceBuilder.setProbeAddress(LanetProtobufBuilders.toProtobuf(probeAddress));
        }

        if (interfaceAddresses != null) {
            deviceBuilder.addAllInterfaceAddresses(interfaceAddresses);
        }

        return deviceBuilder.build();
    }

    /**
     * Saves the initial list of interface addresses for every router in {@link #deviceToInterfaceAddressesMap}.
     *
     * @param routers The initial list of {@code RouterMonitorModel} objects.
     */
    public void handleInitialRouterMonitorModels(List<RouterMonitorModel> routers) {
        // Routers without an interface configuration get no entry.
        ValidationUtils.checkNull(routers);
        for (RouterMonitorModel router : routers) {
            InterfaceConfiguration interfaceConfiguration = router.getInterfaceConfiguration();

            if (interfaceConfiguration != null) {
                List<Ipv4Address> addresses = new ArrayList<>();
                for (InterfaceInfoV3 interfaceInfo : interfaceConfiguration.getAllInterfaceInfoMap().values()) {
                    IpAddress address = interfaceInfo.getIpAddress();
                    if ((address != null) && address.isIpv4Compatible()) {
                        addresses.add(LanetProtobufBuilders.toProtobuf(address.getIpv4Address()));
                    }
                }
                // Sorting makes the list, and any Device built from it, compare equal regardless
                // of the interface map's iteration order.
                Collections.sort(addresses, Comparator.comparingInt(Ipv4Address::getValue));
                deviceToInterfaceAddressesMap.put(router.getSerialString(), addresses);
            }
        }
    }

    /**
     * Saves the latest interface addresses of the router in {@link #deviceToInterfaceAddressesMap}. If the interface addresses have been updated, then this
     * method will return a device update change.
     *
     * @param router The {@code RouterMonitorModel} of the router that has been updated.
     *
     * @return A list of {@code DeviceChange}s that represent changes to the router.
     */
    public List<DeviceChange> handleRouterMonitorModelChanged(RouterMonitorModel router) {
        ValidationUtils.checkNull(router);

        String serialString = router.getSerialString();
        List<Ipv4Address> oldAddresses;
        List<Ipv4Address> addresses;
        InterfaceConfiguration interfaceConfiguration = router.getInterfaceConfiguration();

        if (interfaceConfiguration != null) {
            addresses = new ArrayList<>();
            for (InterfaceInfoV3 interfaceInfo : interfaceConfiguration.getAllInterfaceInfoMap().values()) {
                IpAddress address = interfaceInfo.getIpAddress();
                if ((address != null) && address.isIpv4Compatible()) {
                    addresses.add(LanetProtobufBuilders.toProtobuf(address.getIpv4Address()));
                }
            }
            Collections.sort(addresses, Comparator.comparingInt(Ipv4Address::getValue));

        } else {
            // A router with no interface configuration counts as having no addresses.
            addresses = CollectionUtils.emptyImmutableList();
        }

        // An empty result removes the entry instead of storing an empty list.
        if (!addresses.isEmpty()) {
            oldAddresses = deviceToInterfaceAddressesMap.put(serialString, addresses);

        } else {
            oldAddresses = deviceToInterfaceAddressesMap.remove(serialString);
        }

        // A missing previous entry counts as empty, so a router with no addresses before and after
        // emits nothing.
        if (oldAddresses == null) {
            oldAddresses = CollectionUtils.emptyImmutableList();
        }
        // Before reconciliation the LiveNx table is updated instead, without emitting a change.
        Map<String, Device> deviceTable = haveReconciled() ? deviceMap : initialDevicesFromLiveNx;
        if ((deviceTable != null) && !addresses.equals(oldAddresses)) {
            Device device = deviceTable.get(serialString);
            if (device != null) {

                // Only the interface addresses are replaced with the new sorted list; all other
                // fields are kept.
                device = device.toBuilder()
                        .clearInterfaceAddresses()
                        .addAllInterfaceAddresses(addresses)
                        .build();

                // Stored even for non-analytics devices, so later comparisons use the current
                // addresses.
                deviceTable.put(serialString, device);

                // Only devices marked as analytics produce an update change.
                if (haveReconciled() && analyticsDeviceSerials.contains(serialString)) {
                    return CollectionUtils.toImmutableList(createDeviceUpdateChange(device));
                }
            }
        }

        return CollectionUtils.emptyImmutableList();
    }
}
