/*
 * Holds the per-device state of a discovery run as an immutable value: distance from the seed,
 * edit mode, process state, subnet, selection, manageability, completion and SNMP properties.
 * Callers start from either the edit-mode constructor or the full constructor. They then derive
 * changed copies through the with* methods, each of which calls the full constructor with one
 * argument replaced and the other fields carried over by reference. equals and hashCode cover all
 * eight fields, so copies reached through different with* chains compare equal when they end with
 * the same values.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceProperties implements Serializable {
    /**
     * Distance from the seed device; the edit-mode constructor starts it at 0, and only
     * withHopFromSeed or the full constructor sets another value.
     */
    private final int hopFromSeed;
    private final DiscoveryModelEditMode discoveryModelEditMode;
    private final DeviceProcessState deviceProcessState;
    private final Ipv4Subnet subnet;
    private final boolean isSelected;
    private final boolean isManageable;
    private final boolean isFinished;
    private final SnmpProperties snmpProperties;

    /**
     * Derives defaults from the edit mode. ADD and ADD_CONFIGURE give an UNKNOWN, unselected,
     * unmanageable device with default SnmpProperties; any other mode falls to the default branch
     * and gives a COMPLETED, selected, manageable device with SnmpProperties(true, true). For
     * example, passing ADD yields state UNKNOWN and isSelected false. Subnet stays null and
     * isFinished stays false in every mode, and a null mode throws NullPointerException at the
     * switch.
     */
    public DeviceProperties(DiscoveryModelEditMode discoveryModelEditMode) {
        this.hopFromSeed = 0;
        this.discoveryModelEditMode = discoveryModelEditMode;
        this.subnet = null;
        switch (discoveryModelEditMode) {
            case ADD:
            case ADD_CONFIGURE:
                this.deviceProcessState = DeviceProcessState.UNKNOWN;
                this.isManageable = false;
                this.isSelected = false;
                this.snmpProperties = new SnmpProperties();
                break;
            default:
                this.deviceProcessState = DeviceProcessState.COMPLETED;
                this.isManageable = true;
                this.isSelected = true;
                this.snmpProperties = new SnmpProperties(true, true);
                break;
        }
        this.isFinished = false;
    }

    /**
     * Stores every argument as given with no checks, so a null process state or null
     * SnmpProperties is kept and only fails later, in isCurrentState or isIdentified.
     */
    public DeviceProperties(int hopFromSeed,
                            DiscoveryModelEditMode discoveryModelEditMode,
                            DeviceProcessState deviceProcessState,
                            Ipv4Subnet subnet,
                            boolean isSelected,
                            boolean isManageable,
                            boolean isFinished,
                            SnmpProperties snmpProperties) {
        this.hopFromSeed = hopFromSeed;
        this.discoveryModelEditMode = discoveryModelEditMode;
        this.deviceProcessState = deviceProcessState;
        this.subnet = subnet;
        this.isSelected = isSelected;
        this.isManageable = isManageable;
        this.isFinished = isFinished;
        this.snmpProperties = snmpProperties;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Returns a new instance and leaves this one unchanged; the subnet and SnmpProperties
     * references are shared with the copy.
     */
    public DeviceProperties withSelected(boolean selected) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, selected, isManageable, isFinished, snmpProperties);
    }

    public boolean isManageable() {
        return isManageable;
    }

    public DeviceProperties withIsManageable(boolean manageable) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, manageable, isFinished, snmpProperties);
    }

    public DeviceProperties withIsFinished(boolean isFinished) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

    public boolean isFinished() {
        return isFinished;
    }

    public int getHopFromSeed() {
        return hopFromSeed;
    }

    public DeviceProperties withHopFromSeed(int hopFromSeed) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

    public DeviceProcessState getDeviceProcessState() {
        return deviceProcessState;
    }

    public DeviceProperties withState(DeviceProcessState deviceProcessState) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

    /**
     * Calls equals on the stored state, so the stored state must be non-null; a null argument
     * simply returns false.
     */
    public boolean isCurrentState(DeviceProcessState deviceProcessState) {
        return this.deviceProcessState.equals(deviceProcessState);
    }

    /**
     * Delegates entirely to the SNMP properties, so identification is decided there and not by any
     * field of this class.
     */
    public boolean isIdentified() {
        return snmpProperties.isIdentified();
    }

    public SnmpProperties getSnmpProperties() {
        return snmpProperties;
    }

    public DeviceProperties withSnmpProperties(SnmpProperties snmpProperties) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    public DeviceProperties withSubnet(Ipv4Subnet subnet) {
        return new DeviceProperties(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

    public DiscoveryModelEditMode getDiscoveryModelEditMode() {
        return discoveryModelEditMode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "hopFromSeed=" + hopFromSeed +
                ", discoveryModelEditMode=" + discoveryModelEditMode +
                ", deviceProcessState=" + deviceProcessState +
                ", subnet=" + subnet +
                ", isSelected=" + isSelected +
                ", isManageable=" + isManageable +
                ", isFinished=" + isFinished +
                ", snmpProperties=" + snmpProperties +
                ']';
    }

    /**
     * Enum fields are compared by identity, while the subnet and SNMP properties are compared with
     * Objects.equals, which treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceProperties)) return false;
        final DeviceProperties that = (DeviceProperties) o;
        return hopFromSeed == that.hopFromSeed &&
                isSelected == that.isSelected &&
                isManageable == that.isManageable &&
                isFinished == that.isFinished &&
                discoveryModelEditMode == that.discoveryModelEditMode &&
                deviceProcessState == that.deviceProcessState &&
                Objects.equals(subnet, that.subnet) &&
                Objects.equals(snmpProperties, that.snmpProperties);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal instances get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hopFromSeed, discoveryModelEditMode, deviceProcessState, subnet, isSelected, isManageable, isFinished, snmpProperties);
    }

}
