/*
 * Flattens a DeviceModel into a plain view of one device. The view holds address, system name,
 * subnet, hop count from the seed, vendor, model and device type text, plus selection,
 * identification and processing state. Instances come only from fromDeviceModel, as the
 * constructor is private. Selection, identification and process state can change afterwards
 * through setters, while the other fields are fixed, and equality and hashing look only at the
 * IPv4 address.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.io.Serializable;

/**
 *
 * DeviceBean is a bean describing a device.
 *
 */
public class DeviceBean implements Serializable {

    /**
     * Changed through setSelected; not part of equals or hashCode, so changing it keeps the bean's
     * place in a hash-based collection.
     */
    private boolean isSelected;

    private boolean isIdentified;
    private final Ipv4Address ipAddress;
    private final String deviceInfoSystemName;
    private final Ipv4Subnet subnet;
    private final Integer hopFromSeed;
    private final String vendorName;
    private final String modelName;
    private final String deviceType;
    /**
     * Also mutable, through setState, and likewise outside equals and hashCode.
     */
    private DeviceProcessState deviceProcessState;

    /**
     * Parameter order differs from field order: isIdentified comes ninth, after deviceType, not
     * next to isSelected, so positional calls must follow this list.
     */
    private DeviceBean(
            final boolean isSelected,
            final Ipv4Address ipAddress,
            final String deviceInfoSystemName,
            final Ipv4Subnet subnet,
            final Integer hopFromSeed,
            final String vendorName,
            final String modelName,
            final String deviceType,
            final boolean isIdentified,
            final DeviceProcessState deviceProcessState) {
        this.isSelected = isSelected;
        this.ipAddress = ipAddress;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.subnet = subnet;
        this.hopFromSeed = hopFromSeed;
        this.vendorName = vendorName;
        this.modelName = modelName;
        this.deviceType = deviceType;
        this.isIdentified = isIdentified;
        this.deviceProcessState = deviceProcessState;
    }

    /**
     * Checks the model with ValidationUtils.checkNull, then copies each value out of the model's
     * device info, device properties and vendor product. The device type is kept as its display
     * name string rather than the type object, and the process state comes from the model's
     * getState.
     */
    public static DeviceBean fromDeviceModel(final DeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);
        return new DeviceBean(deviceModel.isSelected(),
                deviceModel.getDeviceInfoModel().getAddress(),
                deviceModel.getDeviceInfoModel().getSystemName(),
                deviceModel.getDeviceProperties().getSubnet(),
                deviceModel.getDeviceProperties().getHopFromSeed(),
                deviceModel.getDeviceInfoModel().getVendorProduct().getVendor().getVendorName(),
                deviceModel.getDeviceInfoModel().getVendorProduct().getModel(),
                deviceModel.getDeviceInfoModel().getVendorProduct().getDeviceType().getDisplayName(),
                deviceModel.getDeviceProperties().isIdentified(),
                deviceModel.getState());
    }

    public void setSelected(final boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setIdentified(final boolean isIdentified) {
        this.isIdentified = isIdentified;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public Ipv4Address getIpAddress() {
        return ipAddress;
    }

    public String getDeviceSystemName() {
        return this.deviceInfoSystemName;
    }

    public Ipv4Subnet getSubnet() {
        return subnet;
    }

    public Integer getHopFromSeed() {
        return hopFromSeed;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean isIdentified() {
        return isIdentified;
    }

    public DeviceProcessState getDeviceProcessState() {
        return deviceProcessState;
    }

    public void setState(final DeviceProcessState deviceProcessState) {
        this.deviceProcessState = deviceProcessState;
    }

    /**
     * The hash depends only on ipAddress, matching equals: 31 * 1 + ipAddress.hashCode(), or 31
     * for a null address.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        return result;
    }

    /**
     * Two beans are equal when both addresses are null or the addresses are equal, whatever their
     * selection, identification, names or state. Classes are compared exactly, so a subclass
     * instance never equals a DeviceBean.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceBean other = (DeviceBean) obj;
        if (ipAddress == null) {
            if (other.ipAddress != null)
                return false;
        } else if (!ipAddress.equals(other.ipAddress))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "DeviceBean ["
                + "isSelected=" + isSelected
                + ", isIdentified=" + isIdentified
                + ", ipAddress=" + ipAddress
                + ", deviceInfoSystemName=" + deviceInfoSystemName
                + ", subnet=" + subnet
                + ", hopFromSeed=" + hopFromSeed
                + ", vendorName=" + vendorName
                + ", modelName=" + modelName
                + ", deviceType=" + deviceType
                + ", deviceProcessState=" + deviceProcessState
                + "]";
    }
}
