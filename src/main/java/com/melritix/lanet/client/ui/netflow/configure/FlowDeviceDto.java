/*
 * Holds one device's NetFlow-related state for the configuration UI: identity and naming from
 * DeviceInfo, capability flags, user tags, and per-interface FlowInterfaceDto objects keyed by
 * interface name. Construction and updateConfigModel both go through updateInternalAttributes,
 * which rebuilds everything from the DeviceInfo, the model and the selected interfaces. Two
 * interface maps are kept. The working map is what setters edit and queries read; the baseline map
 * is what resetFlowInterfaceDtos copies back and what commitFlowInterfaceDtos overwrites.
 * Device-level "configured" checks are true when any interface in the working map reports that
 * feature.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FlowDeviceDto {
    /**
     * Set in each constructor before updateInternalAttributes runs, because that method builds the
     * entity id and tag lookup from it.
     */
    private final DeviceSerial serial;
    private DeviceSettings deviceSettings;
    private ConfigModel configModel;
    /**
     * Only the constructors set this, so it survives updateConfigModel; it is passed to every
     * interface DTO that gets built.
     */
    private int netflowExportPort;
    private String hostName;
    private String systemName;
    private Ipv4Address ipAddress;
    /**
     * Equals the device's client IP unless the object was made through the custom-address factory.
     * When null, every capability flag except NBAR is cleared and no interfaces are built.
     */
    private Ipv4Address serverAddress;
    private String description;
    private EntityId entityId;
    private Set<EntityTag> tags;
    private boolean isFnfCapable;
    private boolean isAvcCapable;
    private boolean isMedianetCapable;
    private boolean isNbarCapable;
    private boolean isUnifiedPerfmonCapable;
    private boolean isTnfCapable;
    /**
     * Not touched by updateInternalAttributes, so it keeps its value across updateConfigModel; it
     * changes only through setIosXe.
     */
    private boolean isIosXe = false;
    private FnfConfigType fnfConfigType;
    /**
     * Baseline map: restored by resetFlowInterfaceDtos and overwritten by commitFlowInterfaceDtos.
     */
    private Map<String, FlowInterfaceDto> originalFlowInterfaceDtos;
    /**
     * Working map. Both maps are built as HashMap copies, so they hold the same FlowInterfaceDto
     * instances; reset and commit copy entries, not the objects' flags.
     */
    private Map<String, FlowInterfaceDto> flowInterfaceDtos;

    /**
     * Uses the device's client IP as the server address, so interface DTOs come from the plain
     * FlowInterfaceDto constructor. The model may be null; the other objects are checked.
     */
    public FlowDeviceDto(ConfigModel model, DeviceInfo deviceInfo, DeviceSettings deviceSettings, int netflowExportPort, UserDefinedEntityProperties userEntityProperties) {
        ValidationUtils.checkNull(deviceInfo, "deviceInfo is null");
        ValidationUtils.checkNull(deviceSettings, "deviceSettings is null");
        ValidationUtils.checkNull(userEntityProperties, "userEntityProperties is null");

        this.serial = deviceInfo.getSerial();
        this.configModel = model;
        this.deviceSettings = deviceSettings;
        this.netflowExportPort = netflowExportPort;
        // The field assignments above must come first, because updateInternalAttributes reads
        // serial, configModel, deviceSettings and netflowExportPort from the fields.
        this.updateInternalAttributes(deviceInfo, deviceInfo.getClientIp(), userEntityProperties);
    }

    /**
     * Goes through the private constructor so the given address replaces the client IP. If it
     * differs from the client IP, interfaces are built with makeFlowDtoWithCustomServerAddress. A
     * null address gives an empty interface map and cleared capability flags.
     */
    public static FlowDeviceDto makeFlowDeviceDtoWithCustomServerAddress(
            Ipv4Address customServerAddress,
            ConfigModel model,
            DeviceInfo deviceInfo,
            DeviceSettings deviceSettings,
            int netflowExportPort,
            UserDefinedEntityProperties userEntityProperties) {

        FlowDeviceDto dto = new FlowDeviceDto(
                model,
                deviceInfo,
                deviceSettings,
                netflowExportPort,
                customServerAddress,
                userEntityProperties);
        return dto;
    }

    /**
     * Skips the names "Null0" and "Local", every name when the model is null, and any name the
     * model lacks. For example, selections A, Null0, B with a model knowing only A give a
     * one-entry map keyed A, built with the custom server address.
     */
    private static Map<String, FlowInterfaceDto> createFlowInterfaceDtoMapWithCustomServerAddress(
            Ipv4Address customServerAddress,
            ConfigModel model,
            DeviceInfo deviceInfo,
            DeviceSettings deviceSettings,
            int netflowExportPort,
            UserDefinedEntityProperties userEntityProperties) {
        Map<String, FlowInterfaceDto> map = new HashMap<>();

        for (String anInterface : deviceSettings.getSelectedInterfaceNames()) {
            if (!anInterface.equals("Null0")) {
                if (!anInterface.equals("Local")) {
                    if (model != null) {
                        if (model.hasInterface(anInterface)) {
                            FlowInterfaceDto flowInterfaceDto = FlowInterfaceDto.makeFlowDtoWithCustomServerAddress(
                                    model,
                                    deviceInfo,
                                    anInterface,
                                    netflowExportPort,
                                    customServerAddress,
                                    userEntityProperties);
                            map.put(anInterface, flowInterfaceDto);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Differs from the public constructor only in passing customServerAddress to
     * updateInternalAttributes instead of the client IP.
     */
    private FlowDeviceDto(
            ConfigModel model,
            DeviceInfo deviceInfo,
            DeviceSettings deviceSettings,
            int netflowExportPort,
            Ipv4Address customServerAddress,
            UserDefinedEntityProperties userEntityProperties) {
        ValidationUtils.checkNull(deviceInfo, "deviceInfo is null");
        ValidationUtils.checkNull(deviceSettings, "deviceSettings is null");
        ValidationUtils.checkNull(userEntityProperties, "userEntityProperties is null");

        this.serial = deviceInfo.getSerial();
        this.configModel = model;
        this.deviceSettings = deviceSettings;
        this.netflowExportPort = netflowExportPort;
        this.updateInternalAttributes(
                deviceInfo,
                customServerAddress,
                userEntityProperties);
    }

    public int getNetflowExportPort() {
        return this.netflowExportPort;
    }

    public ConfigModel getConfigModel() {
        return this.configModel;
    }

    /**
     * Replaces the model and settings, then rebuilds all derived state, including both interface
     * maps, so uncommitted edits are dropped. The server address returns to the client IP even if
     * the object was made with a custom one; the export port stays as constructed.
     */
    public void updateConfigModel(ConfigModel model, DeviceInfo deviceInfo, DeviceSettings deviceSettings, UserDefinedEntityProperties userEntityProperties) {
        ValidationUtils.checkNull(deviceInfo, "device info is null!");
        ValidationUtils.checkNull(deviceSettings, "device settings is null!");
        ValidationUtils.checkNull(userEntityProperties, "userDefinedEntityProperties is null!");

        this.configModel = model;
        this.deviceSettings = deviceSettings;
        this.updateInternalAttributes(deviceInfo, deviceInfo.getClientIp(), userEntityProperties);
    }

    /**
     * Rebuilds all derived state from deviceInfo and from the current configModel, deviceSettings
     * and netflowExportPort fields, so callers must set those first.
     */
    private void updateInternalAttributes(DeviceInfo deviceInfo, Ipv4Address serverAddress, UserDefinedEntityProperties userEntityProperties) {
        this.hostName = deviceInfo.getHostName();
        this.systemName = deviceInfo.getSystemName();
        this.ipAddress = deviceInfo.getAddress();
        this.description = deviceInfo.getSystemDescription();
        // NBAR support is copied before the null check below, so it stays as reported even when
        // the other capability flags are forced off.
        this.isNbarCapable = deviceInfo.isNbarCapable();

        this.serverAddress = serverAddress;

        this.entityId = new DeviceEntityId(this.serial);
        this.tags = userEntityProperties.getTagsForEntityId(this.entityId);
        this.fnfConfigType = deviceInfo.getFnfConfigType();

        // Without a model or a server address no interface DTOs can be built, so capabilities read
        // as off and the baseline map is empty.
        if ((this.configModel == null) || (this.serverAddress == null)) {
            this.isFnfCapable = false;
            this.isAvcCapable = false;
            this.isUnifiedPerfmonCapable = false;
            this.isMedianetCapable = false;
            this.isTnfCapable = false;
            this.originalFlowInterfaceDtos = new HashMap<>();
        } else {
            this.isFnfCapable = deviceInfo.isFlexibleNetflowCapable();
            this.isAvcCapable = deviceInfo.isAvcCapable();
            this.isMedianetCapable = deviceInfo.isPerfmonCapable();
            boolean isUnifiedPerfmonCapableHardwareSoftwareCombination = deviceInfo.isUnifiedPerfmonCapable();
            // Unified perfmon needs both the device's own report and FnfTemplate's decision based
            // on the current model.
            this.isUnifiedPerfmonCapable = FnfTemplate.isShouldUseUnifiedPerfmon(isUnifiedPerfmonCapableHardwareSoftwareCombination, configModel);
            this.isTnfCapable = deviceInfo.isNetflowSupported();


            // When the address is the device's own client IP, the plain FlowInterfaceDto
            // constructor is used; any other address goes through the custom-address factory.
            if (Objects.equals(this.serverAddress, deviceInfo.getClientIp())) {
                this.originalFlowInterfaceDtos = new HashMap<>(createFlowInterfaceDtoMap(
                        this.configModel,
                        deviceInfo,
                        this.deviceSettings,
                        this.netflowExportPort,
                        userEntityProperties));
            } else {
                this.originalFlowInterfaceDtos = new HashMap<>(createFlowInterfaceDtoMapWithCustomServerAddress(
                        this.serverAddress,
                        this.configModel,
                        deviceInfo,
                        this.deviceSettings,
                        this.netflowExportPort,
                        userEntityProperties)
                );
            }
        }

        // The working map starts with the same entries as the baseline, so after every rebuild
        // both maps have identical contents.
        this.flowInterfaceDtos = new HashMap<>(this.originalFlowInterfaceDtos);
    }

    public DeviceSettings getDeviceSettings() {
        return this.deviceSettings;
    }

    /**
     * Returns the HashMap's live values view, in no set order. It keeps tracking reset and commit,
     * but not a rebuild, which replaces the map.
     */
    public Collection<FlowInterfaceDto> getInterfaceDtos() {
        return this.flowInterfaceDtos.values();
    }

    public DeviceSerial getSerial() {
        return this.serial;
    }

    /**
     * With preferences, the device-name preference picks the system name when true and the host
     * name when false; without preferences the system name is used.
     */
    public String getName(ClientPreferences preferences) {
        if (preferences != null) {
            return preferences.getUseDeviceNamePreference() ? getSystemName() : getHostName();
        }
        return getSystemName();
    }

    private String getHostName() {
        return this.hostName;
    }

    private String getSystemName() {
        return this.systemName;
    }

    public Ipv4Address getIpAddress() {
        return this.ipAddress;
    }

    public Ipv4Address getServerAddress() {
        return this.serverAddress;
    }

    public String getDescription() {
        return this.description;
    }

    public EntityId getEntityId() {
        return this.entityId;
    }

    public Set<EntityTag> getTags() {
        return this.tags;
    }

    public FnfConfigType getFnfConfigType() {
        return this.fnfConfigType;
    }

    public boolean isFnfCapable() {
        return this.isFnfCapable;
    }

    public boolean isAvcCapable() {
        return this.isAvcCapable;
    }

    public boolean isMedianetCapable() {
        return this.isMedianetCapable;
    }

    public boolean isUnifiedPerfmonCapable() {
        return this.isUnifiedPerfmonCapable;
    }

    public boolean isNbarCapable() {
        return this.isNbarCapable;
    }


    public boolean isTnfCapable() {
        return this.isTnfCapable;
    }

    /**
     * True as soon as any interface in the working map has FNF configured; false for an empty map.
     * The other device-level checks below follow the same rule for their feature.
     */
    public boolean isFnfConfigured() {
        for (FlowInterfaceDto interfaceDto : this.flowInterfaceDtos.values()) {
            if (interfaceDto.isFnfConfigured()) {
                return true;
            }
        }
        return false;
    }

    public boolean isCustomFnfConfigured() {
        for (FlowInterfaceDto interfaceDto : this.flowInterfaceDtos.values()) {
            if (interfaceDto.isCustomFnfConfigured()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAvcConfigured() {
        for (FlowInterfaceDto interfaceDto : this.flowInterfaceDtos.values()) {
            if (interfaceDto.isAvcConfigured()) {
                return true;
            }
        }
        return false;
    }

    public boolean isMedianetConfigured() {
        for (FlowInterfaceDto interfaceDto : this.flowInterfaceDtos.values()) {
            if (interfaceDto.isMedianetConfigured()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTnfConfigured() {
        for (FlowInterfaceDto interfaceDto : this.flowInterfaceDtos.values()) {
            if (interfaceDto.isTnfConfigured()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasInterface(String anInterface) {
        return this.flowInterfaceDtos.containsKey(anInterface);
    }

    /**
     * Unknown or filtered-out interface names give false instead of throwing; the other
     * per-interface checks behave the same.
     */
    public boolean isFnfConfigured(String anInterface) {
        if (this.hasInterface(anInterface)) {
            return this.flowInterfaceDtos.get(anInterface).isFnfConfigured();
        }
        return false;
    }

    public boolean isCustomFnfConfigured(String anInterface) {
        if (this.hasInterface(anInterface)) {
            return this.flowInterfaceDtos.get(anInterface).isCustomFnfConfigured();
        }
        return false;
    }

    public boolean isAvcConfigured(String anInterface) {
        if (this.hasInterface(anInterface)) {
            return this.flowInterfaceDtos.get(anInterface).isAvcConfigured();
        }
        return false;
    }

    public boolean isMedianetConfigured(String anInterface) {
        if (this.hasInterface(anInterface)) {
            return this.flowInterfaceDtos.get(anInterface).isMedianetConfigured();
        }
        return false;
    }

    public boolean isTnfConfigured(String anInterface) {
        if (this.hasInterface(anInterface)) {
            return this.flowInterfaceDtos.get(anInterface).isTnfConfigured();
        }
        return false;
    }

    /**
     * Refills the working map from the baseline. Clearing and refilling keeps the same map
     * instance, so views returned by getInterfaceDtos stay live.
     */
    public void resetFlowInterfaceDtos() {
        this.flowInterfaceDtos.clear();
        this.flowInterfaceDtos.putAll(this.originalFlowInterfaceDtos);
    }

    /**
     * Makes the working entries the new baseline, in place, so later resets return to this point.
     */
    public void commitFlowInterfaceDtos() {
        this.originalFlowInterfaceDtos.clear();
        this.originalFlowInterfaceDtos.putAll(this.flowInterfaceDtos);
    }

    /**
     * Names not in the working map are ignored without error; the other per-interface setters do
     * the same.
     */
    public void setFnfConfigured(String anInterface, boolean configured) {
        if (this.hasInterface(anInterface)) {
            this.flowInterfaceDtos.get(anInterface).setFnfConfigured(configured);
        }
    }

    public void setAvcConfigured(String anInterface, boolean configured) {
        if (this.hasInterface(anInterface)) {
            this.flowInterfaceDtos.get(anInterface).setAvcConfigured(configured);
        }
    }

    public void setMedianetConfigured(String anInterface, boolean configured) {
        if (this.hasInterface(anInterface)) {
            this.flowInterfaceDtos.get(anInterface).setMedianetConfigured(configured);
        }
    }

    public void setTnfConfigured(String anInterface, boolean configured) {
        if (this.hasInterface(anInterface)) {
            this.flowInterfaceDtos.get(anInterface).setTnfConfigured(configured);
        }
    }

    /**
     * Sets the type at device level and pushes it to every interface in the working map, so both
     * levels agree.
     */
    public void setFnfConfigType(FnfConfigType configType) {
        this.fnfConfigType = configType;

        for (FlowInterfaceDto ifDto : this.flowInterfaceDtos.values()) {
            ifDto.setFnfConfigType(configType);
        }
    }

    /**
     * Order follows HashMap iteration, so it can differ between rebuilds.
     */
    public List<String> getTnfEnabledInterfaces() {
        List<String> tnfEnabledInterfaces = new ArrayList<>();

        for (FlowInterfaceDto ifDto : this.flowInterfaceDtos.values()) {
            if (ifDto.isTnfConfigured()) {
                tnfEnabledInterfaces.add(ifDto.getInterfaceName());
            }
        }
        return tnfEnabledInterfaces;
    }

    /**
     * NORMAL selects FNF interfaces, AVC selects AVC interfaces and PERFMON selects medianet
     * interfaces. Any other type throws, but only when the loop reaches an interface; an empty map
     * returns an empty list for any type.
     */
    public List<String> getFnfTemplateEnabledInterfaces(FnfTemplate.TemplateType templateType) {
        List<String> fnfTemplateEnabledInterfaces = new ArrayList<>();
        for (FlowInterfaceDto ifDto : this.flowInterfaceDtos.values()) {
            switch (templateType) {
                case NORMAL:
                    if (ifDto.isFnfConfigured()) {
                        fnfTemplateEnabledInterfaces.add(ifDto.getInterfaceName());
                    }
                    break;
                case AVC:
                    if (ifDto.isAvcConfigured()) {
                        fnfTemplateEnabledInterfaces.add(ifDto.getInterfaceName());
                    }
                    break;
                case PERFMON:
                    if (ifDto.isMedianetConfigured()) {
                        fnfTemplateEnabledInterfaces.add(ifDto.getInterfaceName());
                    }
                    break;
                default:
                    throw new IllegalArgumentException("invalid template type: " + templateType);
            }

        }
        return fnfTemplateEnabledInterfaces;
    }

    /**
     * Builds interface DTOs for the client-IP target, using the same skipping rules as the
     * custom-address variant: Null0 and Local never appear, and a null model gives an empty map.
     */
    private static Map<String, FlowInterfaceDto> createFlowInterfaceDtoMap(
            ConfigModel model, DeviceInfo deviceInfo,
            DeviceSettings deviceSettings,
            int netflowExportPort,
            UserDefinedEntityProperties userEntityProperties) {
        Map<String, FlowInterfaceDto> map = new HashMap<>();

        for (String anInterface : deviceSettings.getSelectedInterfaceNames()) {
            if (!anInterface.equals("Null0")) {
                if (!anInterface.equals("Local")) {
                    if (model != null) {
                        if (model.hasInterface(anInterface)) {
                            FlowInterfaceDto flowInterfaceDto = new FlowInterfaceDto(
                                    model,
                                    deviceInfo,
                                    anInterface,
                                    netflowExportPort,
                                    userEntityProperties);
                            map.put(anInterface, flowInterfaceDto);
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Returns constant text, the same for every instance, so log output carries no device details.
     */
    @Override
    public String toString() {
        return "FlowDeviceDto Stub";
    }

    /**
     * Equality uses only serial, system name, IP address and description; host name, tags,
     * capabilities and interface maps are ignored. updateConfigModel reassigns these fields, so
     * the hash can change while the object sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof FlowDeviceDto)) {
            return false;
        }
        FlowDeviceDto k = (FlowDeviceDto) o;
        return Objects.equals(this.serial, k.serial) && Objects.equals(this.systemName, k.systemName) && Objects.equals(this.ipAddress, k.ipAddress) && Objects.equals(this.description, k.description);
    }

    /**
     * XOR of the hashes of the same four fields used by equals keeps the two consistent; a null
     * field contributes 0.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.serial) ^ Objects.hashCode(this.systemName) ^ Objects.hashCode(this.ipAddress) ^ Objects.hashCode(this.description);
    }

    public boolean isIosXe() {
        return isIosXe;
    }

    public void setIosXe(boolean iosXe) {
        this.isIosXe = iosXe;
    }
}
