/*
 * Keeps, for each device serial, the set of its selected interface names, and answers whether a
 * given device and interface pair is in that set. The constructor registers one inner listener
 * with both the monitor model and the config manager, then seeds the map from the bulk device
 * settings. After that, monitor model callbacks add or remove single names, and device config
 * events replace or drop a device's whole set. Every change passes a function from the current map
 * to a new immutable map through AtomicUtils.applyChanges, so test only reads whichever map the
 * reference holds and takes no lock.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.concurrent.AtomicUtils;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class SelectedInterfacePredicate implements Predicate<Pair<DeviceSerial, String>> {

    /**
     * Holds an immutable snapshot that is swapped whole on each change and never edited in place;
     * it starts empty, so test returns false for every pair until the constructor's seed runs.
     */
    private final AtomicReference<ImmutableMap<DeviceSerial, ImmutableSet<String>>> deviceSerialToIfNamesMapRef = new AtomicReference<>(
            CollectionUtils.emptyImmutableMap());

    public SelectedInterfacePredicate(HierarchyMonitorModel hierarchyMonitorModel, SdfConfigManager sdfConfigManager) {

        ValidationUtils.checkNull(hierarchyMonitorModel);
        ValidationUtils.checkNull(sdfConfigManager);

        SelectedInterfaceListener selectedInterfaceListener = new SelectedInterfaceListener();

        hierarchyMonitorModel.addMonitorModelListener(selectedInterfaceListener);

        sdfConfigManager.addSdfConfigListener(selectedInterfaceListener);

        // The seed ignores the map it is given and replaces it with one built only from
        // getDeviceSettingsBulk, because the listeners registered above were added before this
        // step.
        AtomicUtils.applyChanges(deviceSerialToIfNamesMapRef, deviceSerialToIfNamesMap -> {

            Map<DeviceSerial, DeviceSettings> deviceSettingsMap = sdfConfigManager.getDeviceSettingsBulk();

            // Each device's selected names are copied into an immutable set; a device with no
            // settings entry gets no key at all.
            ImmutableMap<DeviceSerial, ImmutableSet<String>> newDeviceSerialToIfNameMap =
                    deviceSettingsMap.entrySet().stream().collect(ImmutableCollectors.toImmutableMap(Map.Entry::getKey,
                            entry -> CollectionUtils.toImmutableSet(entry.getValue().getSelectedInterfaceNames())));

            return newDeviceSerialToIfNameMap;
        });
    }

    @Override
    public boolean test(Pair<DeviceSerial, String> deviceSerialStringPair) {

        // Nulls are rejected for the pair and for both of its parts, so any null input goes
        // through checkNull before the map is read.
        ValidationUtils.checkNull(deviceSerialStringPair);

        DeviceSerial deviceSerial = deviceSerialStringPair.getFirst();
        String ifName = deviceSerialStringPair.getSecond();

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ifName);

        // Get the set of names stored in the map
        final ImmutableSet<String> ifNamesSet = deviceSerialToIfNamesMapRef.get().get(deviceSerial);
        // A device with no key in the map is treated as having nothing selected, so the method
        // returns false rather than failing.
        if (ifNamesSet != null) {
            // There's a set so look for the passed in ifName
            return ifNamesSet.contains(ifName);
        }

        return false;
    }

    /**
     * Adds one name to a device's set, creating the set when the device has no entry; for example,
     * {S1:{eth0}} plus (S1, eth1) becomes {S1:{eth0, eth1}}, and plus (S2, eth0) adds S2:{eth0}.
     */
    private void addInterface(DeviceSerial deviceSerial, String ifName) {

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ifName);

        AtomicUtils.applyChanges(deviceSerialToIfNamesMapRef, deviceSerialToIfNamesMap -> {
            ImmutableSet<String> ifNames = deviceSerialToIfNamesMap.get(deviceSerial);

            ImmutableSet<String> updatedIfNames;

            if (ifNames != null) {
                // There's a set already
                updatedIfNames = CollectionUtils.immutableAdd(ifNames, ifName);
            } else {
                // There's not a set already
                updatedIfNames = CollectionUtils.toImmutableSet(ifName);
            }

            // Builds a new map with the updated set put under the serial, leaving the old snapshot
            // unchanged for readers that still hold it.
            return CollectionUtils.immutablePut(deviceSerialToIfNamesMap, deviceSerial, updatedIfNames);
        });
    }

    /**
     * Removes one name and drops the device's key once its set is empty, so the map never keeps an
     * empty set; for example, {S1:{eth0}} minus (S1, eth0) becomes {}.
     */
    private void removeInterface(DeviceSerial deviceSerial, String ifName) {

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ifName);

        AtomicUtils.applyChanges(deviceSerialToIfNamesMapRef, deviceSerialToIfNamesMap -> {

            ImmutableSet<String> ifNames = deviceSerialToIfNamesMap.get(deviceSerial);

            if (ifNames != null) {

                ifNames = CollectionUtils.immutableRemove(ifNames, ifName);

                // Only a non-empty remainder is put back; an empty one falls through to the key
                // removal below.
                if (!ifNames.isEmpty()) {
                    return CollectionUtils.immutablePut(deviceSerialToIfNamesMap, deviceSerial, ifNames);
                }
            }

            // Also reached when the device has no set at all, in which case removing its key is
            // asked of a map that lacks it.
            return CollectionUtils.immutableRemove(deviceSerialToIfNamesMap, deviceSerial);
        });
    }

    /**
     * One object serves both registrations, so monitor model interface events and SDF config
     * events all update the same map.
     */
    private class SelectedInterfaceListener extends MonitorModelAdapter implements SdfConfigListener {

        @Override
        public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

            ValidationUtils.checkNull(serial);
            ValidationUtils.checkNull(addedInterfaces);

            // Each added interface becomes selected, one applyChanges call per name, in list
            // order.
            for (MonitorModelInterfaceAddedEvent addedInterface : addedInterfaces) {
                addInterface(serial, addedInterface.getInterface().getName());
            }
        }

        @Override
        public void interfaceRemoved(DeviceSerial serial, String interfaceName) {

            ValidationUtils.checkNull(serial);
            ValidationUtils.checkNull(interfaceName);

            // Removing the last name of a device drops the device from the map as well.
            removeInterface(serial, interfaceName);
        }

        @Override
        public void deviceConfigEvent(DeviceConfigEvent event) {

            ValidationUtils.checkNull(event);

            final DeviceSerial deviceSerial = event.getSerial();

            // Only two event types change the map; any other type leaves it unchanged.
            if (DeviceConfigEvent.Type.DEVICE_REMOVED.equals(event.getType())) {
                AtomicUtils.applyChanges(deviceSerialToIfNamesMapRef,
                        deviceSerialToIfNamesMap -> CollectionUtils.immutableRemove(deviceSerialToIfNamesMap, deviceSerial));
            } else if (DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED.equals(event.getType())) {
                // The new set replaces the device's old one rather than merging with it; it is
                // built once, before the update, and the update function captures it.
                ImmutableSet<String> ifNames = CollectionUtils.toImmutableSet(event.getDeviceSettings().getSelectedInterfaceNames());
                AtomicUtils.applyChanges(deviceSerialToIfNamesMapRef,
                        deviceSerialToIfNamesMap -> CollectionUtils.immutablePut(deviceSerialToIfNamesMap, deviceSerial, ifNames));
            }
        }

        @Override
        public void deviceConfigBulkEvent(DeviceConfigBulkEvent event) {

            ValidationUtils.checkNull(event);

            Collection<DeviceConfigEvent> singleDeviceConfigEvents = event.getSingleDeviceConfigEvents();
            // Each single event takes the same path as a standalone event, in collection order, so
            // a bulk event makes one map swap per device.
            singleDeviceConfigEvents.forEach(deviceConfigEvent -> {
                deviceConfigEvent(deviceConfigEvent);
            });
        }

        /**
         * Only device config events feed the map; the remaining SdfConfigListener callbacks below
         * leave it unchanged.
         */
        @Override
        public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent event) {
            // no-op
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent event) {
            // no-op
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(
                FlowStoreSampleBaseConfigEvent event) {
            // no-op
        }

        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            // no-op
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(
                AlertStoreSampleBaseConfigEvent event) {
            // no-op
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(
                SnmpStoreSampleBaseConfigEvent event) {
            // no-op
        }

        @Override
        public void customReportEvent(CustomReportEvent event) {
            // no-op
        }

        @Override
        public void customReportBulkEvent(CustomReportBulkEvent event) {
            // no-op
        }

        @Override
        public void ipslaThresholdEvent(IpslaThresholdEvent event) {
            // no-op
        }

        @Override
        public void reportScheduleEvent(ReportScheduleEvent event) {
            // no-op
        }

        @Override
        public void nodeConfigEvent(NodeConfigEvent event) {
            // no-op
        }

        @Override
        public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent event) {
            // no-op
        }
    }
}
