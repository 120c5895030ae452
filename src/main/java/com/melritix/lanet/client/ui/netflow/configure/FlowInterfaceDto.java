/*
 * Captures one device interface's flow-export state from a parsed configuration model and the
 * device's capabilities, and lets the UI stage edits to it. The constructor reads address, mask
 * and description from the model and derives capability flags from the device info. It then
 * detects which traditional, flexible, AVC, perfmon and custom flow setups are present. Each
 * editable feature keeps an original flag and a current flag; setters change only the current
 * flag, and only when the interface is capable, while the has*Changes methods compare the two.
 * commitChanges makes the current flags the new baseline, and revertChanges restores the baseline.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate.TemplateType;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.Objects;
import java.util.Set;

public class FlowInterfaceDto {

    private final DeviceSerial serial;
    private final String interfaceName;
    private final Ipv4Address ipAddress;
    private final Ipv4Address ipAddressMask;
    private final String description;
    private final EntityId entityId;
    private final Set<EntityTag> tags;
    private final int netflowExportPort;
    private final Ipv4Address serverAddress;

    /**
     * Mutable so the type can be replaced later, but it only affects template detection during
     * construction, where it is passed into the template checks.
     */
    private FnfConfigType fnfConfigType;

    private final boolean isNbarCapable;
    private boolean isNbarConfigured;
    private final boolean isFnfCapable;
    private final boolean isAvcCapable;
    private final boolean isMedianetCapable;
    private final boolean isTnfCapable;
    private final boolean isUnifiedPerfmonCapable;

    /**
     * Baseline flags as detected in the model or as last committed; each is false when the
     * interface lacks the matching capability.
     */
    private boolean isFnfConfiguredOriginal;
    private boolean isAvcConfiguredOriginal;
    private boolean isMedianetConfiguredOriginal;
    private boolean isTnfConfiguredOriginal;
    private boolean isCustomFnfConfiguredOriginal;

    /**
     * Staged values edited through the setters; they start equal to the baseline, and only the
     * TNF, FNF, AVC and Medianet flags can change afterwards.
     */
    private boolean isFnfConfigured;
    private boolean isAvcConfigured;
    private boolean isMedianetConfigured;
    private boolean isTnfConfigured;
    private final boolean isCustomFnfConfigured;

	/**
	 * Uses the device's client IP as the export server address; the static factory below passes a
	 * custom address instead.
	 */
	public FlowInterfaceDto(ConfigModel model, DeviceInfo deviceInfo, String interfaceName, int netflowExportPort, UserDefinedEntityProperties userEntityProperties) {
		this(model, deviceInfo, interfaceName, netflowExportPort, deviceInfo.getClientIp(), userEntityProperties);
	}

    private FlowInterfaceDto(ConfigModel model, DeviceInfo deviceInfo, String interfaceName, int netflowExportPort, Ipv4Address serverAddress, UserDefinedEntityProperties userEntityProperties) {
		ValidationUtils.checkNull(deviceInfo, "device info is null");
		ValidationUtils.checkNull(model, deviceInfo.getSerial().getSerialString() + ": model is null");
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(serverAddress, "server address is null");
		ValidationUtils.checkNull(userEntityProperties, "user defined entity properties is null");
		// Rejects names the model does not know, so the getInterface lookups below refer to an
		// existing interface.
		if (!model.hasInterface(interfaceName)) {
			throw new IllegalArgumentException(String.format("%s: model does not have interface with name: %s", deviceInfo.getSerial().getSerialString(), interfaceName));
		}
		serial = deviceInfo.getSerial();
		this.interfaceName = interfaceName;
		this.serverAddress = serverAddress;
		this.netflowExportPort = netflowExportPort;
		this.entityId = new InterfaceEntityId(serial, this.interfaceName);
		this.tags = userEntityProperties.getTagsForEntityId(entityId);
		this.fnfConfigType = deviceInfo.getFnfConfigType();

        isTnfCapable = deviceInfo.isNetflowSupported();
        isNbarCapable = deviceInfo.isNbarCapable();
        isFnfCapable = deviceInfo.isFlexibleNetflowCapable();
        isAvcCapable = deviceInfo.isAvcCapable();
        isMedianetCapable = deviceInfo.isPerfmonCapable();
        // Unified perfmon depends on both the device flag and the model; when true it also unlocks
        // the AVC flag, and FlowInterfaceRow then links AVC and Medianet edits.
        isUnifiedPerfmonCapable = FnfTemplate.isShouldUseUnifiedPerfmon(deviceInfo.isUnifiedPerfmonCapable(), model);

		ipAddress = model.getInterface(this.interfaceName).getIpAddress();
		ipAddressMask = model.getInterface(this.interfaceName).getIpAddressMask();
		description = model.getInterface(this.interfaceName).getDescription();

		// Each detection runs only when the matching capability is present, otherwise the flag is
		// false; for example, an interface without FNF capability reports neither FNF nor custom
		// FNF even if the model has a monitor on it.
		isNbarConfigured = isNbarCapable ? model.getNbarEnabledInterfaces().contains(this.interfaceName) : false;
		// isFnfTemplateConfigured reads interfaceName, serverAddress, fnfConfigType and
		// isNbarCapable from the fields, so all of them must be assigned before these lines run.
		isFnfConfiguredOriginal = isFnfCapable ? isFnfTemplateConfigured(TemplateType.NORMAL, model) : false;
		isAvcConfiguredOriginal = isAvcCapable || isUnifiedPerfmonCapable ? isFnfTemplateConfigured(TemplateType.AVC, model) : false;
		isMedianetConfiguredOriginal = isMedianetCapable ? isFnfTemplateConfigured(TemplateType.PERFMON, model) : false;
        isCustomFnfConfiguredOriginal = isFnfCapable ? FnfTemplate.interfaceHasCustomFnfSetting(this.interfaceName, model) : false;
        // Traditional NetFlow detection is matched against the export server address and port held
        // by this object.
        isTnfConfiguredOriginal = isTnfCapable ? FlexibleNetflowUtils.isTnfConfiguredNoIpCheck(this.interfaceName, model, this.serverAddress, this.netflowExportPort) : false;

        isFnfConfigured = isFnfConfiguredOriginal;
        isAvcConfigured = isAvcConfiguredOriginal;
        isMedianetConfigured = isMedianetConfiguredOriginal;
        isTnfConfigured = isTnfConfiguredOriginal;
        this.isCustomFnfConfigured = isCustomFnfConfiguredOriginal;
    }

    /**
     * Same as the public constructor but with an explicit export server address, which feeds both
     * the template checks and the traditional NetFlow check.
     */
    public static FlowInterfaceDto makeFlowDtoWithCustomServerAddress(ConfigModel model, DeviceInfo deviceInfo, String interfaceName, int netflowExportPort, Ipv4Address customServerAddress, UserDefinedEntityProperties userEntityProperties) {
        return new FlowInterfaceDto(model, deviceInfo, interfaceName, netflowExportPort, customServerAddress, userEntityProperties);
    }

	public DeviceSerial getSerial() {
		return serial;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public Ipv4Address getIpAddress() {
		return ipAddress;
	}

	public Ipv4Address getIpAddressMask() {
	    return ipAddressMask;
	}

	public String getDescription() {
		return description;
	}

	public EntityId getEntityId() {
		return entityId;
	}

	public Set<EntityTag> getTags() {
		return tags;
	}

	public int getNetflowExportPort() {
		return netflowExportPort;
	}

	public Ipv4Address getServerAddress() {
		return serverAddress;
	}

	public FnfConfigType getFnfConfigType() {
		return fnfConfigType;
	}

	/**
	 * All four comparisons run before they are combined; custom FNF and NBAR are not part of the
	 * change set because nothing here edits them.
	 */
	public boolean hasChanges() {
		boolean tnfHasChanges = hasTnfChanges();
		boolean fnfHasChanges = hasFnfChanges();
		boolean avcHasChanges = hasAvcChanges();
		boolean medianetHasChanges = hasMedianetChanges();
		return tnfHasChanges || fnfHasChanges || avcHasChanges || medianetHasChanges;
	}

	public boolean hasTnfChanges() {
	  	return (isTnfConfigured != isTnfConfiguredOriginal);
	}

	public boolean hasFnfChanges() {
	   	return (isFnfConfigured != isFnfConfiguredOriginal);
	}

	public boolean hasAvcChanges() {
	   	return (isAvcConfigured != isAvcConfiguredOriginal);
	}

	public boolean hasMedianetChanges() {
	   	return (isMedianetConfigured != isMedianetConfiguredOriginal);
	}

	/**
	 * Resets each staged flag through its setter, which ignores features the interface lacks, then
	 * reports whether no difference remains.
	 */
	public boolean revertChanges() {
		setFnfConfigured(isFnfConfiguredOriginal);
		setAvcConfigured(isAvcConfiguredOriginal);
		setMedianetConfigured(isMedianetConfiguredOriginal);
		setTnfConfigured(isTnfConfiguredOriginal);
		return !hasChanges();
	}

	/**
	 * After this, each has*Changes call returns false until the next edit.
	 */
	public void commitChanges() {
		isFnfConfiguredOriginal = isFnfConfigured;
		isAvcConfiguredOriginal = isAvcConfigured;
		isMedianetConfiguredOriginal = isMedianetConfigured;
		isTnfConfiguredOriginal = isTnfConfigured;
	}

	public boolean isNbarCapable() {
		return isNbarCapable;
	}

	public boolean isNbarConfigured() {
		return isNbarConfigured;
	}

	public boolean isFnfCapable() {
		return isFnfCapable;
	}

	/**
	 * Getters repeat the capability gate, so an unsupported feature reads as false whatever the
	 * stored flag holds.
	 */
	public boolean isCustomFnfConfigured() {
		return isFnfCapable ? isCustomFnfConfigured : false;
	}

    public boolean isFnfConfigured() {
        return isFnfCapable ? isFnfConfigured : false;
    }

    /**
     * Ignored when FNF is unsupported, which keeps the staged flag equal to its false baseline.
     */
    public void setFnfConfigured(boolean isFnfConfigured) {
        if (isFnfCapable) {
            this.isFnfConfigured = isFnfConfigured;
        }
    }

	/**
	 * Only replaces the stored type; the configured flags detected at construction are not
	 * recomputed.
	 */
	public void setFnfConfigType(FnfConfigType configType) {
		fnfConfigType = configType;
	}

    public boolean isAvcCapable() {
        return isAvcCapable;
    }

	/**
	 * AVC is available when the interface is AVC-capable or unified-perfmon-capable, the same gate
	 * the constructor uses for detection.
	 */
	public boolean isAvcConfigured() {
		return (isAvcCapable || isUnifiedPerfmonCapable) ? isAvcConfigured : false;
	}

    public void setAvcConfigured(boolean isAvcConfigured) {
        if (isAvcCapable || isUnifiedPerfmonCapable) {
            this.isAvcConfigured = isAvcConfigured;
        }
    }

    public boolean isMedianetCapable() {
        return isMedianetCapable;
    }

	public boolean isMedianetConfigured() {
		return isMedianetCapable ? isMedianetConfigured : false;
	}

    public void setMedianetConfigured(boolean isMedianetConfigured) {
        if (isMedianetCapable) {
            this.isMedianetConfigured = isMedianetConfigured;
        }
    }

	public boolean isTnfCapable() {
		return isTnfCapable;
	}

	public boolean isTnfConfigured() {
		return isTnfCapable ? isTnfConfigured : false;
	}

	public void setTnfConfigured(boolean isTnfConfigured) {
		if (isTnfCapable) {
			this.isTnfConfigured = isTnfConfigured;
		}
	}

	/**
	 * Delegates to the template matcher with this interface's name, NBAR capability, server
	 * address and config type.
	 */
	private boolean isFnfTemplateConfigured(TemplateType templateType, ConfigModel model) {
		return FnfTemplate.interfaceHasFnfTemplateSetting(templateType, interfaceName, model, isNbarCapable, serverAddress, fnfConfigType);
	}

	@Override
	public String toString() {
		return "FlowInterfaceDto stub";
	}

	/**
	 * Equality covers identity and interface data only (serial, name, address, mask, description),
	 * not the capability or configured flags, so two objects with different staged edits can still
	 * be equal.
	 */
	@Override
	public boolean equals(Object o) {
	    if (o == null) return false;
		if (o == this) return true;
		if (!(o instanceof FlowInterfaceDto)) return false;
		FlowInterfaceDto k = (FlowInterfaceDto)o;
		return Objects.equals(this.serial, k.serial) &&
		       Objects.equals(this.interfaceName, k.interfaceName) &&
		       Objects.equals(this.ipAddress, k.ipAddress) &&
		       Objects.equals(this.ipAddressMask, k.ipAddressMask) &&
		       Objects.equals(this.description, k.description);
	}

	@Override
	public int hashCode() {
	    // XOR of the same five fields that equals compares, keeping the hash consistent with
	    // equality; a null field contributes 0.
	    return Objects.hashCode(this.serial) ^ Objects.hashCode(this.interfaceName) ^ Objects.hashCode(this.ipAddress) ^ Objects.hashCode(this.ipAddressMask) ^ Objects.hashCode(this.description);
	}

	public boolean isUnifiedPerfmonCapable() {
		return isUnifiedPerfmonCapable;
	}
}
