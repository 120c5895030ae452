/*
 * Per-device part of an audit report: identity and settings are fixed at construction, and
 * policies, issues and interface rows are added while the device is analysed. Policies are keyed
 * by name, while issues and interfaces keep insertion order. The sorted getters return new lists
 * ordered by the comparators held in fields. The class-drops and QoS flags only accumulate, so
 * once any call passes true the device stays flagged.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuditReportDeviceData implements Serializable {
    private final DeviceSerial deviceSerial;
    private final DeviceInfo deviceInfo;
    private final DeviceSettings deviceSettings;

    private final Map<String, PolicyData> policyDataMap = new HashMap<>();
    private final List<AuditIssue> issues = new ArrayList<>();
    private final List<InterfaceData> interfaceDataCollection = new ArrayList<>();
    private final InterfaceDataComparator interfaceComparator = new InterfaceDataComparator();
    private final PolicyDataComparator policyComparator = new PolicyDataComparator();
    private boolean hasConfigModel = false;
    private boolean classDrops = false;
    private boolean qosOn = false;

    public AuditReportDeviceData(DeviceSerial deviceSerial, DeviceInfo deviceInfo, DeviceSettings deviceSettings) {
        this.deviceSerial = deviceSerial;
        this.deviceInfo = deviceInfo;
        this.deviceSettings = deviceSettings;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Collection<PolicyData> getPolicyData() {
        return policyDataMap.values();
    }

    public List<PolicyData> getSortedPolicyData() {
        List<PolicyData> sortedPolicies = new ArrayList<>();

        sortedPolicies.addAll(policyDataMap.values());
        Collections.sort(sortedPolicies, policyComparator);

        return sortedPolicies;
    }

    /**
     * A policy whose name is already present replaces the earlier entry.
     */
    public void addPolicyData(PolicyData policyData) {
        policyDataMap.put(policyData.getPolicyName(), policyData);
    }

    public PolicyData getPolicyData(String policyName) {
        return policyDataMap.get(policyName);
    }

    /**
     * Returns the live list, so entries added through it also count for hasIssues.
     */
    public List<AuditIssue> getIssues() {
        return issues;
    }

    public void addIssue(AuditIssue auditIssue) {
        issues.add(auditIssue);
    }

    public boolean hasIssues() {
        return issues.size() > 0;
    }

    public List<InterfaceData> getInterfaceData() {
        return interfaceDataCollection;
    }

    public List<InterfaceData> getSortedInterfaceData() {
        List<InterfaceData> sortedInterfaces = new ArrayList<>();
        sortedInterfaces.addAll(interfaceDataCollection);
        Collections.sort(sortedInterfaces, interfaceComparator);

        return sortedInterfaces;
    }

    public void addInterfaceData(InterfaceData interfaceData) {
        interfaceDataCollection.add(interfaceData);
    }

    /**
     * ORs the argument into the flag: a call with true followed by one with false leaves it true.
     * The flag therefore records whether any call reported class drops.
     */
    public void setHasClassDrops(boolean classDropsOnInterface) {
        classDrops |= classDropsOnInterface;
    }

    public boolean isClassDrops() {
        return classDrops;
    }

    /**
     * Same OR accumulation as setHasClassDrops; passing false never clears an earlier true.
     */
    public void setQosOn(boolean qosOn) {
        this.qosOn |= qosOn;
    }

    public boolean isQosOn() {
        return qosOn;
    }

    /**
     * Unlike the two accumulating flags, this is a plain overwrite.
     */
    public void setHasConfigModel(boolean hasConfigModel) {
        this.hasConfigModel = hasConfigModel;
    }

    public boolean isConfigModel() {
        return hasConfigModel;
    }

    /**
     * Reads from the DeviceSettings passed to the constructor; if that was null this throws
     * NullPointerException.
     */
    public boolean isMonitorOnly() {
        return deviceSettings.isMonitorOnly();
    }
}
