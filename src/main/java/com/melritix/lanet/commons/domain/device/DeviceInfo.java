/*
 * Immutable description of a discovered network device: its identity (serial and management
 * address), SNMP-style name, location and description text, OS version, vendor product, and a set
 * of feature-capability flags. Every "set" method is a copy-with operation that feeds all current
 * fields plus the one replaced value back through the full constructor, so validation and the
 * derived host name are recomputed on each copy. The constructor is the single place where nulls
 * are rejected or defaulted. Equality and hashing cover every field, while ordering uses only the
 * system name.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Declared immutable: all fields are final and no method changes them, so instances can be shared
 * between threads and used as map keys. Adding a field means updating the full constructor, every
 * copy call in the set methods, equals, hashCode and, if wanted, toString.
 */
@Immutable
public class DeviceInfo implements Serializable, Comparable<DeviceInfo> {

    private final DeviceSerial serial;
    private final Ipv4Address address;
    private final Ipv4Address clientIp;
    private final String systemName;
    /**
     * Derived from systemName in the constructor rather than passed in, so it always follows the
     * system name of the copy being built.
     */
    private final String hostName;
    private final String systemLocation;
    private final String systemDescription;
    /**
     * Never null for instances built by the full constructor, which substitutes BaseOS(0, 0). It
     * is null only for instances made with the deprecated no-argument constructor.
     */
    private final OS osVersion;
    private final VendorProduct vendorProduct;
    /**
     * Unlike serial or address, the full constructor does not null-check this field. Only
     * setIpslaType rejects null.
     */
    private final IpSlaCommandType ipSlaType;
    private final boolean nbarCapable;
    private final boolean netflowCollectorCapable;
    private final boolean mediatraceCapable;
    private final boolean extendedTraceRouteCapable;
    private final boolean nbar2Capable;
    private final boolean flexibleNetflowCapable;
    private final boolean perfmonCapable;
    private final boolean avcCapable;
    private final boolean unifiedPerfmonCapable;
    /**
     * Stored as given by the full constructor, null included. equals and hashCode go through
     * Objects.equals and Objects.hashCode, so a null value is handled there.
     */
    private final FnfConfigType fnfConfigType;
    private final boolean hqfSupportDetected;

    @Deprecated
    public DeviceInfo() {
        this.address = new Ipv4Address("0.0.0.0");
        this.systemName = "";
        this.hostName = "";
        this.systemLocation = "";
        this.systemDescription = "";
        this.ipSlaType = IpSlaCommandType.UNSUPPORTED;
        this.nbarCapable = false;
        this.netflowCollectorCapable = true;
        this.mediatraceCapable = false;
        this.clientIp = null;
        this.extendedTraceRouteCapable = false;
        this.osVersion = null;
        this.serial = new DeviceSerial("XXX-XXX-XXXX");
        this.vendorProduct = VendorProduct.UNKNOWN_VENDOR;
        this.hqfSupportDetected = false;
        this.nbar2Capable = false;
        this.flexibleNetflowCapable = false;
        this.perfmonCapable = false;
        this.avcCapable = false;
        this.unifiedPerfmonCapable = false;
        this.fnfConfigType = FnfConfigType.STANDARD;
    }

    /**
     * The serial, address, systemName and vendorProduct arguments must be non-null or an
     * IllegalArgumentException is thrown. A null osVersion becomes BaseOS(0, 0), and a null
     * location or description becomes "". clientIp, ipSlaType and the flow config type are stored
     * as given. The last parameter is stored in the fnfConfigType field.
     */
    public DeviceInfo(DeviceSerial serial, Ipv4Address address, Ipv4Address clientIp, String systemName, String systemLocation,
            String systemDescription, OS osVersion, VendorProduct vendorProduct, boolean nbarCapable, boolean netflowCollectorCapable,
            boolean mediatraceCapable, boolean extendedTraceRouteCapable, IpSlaCommandType ipSlaType, boolean hqfSupportDetected,
            boolean nbar2Capable, boolean flexibleNetflowCapable, boolean perfmonCapable, boolean avcCapable, boolean unifiedPerfmonCapable,
            FnfConfigType fnfSupportedDeviceType) {

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if (systemName == null) {
            throw new IllegalArgumentException("systemName is null");
        }
        // osVersion is defaulted here, not rejected, so callers without version data still get a
        // usable instance. setOsVersion, in contrast, rejects null.
        if (osVersion == null) {
            osVersion = new BaseOS(0, 0);
        }
        if (vendorProduct == null) {
            throw new IllegalArgumentException("deviceModel is null");
        }
        this.serial = serial;
        this.address = address;
        this.clientIp = clientIp;
        this.systemName = systemName;
        // The host name is the text before the first dot, for example "sw1.lab.local" gives "sw1".
        // A name with no dot, including "", splits to a single element and is kept whole.
        final String[] splitted = this.systemName.split("\\.");
        // String.split drops trailing empty strings, so a name made only of dots such as "..."
        // yields an empty array. That case falls through to keeping the full system name.
        if (splitted.length > 0) {
            this.hostName = splitted[0];
        } else {
            this.hostName = this.systemName;
        }
        // Normalising to "" lets callers and equals treat a missing location or description the
        // same as an empty one.
        this.systemLocation = (systemLocation != null) ? systemLocation : "";
        this.systemDescription = (systemDescription != null) ? systemDescription : "";
        this.osVersion = osVersion;
        this.vendorProduct = vendorProduct;
        this.nbarCapable = nbarCapable;
        this.netflowCollectorCapable = netflowCollectorCapable;
        this.mediatraceCapable = mediatraceCapable;
        this.extendedTraceRouteCapable = extendedTraceRouteCapable;
        this.ipSlaType = ipSlaType;
        this.hqfSupportDetected = hqfSupportDetected;
        this.nbar2Capable = nbar2Capable;
        this.flexibleNetflowCapable = flexibleNetflowCapable;
        this.perfmonCapable = perfmonCapable;
        this.avcCapable = avcCapable;
        this.unifiedPerfmonCapable = unifiedPerfmonCapable;
        this.fnfConfigType = fnfSupportedDeviceType;
    }

    public DeviceSerial getSerial() {
        return this.serial;
    }

    public Ipv4Address getAddress() {
        return this.address;
    }

    public Ipv4Address getClientIp() {
        return clientIp;
    }

    /**
     * Copy-with operation: this instance is left unchanged and a new one is returned. clientIp is
     * the only field whose copy accepts null, because neither this method nor the constructor
     * checks it.
     */
    public DeviceInfo setClientIp(Ipv4Address clientIp) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public String getSystemName() {
        return this.systemName;
    }

    public String getHostName() {
        return this.hostName;
    }

    /**
     * A name that is blank after trimming counts as absent, and the formatted address is returned
     * instead. A non-blank name is returned untrimmed.
     */
    public String getSystemNameOrAddress() {
        return !this.systemName.trim().isEmpty() ? this.systemName : address.format();
    }

    /**
     * Same fallback as getSystemNameOrAddress but based on the derived host name. A system name of
     * "" gives a host name of "", which falls back to the address.
     */
    public String getHostNameOrAddress() {
        return !this.hostName.trim().isEmpty() ? this.hostName : address.format();
    }

    public String getSystemNameAndAddress() {
        final String addressString = address.format();
        if (systemName.trim().isEmpty()) {
            return addressString;
        }
        // The comparison uses the trimmed name, but the untrimmed name is returned, so surrounding
        // spaces survive in the result.
        if (systemName.trim().equals(addressString)) {
            return systemName;
        }
        return String.format("%s (%s)", systemName, addressString);
    }

    public String getSystemLocation() {
        return this.systemLocation;
    }

    public String getSystemDescription() {
        return this.systemDescription;
    }

    /**
     * Returns the osVersion field. This is null only for instances from the deprecated no-argument
     * constructor.
     */
    public OS getIosVersion() {
        return this.osVersion;
    }

    public VendorProduct getVendorProduct() {
        return this.vendorProduct;
    }

    /**
     * Returns a constant true and does not read any field, so every instance reports NetFlow
     * support.
     */
    public boolean isNetflowSupported() {
        return true;
    }

    public boolean isNbarCapable() {
        return nbarCapable;
    }

    /**
     * Also a constant true, independent of the stored capability flags.
     */
    public boolean isNetflowTopNCapable() {
        return true;
    }

    public boolean isNetflowCollectorCapable() {
        return netflowCollectorCapable;
    }

    public boolean isMediatraceCapable() {
        return mediatraceCapable;
    }

    public IpSlaCommandType getIpSlaType() {
        return ipSlaType;
    }

    public boolean isExtendedTraceRouteCapable() {
        return extendedTraceRouteCapable;
    }

    public boolean isFlexibleNetflowCapable() {
        return flexibleNetflowCapable;
    }

    public boolean isPerfmonCapable() {
        return perfmonCapable;
    }

    public boolean isAvcCapable() {
        return avcCapable;
    }

    public boolean isUnifiedPerfmonCapable() {
        return unifiedPerfmonCapable;
    }

    public FnfConfigType getFnfConfigType() {
        return fnfConfigType;
    }

    public boolean isHqfSupportDetected() {
        return hqfSupportDetected;
    }

    public boolean isNbar2Capable() {
        return nbar2Capable;
    }

    /**
     * Rejects null before copying, matching the constructor's own check so the error is raised
     * here with the same message.
     */
    public DeviceInfo setSerial(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setAddress(Ipv4Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * The new copy recomputes hostName from the new system name, so the two always stay in step.
     */
    public DeviceInfo setSystemName(String systemName) {
        if (systemName == null) {
            throw new IllegalArgumentException("systemName is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * Accepts null, and the constructor turns it into "", so clearing the location is done by
     * passing null or "".
     */
    public DeviceInfo setSystemLocation(String systemLocation) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setSystemDescription(String systemDescription) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * Null is rejected here, so this method cannot reset the version to the constructor's
     * BaseOS(0, 0) default.
     */
    public DeviceInfo setOsVersion(OS osVersion) {
        if (osVersion == null) {
            throw new IllegalArgumentException("iosVersion is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setVendorProduct(VendorProduct vendorProduct) {
        if (vendorProduct == null) {
            throw new IllegalArgumentException("vendorProduct is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * Like the other boolean copy-with methods, this replaces one flag and carries every other
     * field over unchanged.
     */
    public DeviceInfo setNBarCapable(boolean nbarCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setNetflowCollectorCapable(boolean netflowCollectorCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setMediatraceCapable(boolean mediatraceCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setExtendedTraceRouteCapable(boolean extendedTraceRouteCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * The only place where a null IP SLA type is rejected. Copies made by the other set methods
     * pass the current value through unchecked.
     */
    public DeviceInfo setIpslaType(IpSlaCommandType ipSlaType) {
        if (ipSlaType == null) {
            throw new IllegalArgumentException("ipSlaType is null");
        }
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setHqfSupportDetected(boolean hqfSupportDetected) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setNbar2Capable(boolean nbar2Capable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setFlexibleNetflowCapable(boolean flexibleNetflowCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setPerfmonCapable(boolean perfmonCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setAvcCapable(boolean avcCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    public DeviceInfo setUnifiedPerfmonCapable(boolean unifiedPerfmonCapable) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * No null check: a null flow config type is passed through and stored.
     */
    public DeviceInfo setFnfConfigType(FnfConfigType fnfConfigType) {
        return new DeviceInfo(serial, address, clientIp, systemName, systemLocation, systemDescription, osVersion, vendorProduct, nbarCapable,
                netflowCollectorCapable, mediatraceCapable, extendedTraceRouteCapable, ipSlaType, hqfSupportDetected, nbar2Capable,
                flexibleNetflowCapable, perfmonCapable, avcCapable, unifiedPerfmonCapable, fnfConfigType);
    }

    /**
     * Includes most fields for logging. It leaves out hostName, systemDescription and
     * netflowCollectorCapable.
     */
    @Override
    public String toString() {
        return "DeviceInfo[serial=" + serial + ",address=" + address + ",clientIp=" + clientIp + ",systemName=" + systemName +
                ",systemLocation=" + systemLocation + ",osVersion=" + osVersion + ",vendorProduct=" + vendorProduct +
                ",nbarCapable=" + nbarCapable + ", mediatraceCapable=" + mediatraceCapable + ", extendedTraceRouteCapable="
                + extendedTraceRouteCapable + ",ipSlaCommandType=" + ipSlaType + ", hqfSupportDetected=" + hqfSupportDetected
                + ", nbar2Capable=" + nbar2Capable + ", flexibleNetflowCapable=" + flexibleNetflowCapable
                + ", permonCapable=" + perfmonCapable + ", avcCapable=" + avcCapable + ", unifiedPerfmonCapable="
                + unifiedPerfmonCapable + ", fnfConfigType=" + fnfConfigType + "]";
    }

    /**
     * Compares every field, including the derived hostName. Two instances built from the same
     * arguments are therefore equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to a DeviceInfo.
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        final DeviceInfo di = (DeviceInfo) o;
        // Reference fields use Objects.equals, so null-versus-null counts as equal. ipSlaType is
        // compared with ==, which matches equals for enum constants.
        return Objects.equals(serial, di.serial) && Objects.equals(address, di.address) && Objects.equals(clientIp, di.clientIp)
                && Objects.equals(systemName, di.systemName) && Objects.equals(hostName, di.hostName)
                && Objects.equals(systemLocation, di.systemLocation) && Objects.equals(systemDescription, di.systemDescription)
                && Objects.equals(osVersion, di.osVersion) && Objects.equals(vendorProduct, di.vendorProduct) && ipSlaType == di.ipSlaType
                && nbarCapable == di.nbarCapable && netflowCollectorCapable == di.netflowCollectorCapable
                && mediatraceCapable == di.mediatraceCapable && extendedTraceRouteCapable == di.extendedTraceRouteCapable
                && nbar2Capable == di.nbar2Capable
                && flexibleNetflowCapable == di.flexibleNetflowCapable && perfmonCapable == di.perfmonCapable && avcCapable == di.avcCapable
                && unifiedPerfmonCapable == di.unifiedPerfmonCapable
                && Objects.equals(fnfConfigType, di.fnfConfigType)
                && hqfSupportDetected == di.hqfSupportDetected;
    }

    @Override
    public int hashCode() {
        // XORs each field's hash with a distinct power-of-two constant for each true flag. This
        // keeps the hash consistent with equals, because equal field values always give equal
        // contributions. Null references add 0 via Objects.hashCode.
        return Objects.hashCode(serial) ^ Objects.hashCode(address) ^ Objects.hashCode(clientIp) ^ Objects.hashCode(systemName)
                ^ Objects.hashCode(hostName) ^ Objects.hashCode(systemLocation) ^ Objects.hashCode(systemDescription) ^ Objects.hashCode(osVersion)
                ^ Objects.hashCode(vendorProduct) ^ Objects.hashCode(ipSlaType)
                ^ (nbarCapable ? 1 : 0) ^ (netflowCollectorCapable ? 4 : 0) ^ (extendedTraceRouteCapable ? 8 : 0)
                ^ (hqfSupportDetected ? 16 : 0) ^ (nbar2Capable ? 32 : 0) ^ (flexibleNetflowCapable ? 64 : 0) ^ (perfmonCapable ? 128 : 0)
                ^ (avcCapable ? 256 : 0)
                ^ (mediatraceCapable ? 512 : 0) ^ (unifiedPerfmonCapable ? 1024 : 0) ^ Objects.hashCode(fnfConfigType);
    }

    /**
     * Orders by system name alone, using the collator from Utils. Two instances whose names the
     * collator treats as equal compare as 0 even if other fields differ. A sorted set or map keyed
     * on DeviceInfo would therefore keep only one of them.
     */
    @Override
    public int compareTo(DeviceInfo o) {
        return Utils.getPrimaryCollator().compare(this.systemName, o.getSystemName());
    }
}
