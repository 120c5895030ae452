/*
 * Captures, for one device, a fixed record of a DeviceStatusModel's state over a caller-chosen
 * list of interface names and VLAN indexes, so that two records taken at different times can be
 * compared. The constructor reads every value from the model at once. Results go into sets and
 * maps built with the builders and then frozen, and the model itself is not kept. The four public
 * comparison methods each take the other snapshot and report what differs. isDeviceChanged returns
 * a yes or no for device-level values, and the other three return the interface names or VLAN
 * indexes whose recorded values differ.
 */
package com.melritix.lanet.server.monitormodel;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.LoadedState;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An object capturing the state of a device.
 * This object captures the current state of a device for change detection reasons.
 */
@Immutable
public final class DeviceStatusModelSnapshot {
    /**
     * Held only so callers can tell which device a snapshot belongs to; none of the comparison
     * methods look at it.
     */
    private final DeviceSerial serial;
    /**
     * QosNodeStatus is an enum, so comparing this field with == in isDeviceChanged compares
     * constants.
     */
    private final QosNodeStatus deviceStatus;

    /**
     * Compared with == in isDeviceChanged, so a change from one loaded state to another counts as
     * a device change.
     */
    private final LoadedState configModelLoadedState;
    private final LoadedState hierarchyLoadedState;

    private final boolean cpuHealthy;
    private final boolean memoryHealthy;

    /**
     * Device-wide drop flags are copied from the model as given; the per-interface and per-VLAN
     * detail that backs them is kept in the sets below.
     */
    private final boolean hasDeviceDrops;
    private final boolean hasInterfaceDrops;
    private final boolean hasClassDrops;
    private final boolean hasVlanDrops;

    /**
     * Has one entry for every requested interface name, even one with nothing notable, so an
     * interface that appears in only one of two snapshots can be reported as changed.
     */
    private final Map<String, InterfaceStatus> interfaceStatusMap;
    /**
     * Holds only the interface names whose class drops were reported for that direction; change
     * detection looks only at whether a name is present.
     */
    private final Set<String> interfacesWithClassDropsIn;
    private final Set<String> interfacesWithClassDropsOut;
    private final Set<String> interfacesWithInterfaceDropsIn;
    private final Set<String> interfacesWithInterfaceDropsOut;

    /**
     * Has one entry for every requested VLAN index, for the same add and remove detection as the
     * interface map.
     */
    private final Map<Integer, VlanStatus> vlanStatusMap;
    private final Set<Integer> vlansWithDropsIn;
    private final Set<Integer> vlansWithDropsOut;

    /**
     * Maps interface name to the class names reporting drops; an interface whose class set was
     * empty at snapshot time has no key here.
     */
    private final Map<String, Set<String>> classesWithDropsIn;
    private final Map<String, Set<String>> classesWithDropsOut;

    /**
     * Has one entry for every requested interface name, holding the model's service policy status
     * for that direction.
     */
    private final Map<String, QosNodeStatus> servicePolicyStatusMapIn;
    private final Map<String, QosNodeStatus> servicePolicyStatusMapOut;

    /**
     * All four arguments are required. Everything is read from the model during construction, so
     * later changes to the model do not show up in this snapshot.
     */
    public DeviceStatusModelSnapshot(DeviceSerial serial, DeviceStatusModel deviceStatusModel,
                                     Collection<String> interfaceNames, Collection<Integer> vlanIndexes) {
        // Each null argument is rejected with IllegalArgumentException before any field is
        // assigned.
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (deviceStatusModel == null) {
            throw new IllegalArgumentException("deviceStatusModel is null");
        }
        if (interfaceNames == null) {
            throw new IllegalArgumentException("interfaceNames is null");
        }
        if (vlanIndexes == null) {
            throw new IllegalArgumentException("vlanIndexes is null");
        }

        this.serial = serial;

        this.configModelLoadedState = deviceStatusModel.getConfigModelLoadedState();
        this.hierarchyLoadedState = deviceStatusModel.getHierarchyLoadedState();

        this.cpuHealthy = deviceStatusModel.isDeviceCpuHealthy();
        this.memoryHealthy = deviceStatusModel.isDeviceMemoryHealthy();

        this.deviceStatus = deviceStatusModel.getTrueDeviceStatus();

        this.hasDeviceDrops = deviceStatusModel.hasDeviceDrops();
        this.hasInterfaceDrops = deviceStatusModel.hasInterfaceDrops();
        this.hasClassDrops = deviceStatusModel.hasClassDrops();
        this.hasVlanDrops = deviceStatusModel.hasVlanDrops();

        //
        // Interfaces
        //

        this.interfaceStatusMap = getInterfaceStatuses(deviceStatusModel, interfaceNames);
        // Each direction is queried on its own, so an interface dropping only on input ends up in
        // the In set and not the Out set.
        this.interfacesWithClassDropsIn =
            getInterfacesWithClassDrops(deviceStatusModel, interfaceNames, InterfaceDirection.INPUT);
        this.interfacesWithClassDropsOut =
            getInterfacesWithClassDrops(deviceStatusModel, interfaceNames, InterfaceDirection.OUTPUT);
        this.interfacesWithInterfaceDropsIn =
            getInterfacesWithInterfaceDrops(deviceStatusModel, interfaceNames, InterfaceDirection.INPUT);
        this.interfacesWithInterfaceDropsOut =
            getInterfacesWithInterfaceDrops(deviceStatusModel, interfaceNames, InterfaceDirection.OUTPUT);

        //
        // Vlans
        //

        this.vlanStatusMap = getVlanStatuses(deviceStatusModel, vlanIndexes);
        // The VLAN drop sets are built the same way as the interface ones, one pass per direction
        // over the same index list.
        this.vlansWithDropsIn = getVlansWithDrops(deviceStatusModel, vlanIndexes, InterfaceDirection.INPUT);
        this.vlansWithDropsOut = getVlansWithDrops(deviceStatusModel, vlanIndexes, InterfaceDirection.OUTPUT);

        //
        // classes
        //

        this.classesWithDropsIn = getClassesWithDrops(deviceStatusModel, interfaceNames, InterfaceDirection.INPUT);
        // Class drops and service policy statuses are keyed by the same interface names as the
        // interface sets above.
        this.classesWithDropsOut = getClassesWithDrops(deviceStatusModel, interfaceNames, InterfaceDirection.OUTPUT);

        //
        // service policies
        //

        this.servicePolicyStatusMapIn = getServicePolicyStatuses(deviceStatusModel, interfaceNames, InterfaceDirection.INPUT);
        // The service policy maps are built last; no step of the constructor depends on an earlier
        // field, so the order of these calls has no effect on the result.
        this.servicePolicyStatusMapOut = getServicePolicyStatuses(deviceStatusModel, interfaceNames, InterfaceDirection.OUTPUT);
    }

    /**
     * Keeps each name for which the model reports class drops in the given direction; an empty
     * name list gives an empty set.
     */
    private static Set<String> getInterfacesWithClassDrops(DeviceStatusModel deviceStatusModel,
                                                           Collection<String> interfaceNames, InterfaceDirection direction) {
        ImmutableSetBuilder<String> set = new ImmutableSetBuilder<String>();
        for (String interfaceName : interfaceNames) {
            if (deviceStatusModel.hasClassDrops(interfaceName, direction)) {
                set.add(interfaceName);
            }
        }
        return set.freeze();
    }

    /**
     * Same filter as above, but it asks the model about drops on the interface itself rather than
     * on its classes.
     */
    private static Set<String> getInterfacesWithInterfaceDrops(DeviceStatusModel deviceStatusModel,
                                                               Collection<String> interfaceNames, InterfaceDirection direction) {
        ImmutableSetBuilder<String> set = new ImmutableSetBuilder<String>();
        for (String interfaceName : interfaceNames) {
            if (deviceStatusModel.hasInterfaceDrops(interfaceName, direction)) {
                set.add(interfaceName);
            }
        }
        return set.freeze();
    }

    /**
     * Keeps each VLAN index for which the model reports drops in the given direction.
     */
    private static Set<Integer> getVlansWithDrops(DeviceStatusModel deviceStatusModel,
                                                  Collection<Integer> vlanIndexes, InterfaceDirection direction) {
        ImmutableSetBuilder<Integer> set = new ImmutableSetBuilder<Integer>();
        for (Integer vlanIndex : vlanIndexes) {
            if (deviceStatusModel.hasVlanDrops(vlanIndex, direction)) {
                set.add(vlanIndex);
            }
        }
        return set.freeze();
    }

    /**
     * For names "a" and "b", where the model returns {"x"} for "a" and an empty set for "b", the
     * result is {a={x}}.
     */
    private static Map<String, Set<String>> getClassesWithDrops(DeviceStatusModel deviceStatusModel,
                                                                Collection<String> interfaceNames, InterfaceDirection direction) {
        ImmutableMapBuilder<String, Set<String>> map = new ImmutableMapBuilder<String, Set<String>>();
        for (String interfaceName : interfaceNames) {
            Set<String> classes = deviceStatusModel.getClassesWithDrops(interfaceName, direction);
            // Skipping empty sets means a move from no drops to some drops shows up as a key
            // difference later. The model must return a non-null set, or isEmpty throws.
            if (!classes.isEmpty()) {
                map.put(interfaceName, CollectionUtils.toImmutableSet(classes));
            }
        }
        return map.freeze();
    }

    /**
     * Uses no instance fields, so calling it from the constructor before the fields are set is
     * fine.
     */
    private Map<String, InterfaceStatus> getInterfaceStatuses(DeviceStatusModel deviceStatusModel,
                                                              Collection<String> interfaceNames) {
        if (deviceStatusModel == null) {
            throw new IllegalArgumentException("deviceStatusModel is null");
        }
        if (interfaceNames == null) {
            throw new IllegalArgumentException("interfaceNames is null");
        }

        ImmutableMapBuilder<String, InterfaceStatus> map = new ImmutableMapBuilder<String, InterfaceStatus>();
        for (String interfaceName : interfaceNames) {
            // Each InterfaceStatus reads five statuses from the model for this name.
            map.put(interfaceName, new InterfaceStatus(deviceStatusModel, interfaceName));
        }
        return map.freeze();
    }

    private Map<Integer, VlanStatus> getVlanStatuses(DeviceStatusModel deviceStatusModel,
                                                     Collection<Integer> vlanIndexes) {
        if (deviceStatusModel == null) {
            throw new IllegalArgumentException("deviceStatusModel is null");
        }
        if (vlanIndexes == null) {
            throw new IllegalArgumentException("vlanIndexes is null");
        }

        ImmutableMapBuilder<Integer, VlanStatus> map = new ImmutableMapBuilder<Integer, VlanStatus>();
        for (Integer vlanIndex : vlanIndexes) {
            map.put(vlanIndex, new VlanStatus(deviceStatusModel, vlanIndex));
        }
        return map.freeze();
    }

    /**
     * Rejects a null direction as well as null model or names, then records the status for every
     * name, whatever it is.
     */
    private Map<String, QosNodeStatus> getServicePolicyStatuses(DeviceStatusModel deviceStatusModel,
                                                                Collection<String> interfaceNames, InterfaceDirection direction) {
        if (deviceStatusModel == null) {
            throw new IllegalArgumentException("deviceStatusModel is null");
        }
        if (interfaceNames == null) {
            throw new IllegalArgumentException("interfaceNames is null");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        }

        ImmutableMapBuilder<String, QosNodeStatus> map = new ImmutableMapBuilder<String, QosNodeStatus>();
        for (String interfaceName : interfaceNames) {
            map.put(interfaceName, deviceStatusModel.getTrueServicePolicyStatus(interfaceName, direction));
        }
        return map.freeze();
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    /**
     * Only device-level values are compared; the serial and all interface, VLAN and policy data
     * are ignored. A null model raises NullPointerException on the first field access.
     */
    public boolean isDeviceChanged(DeviceStatusModelSnapshot model) {
        return this.configModelLoadedState != model.configModelLoadedState || this.hierarchyLoadedState != model.hierarchyLoadedState
            || this.deviceStatus != model.deviceStatus || this.cpuHealthy != model.cpuHealthy
            || this.memoryHealthy != model.memoryHealthy || this.hasDeviceDrops != model.hasDeviceDrops
            || this.hasInterfaceDrops != model.hasInterfaceDrops || this.hasClassDrops != model.hasClassDrops
            || this.hasVlanDrops != model.hasVlanDrops;
    }

    /**
     * The result gathers three kinds of names: names present in only one snapshot, names whose
     * recorded statuses differ, and names that entered or left any of the four drop sets.
     * Collecting into a HashSet removes duplicates, so the returned list has no repeats and no set
     * order.
     */
    public List<String> getInterfacesChanged(DeviceStatusModelSnapshot model) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }

        Set<String> results = new HashSet<String>();

        // Taking the difference in both argument orders yields every name found in only one of the
        // two snapshots, whichever way setDifference orders its operands.
        results.addAll(CollectionUtils.setDifference(model.interfaceStatusMap.keySet(), this.interfaceStatusMap.keySet()));
        results.addAll(CollectionUtils.setDifference(this.interfaceStatusMap.keySet(), model.interfaceStatusMap.keySet()));
        for (String interfaceName : CollectionUtils.setIntersection(model.interfaceStatusMap.keySet(),
            this.interfaceStatusMap.keySet())) {

            // Both snapshots hold this name, so both lookups return non-null values. For example,
            // if eth1 went from admin up to admin down, the equals check fails and eth1 is
            // reported.
            if (!this.interfaceStatusMap.get(interfaceName).equals(model.interfaceStatusMap.get(interfaceName))) {
                results.add(interfaceName);
            }
        }

        // Differences are taken both ways for each drop set, so an interface is reported both when
        // it starts dropping and when it stops. For example, eth2 in
        // this.interfacesWithClassDropsIn but not in the model's set is added here.
        results.addAll(CollectionUtils.setDifference(this.interfacesWithClassDropsIn, model.interfacesWithClassDropsIn));
        results.addAll(CollectionUtils.setDifference(this.interfacesWithClassDropsOut, model.interfacesWithClassDropsOut));
        results.addAll(CollectionUtils
            .setDifference(this.interfacesWithInterfaceDropsIn, model.interfacesWithInterfaceDropsIn));
        results.addAll(CollectionUtils.setDifference(this.interfacesWithInterfaceDropsOut,
            model.interfacesWithInterfaceDropsOut));

        results.addAll(CollectionUtils.setDifference(model.interfacesWithClassDropsIn, this.interfacesWithClassDropsIn));
        results.addAll(CollectionUtils.setDifference(model.interfacesWithClassDropsOut, this.interfacesWithClassDropsOut));
        results.addAll(CollectionUtils.setDifference(model.interfacesWithInterfaceDropsIn,
            this.interfacesWithInterfaceDropsIn));
        results.addAll(CollectionUtils.setDifference(model.interfacesWithInterfaceDropsOut,
            this.interfacesWithInterfaceDropsOut));

        return new ArrayList<String>(results);
    }

    /**
     * Same three-part test as getInterfacesChanged, applied to VLAN indexes: present in only one
     * snapshot, recorded statuses differ, or a change in either drop set.
     */
    public List<Integer> getVlansChanged(DeviceStatusModelSnapshot model) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }

        Set<Integer> results = new HashSet<Integer>();

        results.addAll(CollectionUtils.setDifference(model.vlanStatusMap.keySet(), this.vlanStatusMap.keySet()));
        results.addAll(CollectionUtils.setDifference(this.vlanStatusMap.keySet(), model.vlanStatusMap.keySet()));
        for (Integer vlanIndex : CollectionUtils.setIntersection(model.vlanStatusMap.keySet(),
            this.vlanStatusMap.keySet())) {

            if (!this.vlanStatusMap.get(vlanIndex).equals(model.vlanStatusMap.get(vlanIndex))) {
                results.add(vlanIndex);
            }
        }

        results.addAll(CollectionUtils.setDifference(this.vlansWithDropsIn, model.vlansWithDropsIn));
        results.addAll(CollectionUtils.setDifference(this.vlansWithDropsOut, model.vlansWithDropsOut));

        results.addAll(CollectionUtils.setDifference(model.vlansWithDropsIn, this.vlansWithDropsIn));
        results.addAll(CollectionUtils.setDifference(model.vlansWithDropsOut, this.vlansWithDropsOut));

        return new ArrayList<Integer>(results);
    }

    /**
     * Picks the In or Out maps of both snapshots, then reports interfaces whose policy status or
     * set of dropping classes differs. Switching on a null direction throws NullPointerException,
     * and any other enum constant reaches the default case.
     */
    public List<String> getServicePoliciesChanged(DeviceStatusModelSnapshot model, InterfaceDirection direction) {
        Map<String, Set<String>> thisClassesWithDrops, modelClassesWithDrops;
        Map<String, QosNodeStatus> thisServicePolicyStatusMap, modelServicePolicyStatusMap;

        switch (direction) {
            case INPUT:
                thisClassesWithDrops = this.classesWithDropsIn;
                modelClassesWithDrops = model.classesWithDropsIn;
                thisServicePolicyStatusMap = this.servicePolicyStatusMapIn;
                modelServicePolicyStatusMap = model.servicePolicyStatusMapIn;
                break;
            case OUTPUT:
                thisClassesWithDrops = this.classesWithDropsOut;
                modelClassesWithDrops = model.classesWithDropsOut;
                thisServicePolicyStatusMap = this.servicePolicyStatusMapOut;
                modelServicePolicyStatusMap = model.servicePolicyStatusMapOut;
                break;
            default:
                throw new RuntimeException("unhandled direction: " + direction);
        }

        Set<String> results = new HashSet<String>();
        // The policy maps share the requested interface names, so key differences arise only when
        // the two snapshots were built from different name lists.
        results.addAll(CollectionUtils.setDifference(modelServicePolicyStatusMap.keySet(), thisServicePolicyStatusMap.keySet()));
        results.addAll(CollectionUtils.setDifference(thisServicePolicyStatusMap.keySet(), modelServicePolicyStatusMap.keySet()));
        for (String interfaceName : CollectionUtils.setIntersection(modelServicePolicyStatusMap.keySet(),
            thisServicePolicyStatusMap.keySet())) {

            // Status values are compared with equals, which for enum constants means identity.
            if (!thisServicePolicyStatusMap.get(interfaceName).equals(modelServicePolicyStatusMap.get(interfaceName))) {
                results.add(interfaceName);
            }
        }

        // A key missing on one side means that side had no dropping classes, because empty sets
        // are never stored.
        results.addAll(CollectionUtils.setDifference(thisClassesWithDrops.keySet(), modelClassesWithDrops.keySet()));
        results.addAll(CollectionUtils.setDifference(modelClassesWithDrops.keySet(), thisClassesWithDrops.keySet()));
        for (String interfaceName : CollectionUtils.setIntersection(thisClassesWithDrops.keySet(),
            modelClassesWithDrops.keySet())) {

            // Set equality compares contents: this {Gi0={voice}} against the model's {Gi0={voice,
            // video}} reports Gi0.
            if (!thisClassesWithDrops.get(interfaceName).equals(modelClassesWithDrops.get(interfaceName))) {
                results.add(interfaceName);
            }
        }

        return new ArrayList<String>(results);
    }

    /**
     * Value holder for the five statuses of one interface, kept only so that two snapshots can
     * compare them with equals.
     */
    private static class InterfaceStatus {
        private final QosNodeStatus trueStatus;
        private final QosNodeStatus trueStatusIn;
        private final QosNodeStatus trueStatusOut;
        private final QosNodeStatus adminStatus;
        private final QosNodeStatus opStatus;

        public InterfaceStatus(DeviceStatusModel deviceStatusModel, String interfaceName) {
            if (deviceStatusModel == null) {
                throw new IllegalArgumentException("deviceStatusModel is null");
            }

            if (interfaceName == null) {
                throw new IllegalArgumentException("interfaceName is null");
            }

            this.trueStatus = deviceStatusModel.getTrueInterfaceStatus(interfaceName);
            this.trueStatusIn = deviceStatusModel.getTrueInterfaceStatus(interfaceName, InterfaceDirection.INPUT);
            this.trueStatusOut = deviceStatusModel.getTrueInterfaceStatus(interfaceName, InterfaceDirection.OUTPUT);
            this.adminStatus = deviceStatusModel.getInterfaceAdminStatus(interfaceName);
            this.opStatus = deviceStatusModel.getInterfaceOpStatus(interfaceName);
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof check also rejects null, so equals returns false rather than
            // throwing.
            if (!(o instanceof InterfaceStatus)) {
                return false;
            }

            InterfaceStatus is = (InterfaceStatus) o;
            // The fields are enum constants, so == is the right comparison; all five must match
            // for two statuses to be equal.
            return this.trueStatus == is.trueStatus && this.trueStatusIn == is.trueStatusIn
                && this.trueStatusOut == is.trueStatusOut && this.adminStatus == is.adminStatus
                && this.opStatus == is.opStatus;
        }

        @Override
        public int hashCode() {
            // Equal objects hold the same constants and so get the same XOR of hashes, which keeps
            // hashCode consistent with equals.
            return this.trueStatus.hashCode() ^ this.trueStatusIn.hashCode() ^ this.trueStatusOut.hashCode()
                ^ this.adminStatus.hashCode() ^ this.opStatus.hashCode();
        }
    }

    /**
     * Holds the overall, input and output status of one VLAN; compared by identity of its three
     * enum values, like InterfaceStatus.
     */
    private static class VlanStatus {
        private final QosNodeStatus trueStatus;
        private final QosNodeStatus trueStatusIn;
        private final QosNodeStatus trueStatusOut;

        public VlanStatus(DeviceStatusModel deviceStatusModel, Integer vlanIndex) {
            if (deviceStatusModel == null) {
                throw new IllegalArgumentException("deviceStatusModel is null");
            }

            if (vlanIndex == null) {
                throw new IllegalArgumentException("vlanName is null");
            }

            // The overall status and the two per-direction statuses are read separately, so a
            // change in any one of them makes two VlanStatus values unequal.
            this.trueStatus = deviceStatusModel.getTrueVlanStatus(vlanIndex);
            this.trueStatusIn = deviceStatusModel.getTrueVlanStatus(vlanIndex, InterfaceDirection.INPUT);
            this.trueStatusOut = deviceStatusModel.getTrueVlanStatus(vlanIndex, InterfaceDirection.OUTPUT);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof VlanStatus)) {
                return false;
            }

            VlanStatus is = (VlanStatus) o;
            return this.trueStatus == is.trueStatus && this.trueStatusIn == is.trueStatusIn
                && this.trueStatusOut == is.trueStatusOut;
        }

        @Override
        public int hashCode() {
            return this.trueStatus.hashCode() ^ this.trueStatusIn.hashCode() ^ this.trueStatusOut.hashCode();
        }
    }
}
