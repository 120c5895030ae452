/*
 * Holds the selections a PfR wizard collects: the hub master controller and its settings, hub and
 * branch border routers, class policies, the domain and VRF strings, per-device config models and
 * the CLI results. Every collection field is final and held by this object. Setters clear it and
 * copy the caller's contents in, and getters return unmodifiable views. Outside code can therefore
 * change the contents only through the setters, and a view obtained earlier shows later
 * replacements. Scalar and reference fields are plain get/set pairs with no checks.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PfrConfigurationObject {

    private DeviceInfo hubMasterController;
    /**
     * Final, so the same list backs every view handed out by getHubBorderRouters.
     */
    private final List<DeviceInfo> hubBorderRouters;

    /**
     * Both hold the string "default" until a setter replaces them; the setters accept any value,
     * including null.
     */
    private String domain = "default"; // default is OK to use
    private String vrf = "default"; // default is through the routing table, OK to use

    private InterfaceInfo hubMasterControllerSourceInterface;
    private String hubMasterControllerPassword;
    private boolean hubMasterControllerEnablePfrNetflow;
    private boolean hubMasterControllerEnableLoadBalance;

    /**
     * Keyed by DeviceInfo, so lookups depend on DeviceInfo's equals and hashCode; nothing here
     * ties these keys to the hubBorderRouters list.
     */
    private final Map<DeviceInfo, HubBorderRouterSettings> hubBorderRouterSettings;


    private final List<ClassPolicy> classPolicies;
    /**
     * Set independently of classPolicies; nothing here keeps one list a subset of the other.
     */
    private final List<ClassPolicy> classPoliciesToSaveAsAppGroups;
    private final List<DeviceInfo> branchBorderRouters;

    /**
     * Plain int that stays 0 until set.
     */
    private int branchRoutersInterface;

    /**
     * Null until setCliResults is called.
     */
    private PfrWizardResults cliResults;

    private final Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap;

    public PfrConfigurationObject() {
        this.hubBorderRouters = new ArrayList<>();
        this.hubBorderRouterSettings = new HashMap<>();
        this.classPolicies = new ArrayList<>();
        this.classPoliciesToSaveAsAppGroups = new ArrayList<>();
        this.branchBorderRouters = new ArrayList<>();
        this.deviceSerialToConfigModelMap = new HashMap<>();
    }

    public DeviceInfo getHubMasterController() {
        return hubMasterController;
    }

    public void setHubMasterController(DeviceInfo hubMasterController) {
        this.hubMasterController = hubMasterController;
    }

    public List<DeviceInfo> getHubBorderRouters() {
        return Collections.unmodifiableList(hubBorderRouters);
    }

    /**
     * Replaces the contents rather than the list. The argument goes through
     * ValidationUtils.checkNull first, then the current entries are cleared and the argument's are
     * copied in, so later changes to the caller's list are not seen here.
     */
    public void setHubBorderRouters(List<DeviceInfo> hubBorderRouters) {
        ValidationUtils.checkNull(hubBorderRouters);
        this.hubBorderRouters.clear();
        this.hubBorderRouters.addAll(hubBorderRouters);
    }

    public InterfaceInfo getHubMasterControllerSourceInterface() {
        return hubMasterControllerSourceInterface;
    }

    public void setHubMasterControllerSourceInterface(InterfaceInfo hubMasterControllerSourceInterface) {
        this.hubMasterControllerSourceInterface = hubMasterControllerSourceInterface;
    }

    public String getHubMasterControllerPassword() {
        return hubMasterControllerPassword;
    }

    public void setHubMasterControllerPassword(String hubMasterControllerPassword) {
        this.hubMasterControllerPassword = hubMasterControllerPassword;
    }

    public boolean isHubMasterControllerEnablePfrNetflow() {
        return hubMasterControllerEnablePfrNetflow;
    }

    public void setHubMasterControllerEnablePfrNetflow(boolean hubMasterControllerEnablePfrNetflow) {
        this.hubMasterControllerEnablePfrNetflow = hubMasterControllerEnablePfrNetflow;
    }

    public boolean isHubMasterControllerEnableLoadBalance() {
        return hubMasterControllerEnableLoadBalance;
    }

    public void setHubMasterControllerEnableLoadBalance(boolean hubMasterControllerEnableLoadBalance) {
        this.hubMasterControllerEnableLoadBalance = hubMasterControllerEnableLoadBalance;
    }

    public List<ClassPolicy> getClassPolicies() {
        return Collections.unmodifiableList(classPolicies);
    }

    public void setClassPolicies(List<ClassPolicy> classPolicies) {
        ValidationUtils.checkNull(classPolicies);
        this.classPolicies.clear();
        this.classPolicies.addAll(classPolicies);
    }

    public List<ClassPolicy> getClassPoliciesToSaveAsAppGroups() {
        return Collections.unmodifiableList(classPoliciesToSaveAsAppGroups);
    }

    public void setClassPoliciesToSaveAsAppGroups(List<ClassPolicy> classPoliciesToSaveAsAppGroups) {
        ValidationUtils.checkNull(classPoliciesToSaveAsAppGroups);
        this.classPoliciesToSaveAsAppGroups.clear();
        this.classPoliciesToSaveAsAppGroups.addAll(classPoliciesToSaveAsAppGroups);
    }

    /**
     * Returns a read-only view of the list filled by setBranchBorderRouters.
     */
    public List<DeviceInfo> getBranchRouters() {
        return Collections.unmodifiableList(branchBorderRouters);
    }

    public void setBranchBorderRouters(List<DeviceInfo> branchBorderRouters) {
        ValidationUtils.checkNull(branchBorderRouters);
        this.branchBorderRouters.clear();
        this.branchBorderRouters.addAll(branchBorderRouters);
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getVrf() {
        return vrf;
    }

    public void setVrf(String vrf) {
        this.vrf = vrf;
    }

    public Map<DeviceInfo, HubBorderRouterSettings> getHubBorderRouterSettings() {
        return Collections.unmodifiableMap(hubBorderRouterSettings);
    }

    /**
     * Copies the entries only; the DeviceInfo keys and settings values themselves are the same
     * objects the caller holds.
     */
    public void setHubBorderRouterSettings(Map<DeviceInfo, HubBorderRouterSettings> hubBorderRouterSettings) {
        ValidationUtils.checkNull(hubBorderRouterSettings);
        this.hubBorderRouterSettings.clear();
        this.hubBorderRouterSettings.putAll(hubBorderRouterSettings);
    }

    public int getBranchRoutersInterface() {
        return branchRoutersInterface;
    }

    public void setBranchRoutersInterface(int branchRoutersInterface) {
        this.branchRoutersInterface = branchRoutersInterface;
    }

    public PfrWizardResults getCliResults() {
        return cliResults;
    }

    public void setCliResults(PfrWizardResults cliResults) {
        this.cliResults = cliResults;
    }

    public Map<DeviceSerial, ConfigModel> getDeviceSerialToConfigModelMap() {
        return Collections.unmodifiableMap(this.deviceSerialToConfigModelMap);
    }

    /**
     * Replaces every entry, dropping serials that are not in the argument.
     */
    public void setDeviceSerialToConfigModelMap(Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap) {
        ValidationUtils.checkNull(deviceSerialToConfigModelMap);
        this.deviceSerialToConfigModelMap.clear();
        this.deviceSerialToConfigModelMap.putAll(deviceSerialToConfigModelMap);
    }

    /**
     * Merges instead of replacing: existing serials missing from the argument stay, and for a
     * serial in both maps the argument's ConfigModel wins. For example, existing {A, B} plus {B',
     * C} gives {A, B', C}.
     */
    public void addDeviceSerialToConfigModelMap(Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap) {
        ValidationUtils.checkNull(deviceSerialToConfigModelMap);
        this.deviceSerialToConfigModelMap.putAll(deviceSerialToConfigModelMap);
    }
}
