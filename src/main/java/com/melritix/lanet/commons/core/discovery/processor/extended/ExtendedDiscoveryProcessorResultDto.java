/*
 * Holds the outcome of one extended discovery run so it can be passed around and reported as a
 * single object. It carries six counters, seven maps of per-device issues keyed by device serial,
 * a map of duplicate serials, maps of added devices and devices lacking SNMP connection settings,
 * the first configurable device, the list of configurable serials, and a total duplicate count.
 * The no-argument constructor builds an empty result. The full constructor stores whatever
 * references it is given, and every getter hands back the stored reference directly.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceInterfacesIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIpDifferentSerialIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentIpIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceSerialDifferentNodeIssue;
import com.melritix.lanet.commons.core.discovery.processor.extended.issues.DeviceVlansIssue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All fields are final, but the maps and list are not wrapped, so their contents can still change
 * after construction through the references the getters return.
 */
public class ExtendedDiscoveryProcessorResultDto implements Serializable {

    /**
     * Counts supplied by the producer of the result; nothing here checks that added plus updated
     * stays within the total or that any count is non-negative.
     */
    private final int deviceAddedCount;
    private final int deviceUpdatedCount;
    private final int totalDevicesCount;
    private final int interfaceAddedCount;
    private final int interfaceUpdatedCount;
    private final int totalInterfacesCount;

    /**
     * Devices, interfaces and VLANs rejected because a limit was reached, each keyed by the serial
     * of the device concerned.
     */
    private final Map<DeviceSerial, DeviceIssue> devicesExceedingLicenseMax;
    private final Map<DeviceSerial, DeviceInterfacesIssue> interfacesExceedingMax;
    private final Map<DeviceSerial, DeviceVlansIssue> vlansExceedingMax;

    /**
     * Devices skipped because nothing changed or because their serial or management IP clashes
     * with a device already known, keyed by the serial of the discovered device.
     */
    private final Map<DeviceSerial, DeviceIssue> noUpdateNeededDevices;
    private final Map<DeviceSerial, DeviceSerialDifferentNodeIssue> existingSerialsOnOtherNodes;
    private final Map<DeviceSerial, DeviceSerialDifferentIpIssue> existingSerialsOnThisNode;
    private final Map<DeviceSerial, DeviceIpDifferentSerialIssue> existingAddressesOnThisNode;

    /**
     * Unlike the other maps, this one is keyed by a plain String and maps it to a list of strings
     * rather than to a DeviceSerial or issue object.
     */
    private final Map<String, List<String>> duplicateSerialsInDiscovery;
    private final Map<DeviceSerial, String> devicesWithNoSelectedInterface;
    private final Map<DeviceSerial, DeviceModel> addedDeviceList;
    private final Map<DeviceSerial, DeviceModel> deviceWithNoSnmpConnectionSettings;

    /**
     * Stays null when no configurable device was recorded, so callers must check for null before
     * reading the pair.
     */
    private final ImmutablePair<DeviceSerial, String> firstConfigurableDevice;
    private final List<DeviceSerial> configurableDeviceSerialList;

    /**
     * Supplied separately from duplicateSerialsInDiscovery and not derived from it here.
     */
    private final int numTotalDuplicate;


    /**
     * Empty result: every counter is 0, every map is a new empty HashMap, the configurable list is
     * a new empty ArrayList, and firstConfigurableDevice is null.
     */
    public ExtendedDiscoveryProcessorResultDto() {

        this.deviceAddedCount = 0;
        this.deviceUpdatedCount = 0;
        this.totalDevicesCount = 0;
        this.interfaceAddedCount = 0;
        this.interfaceUpdatedCount = 0;
        this.totalInterfacesCount = 0;

        this.devicesExceedingLicenseMax = new HashMap<>();
        this.interfacesExceedingMax = new HashMap<>();
        this.vlansExceedingMax = new HashMap<>();

        this.noUpdateNeededDevices = new HashMap<>();
        this.existingSerialsOnOtherNodes = new HashMap<>();

        this.existingSerialsOnThisNode = new HashMap<>();
        this.existingAddressesOnThisNode = new HashMap<>();

        this.duplicateSerialsInDiscovery = new HashMap<>();
        this.devicesWithNoSelectedInterface = new HashMap<>();
        this.addedDeviceList = new HashMap<>();

        this.deviceWithNoSnmpConnectionSettings = new HashMap<>();
        this.firstConfigurableDevice = null;
        this.configurableDeviceSerialList = new ArrayList<>();

        this.numTotalDuplicate = 0;
    }

    /**
     * Performs no validation and makes no copies, so null arguments are stored as given and later
     * mutation of a passed-in map or list shows through the getters.
     */
    public ExtendedDiscoveryProcessorResultDto(int deviceAddedCount, int deviceUpdatedCount, int totalDevicesCount, int interfaceAddedCount, int interfaceUpdatedCount, int totalInterfacesCount, Map<DeviceSerial, DeviceIssue> devicesExceedingLicenseMax, Map<DeviceSerial, DeviceInterfacesIssue> interfacesExceedingMax, Map<DeviceSerial, DeviceVlansIssue> vlansExceedingMax, Map<DeviceSerial, DeviceIssue> noUpdateNeededDevices, Map<DeviceSerial, DeviceSerialDifferentNodeIssue> existingSerialsOnOtherNodes, Map<DeviceSerial, DeviceSerialDifferentIpIssue> existingSerialsOnThisNode, Map<DeviceSerial, DeviceIpDifferentSerialIssue> existingAddressesOnThisNode, Map<String, List<String>> duplicateSerialsInDiscovery, Map<DeviceSerial, String> devicesWithNoSelectedInterface, Map<DeviceSerial, DeviceModel> addedDeviceList, Map<DeviceSerial, DeviceModel> deviceWithNoSnmpConnectionSettings, ImmutablePair<DeviceSerial, String> firstConfigurableDevice, List<DeviceSerial> configurableDeviceSerialList, int numTotalDuplicate) {
        this.deviceAddedCount = deviceAddedCount;
        this.deviceUpdatedCount = deviceUpdatedCount;
        this.totalDevicesCount = totalDevicesCount;
        this.interfaceAddedCount = interfaceAddedCount;
        this.interfaceUpdatedCount = interfaceUpdatedCount;
        this.totalInterfacesCount = totalInterfacesCount;
        this.devicesExceedingLicenseMax = devicesExceedingLicenseMax;
        this.interfacesExceedingMax = interfacesExceedingMax;
        this.vlansExceedingMax = vlansExceedingMax;
        this.noUpdateNeededDevices = noUpdateNeededDevices;
        this.duplicateSerialsInDiscovery = duplicateSerialsInDiscovery;
        this.existingSerialsOnOtherNodes = existingSerialsOnOtherNodes;
        this.devicesWithNoSelectedInterface = devicesWithNoSelectedInterface;
        this.existingSerialsOnThisNode = existingSerialsOnThisNode;
        this.existingAddressesOnThisNode = existingAddressesOnThisNode;
        this.addedDeviceList = addedDeviceList;
        this.deviceWithNoSnmpConnectionSettings = deviceWithNoSnmpConnectionSettings;
        this.firstConfigurableDevice = firstConfigurableDevice;
        this.configurableDeviceSerialList = configurableDeviceSerialList;
        this.numTotalDuplicate = numTotalDuplicate;
    }

    public int getDeviceAddedCount() {
        return deviceAddedCount;
    }

    public int getDeviceUpdatedCount() {
        return deviceUpdatedCount;
    }

    public int getTotalDevicesCount() {
        return totalDevicesCount;
    }

    public int getInterfaceAddedCount() {
        return interfaceAddedCount;
    }

    public int getInterfaceUpdatedCount() {
        return interfaceUpdatedCount;
    }

    public int getTotalInterfacesCount() {
        return totalInterfacesCount;
    }

    public int getNumTotalDuplicate() {
        return numTotalDuplicate;
    }

    /**
     * Returns the stored map itself, so changes made by a caller alter this result.
     */
    public Map<DeviceSerial, DeviceIssue> getDevicesExceedingLicenseMax() {
        return devicesExceedingLicenseMax;
    }

    public Map<DeviceSerial, DeviceInterfacesIssue> getInterfacesExceedingMax() {
        return interfacesExceedingMax;
    }

    public Map<DeviceSerial, DeviceVlansIssue> getVlansExceedingMax() {
        return vlansExceedingMax;
    }

    public Map<DeviceSerial, DeviceIssue> getNoUpdateNeededDevices() {
        return noUpdateNeededDevices;
    }

    public Map<DeviceSerial, DeviceSerialDifferentNodeIssue> getExistingSerialsOnOtherNodes() {
        return existingSerialsOnOtherNodes;
    }

    public Map<DeviceSerial, DeviceSerialDifferentIpIssue> getExistingSerialsOnThisNode() {
        return existingSerialsOnThisNode;
    }

    public Map<DeviceSerial, DeviceIpDifferentSerialIssue> getExistingAddressesOnThisNode() {
        return existingAddressesOnThisNode;
    }

    /**
     * Keys and values are plain strings, not DeviceSerial instances.
     */
    public Map<String, List<String>> getDuplicateSerialsInDiscovery() {
        return duplicateSerialsInDiscovery;
    }

    public Map<DeviceSerial, String> getDevicesWithNoSelectedInterface() {
        return devicesWithNoSelectedInterface;
    }

    public Map<DeviceSerial, DeviceModel> getAddedDeviceList() {
        return addedDeviceList;
    }

    public Map<DeviceSerial, DeviceModel> getDeviceWithNoSnmpConnectionSettings() {
        return deviceWithNoSnmpConnectionSettings;
    }

    /**
     * May return null; see the field comment.
     */
    public ImmutablePair<DeviceSerial, String> getFirstConfigurableDevice() { return firstConfigurableDevice; }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<DeviceSerial> getConfigurableDeviceSerialList() { return configurableDeviceSerialList; }
}
