/*
 * Records a device's capability flags: NBAR port-map display, the IP SLA command style, HQF, ACL
 * resequencing and the OS type. Fields are final. Each set method returns this when the value is
 * unchanged, or else a new instance with only that field replaced, so callers must keep the
 * returned object. The OS type is checked for null; the IP SLA type is not.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.Serializable;
import java.util.Objects;

public final class DeviceCapabilities implements Serializable {

    /**
     * Each constant says which IP SLA command form applies: MONITOR sets only hasMonitor, NORMAL
     * sets only hasNormal, and UNSUPPORTED sets neither, so callers can test the flags instead of
     * comparing constants.
     */
    public enum IpSlaConfigType implements Labeled, Serializable{
        MONITOR("IpSla Monitor Type.  Older IOS prior to 12.4(4)", true, false),
        NORMAL("IpSla Normal Type.  Newer IOSs after 12.4(4)", false, true),
        UNSUPPORTED("Unsupported IOS. Does not use the monitor or normal IpSla commands.", false, false);

        private final String displayName;
        private final boolean hasMonitor;
        private final boolean hasNormal;

        private IpSlaConfigType(String displayName, boolean hasMonitor, boolean hasNormal) {
            this.displayName = displayName;
            this.hasMonitor = hasMonitor;
            this.hasNormal = hasNormal;
        }

        public boolean hasMonitor() {
            return hasMonitor;
        }

        public boolean hasNormal() {
            return hasNormal;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    private final boolean showIpNbarPortMap;
    private final IpSlaConfigType ipSlaConfigType;
    private final boolean hqfSupported;
    private final boolean aclSupportsResequence;
    private final CiscoOsType osType;

    public DeviceCapabilities(
            boolean showIpNbarPortMap, IpSlaConfigType ipSlaConfigType, boolean hqfSupported, boolean aclSupportsResequence,
            CiscoOsType osType) {

        // osType must be non-null because toString and hashCode call methods on it without a null
        // guard.
        ValidationUtils.checkNull(osType);

        this.showIpNbarPortMap = showIpNbarPortMap;
        // ipSlaConfigType is not checked and may be null; equals and hashCode handle that case
        // through Objects.
        this.ipSlaConfigType = ipSlaConfigType;
        this.hqfSupported = hqfSupported;
        this.aclSupportsResequence = aclSupportsResequence;
        this.osType = osType;
    }

    public boolean isShowIpNbarPortMap() {
        return showIpNbarPortMap;
    }

    public IpSlaConfigType getIpSlaConfigType() {
        return ipSlaConfigType;
    }

    public boolean isHqfSupported() {
        return hqfSupported;
    }

    public boolean isAclSupportsResequence() {
        return aclSupportsResequence;
    }

    public CiscoOsType getOsType() {
        return osType;
    }

    /**
     * Passes every other field through unchanged; the setters below follow the same copy pattern.
     */
    public DeviceCapabilities setShowIpNbarPortMap(boolean showIpNbarPortMap) {
        if (this.showIpNbarPortMap == showIpNbarPortMap) {
            return this;
        }

        return new DeviceCapabilities(
                showIpNbarPortMap, ipSlaConfigType, hqfSupported, aclSupportsResequence, osType);
    }

    public DeviceCapabilities setIpSlaConfigType(IpSlaConfigType ipSlaConfigType) {
        if (this.ipSlaConfigType == ipSlaConfigType) {
            return this;
        }

        return new DeviceCapabilities(
                showIpNbarPortMap, ipSlaConfigType, hqfSupported, aclSupportsResequence, osType);
    }

    public DeviceCapabilities setHqfSupported(boolean hqfSupported) {
        if (this.hqfSupported == hqfSupported) {
            return this;
        }

        return new DeviceCapabilities(
                showIpNbarPortMap, ipSlaConfigType, hqfSupported, aclSupportsResequence, osType);
    }

    public DeviceCapabilities setOsType(CiscoOsType osType) {
        // Runs the same null check as the constructor before the identity comparison.
        ValidationUtils.checkNull(osType);

        if (this.osType == osType) {
            return this;
        }

        return new DeviceCapabilities(
                showIpNbarPortMap, ipSlaConfigType, hqfSupported, aclSupportsResequence, osType);
    }

    @Override
    public String toString() {
        return "DeviceCapabilities[" +
                " showIpNbarPortMap = " + showIpNbarPortMap +
                ", ipSlaConfigType = " + ipSlaConfigType +
                ", hqfSupported = " + hqfSupported +
                ", aclSupportsResequence = " + aclSupportsResequence +
                ", osType = " + osType.getDisplayName() +
                "]";
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof DeviceCapabilities)) {
            return false;
        }

        DeviceCapabilities other = (DeviceCapabilities) o;

        // Objects.equals boxes the boolean fields, which gives the same result as == for them.
        // Every field compared here also feeds hashCode.
        return Objects.equals(showIpNbarPortMap, other.showIpNbarPortMap) &&
                Objects.equals(ipSlaConfigType, other.ipSlaConfigType) &&
                Objects.equals(hqfSupported, other.hqfSupported) &&
                Objects.equals(aclSupportsResequence, other.aclSupportsResequence) &&
                Objects.equals(osType, other.osType);
    }

    @Override
    public int hashCode() {
        // Each flag gets its own bit (1, 2 or 4), so the three flags together give 0 to 7 before
        // the enum and OS hashes are XORed in. All three true gives 7; only hqfSupported true
        // gives 2.
        return (showIpNbarPortMap ? 1 : 0) ^
                Objects.hashCode(ipSlaConfigType) ^
                (hqfSupported ? 2 : 0) ^
                (aclSupportsResequence ? 4 : 0) ^
                osType.hashCode();
    }
}
