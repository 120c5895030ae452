/*
 * A mutable JSON mirror of DeviceInfo. One constructor copies every field from a DeviceInfo, and a
 * no-argument constructor plus setters let the object be filled field by field. The serial and
 * both IP addresses are held as domain types but read and written as strings: getters format them
 * to text and setters parse text back. The OS version is kept both as an OS value and as a
 * separate string snapshot.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public class DeviceInfoJsonWrapper {

    /**
     * The serial is held as a DeviceSerial, but getSerial and setSerial deal only in its string
     * form.
     */
    private DeviceSerial serial;
    /**
     * address and clientIp are held as Ipv4Address values and turned into text by format() when
     * read.
     */
    private Ipv4Address address;
    private Ipv4Address clientIp;
    private String systemName;
    private String hostName;
    private String systemLocation;
    private String systemDescription;
    private OS osVersion;
    private String osVersionString;
    private VendorProduct vendorProduct;
    private IpSlaCommandType ipSlaType;
    private boolean nbarCapable;
    private boolean netflowCollectorCapable;
    private boolean mediatraceCapable;
    private boolean extendedTraceRouteCapable;
    private boolean nbar2Capable;
    private boolean flexibleNetflowCapable;
    private boolean perfmonCapable;
    private boolean avcCapable;
    private boolean unifiedPerfmonCapable;
    private FnfConfigType fnfConfigType;
    private boolean hqfSupportDetected;

    /**
     * The no-argument constructor leaves every reference field null and every flag false until
     * setters fill them in.
     */
    public DeviceInfoJsonWrapper() {
    }

    /**
     * deviceInfo must be non-null. Four text fields are copied through their setters and the rest
     * by direct assignment; since those setters only assign, the result is the same.
     */
    public DeviceInfoJsonWrapper(DeviceInfo deviceInfo) {
        serial = deviceInfo.getSerial();
        address = deviceInfo.getAddress();
        clientIp = deviceInfo.getClientIp();
        setSystemName(deviceInfo.getSystemName());
        setHostName(deviceInfo.getHostName());
        setSystemLocation(deviceInfo.getSystemLocation());
        setSystemDescription(deviceInfo.getSystemDescription());
        osVersion = deviceInfo.getIosVersion();
        // The string is taken from the OS value once, at copy time. A null OS from deviceInfo
        // throws a NullPointerException here, so this constructor needs a non-null OS version.
        osVersionString = deviceInfo.getIosVersion().toString();
        vendorProduct = deviceInfo.getVendorProduct();
        ipSlaType = deviceInfo.getIpSlaType();
        nbarCapable = deviceInfo.isNbarCapable();
        nbar2Capable = deviceInfo.isNbar2Capable();
        netflowCollectorCapable = deviceInfo.isNetflowCollectorCapable();
        mediatraceCapable = deviceInfo.isMediatraceCapable();
        extendedTraceRouteCapable = deviceInfo.isExtendedTraceRouteCapable();
        flexibleNetflowCapable = deviceInfo.isFlexibleNetflowCapable();
        perfmonCapable = deviceInfo.isPerfmonCapable();
        avcCapable = deviceInfo.isAvcCapable();
        unifiedPerfmonCapable = deviceInfo.isUnifiedPerfmonCapable();
        fnfConfigType = deviceInfo.getFnfConfigType();
        hqfSupportDetected = deviceInfo.isHqfSupportDetected();
    }

    /**
     * A null serial gives null; otherwise the result is the DeviceSerial's getSerialString.
     */
    public String getSerial() {
        return serial != null ? serial.getSerialString() : null;
    }

    /**
     * A null address gives null; otherwise the result is Ipv4Address.format(), so the text
     * returned is the formatted form rather than the string originally given to setAddress.
     */
    public String getAddress() {
        return address != null ? address.format() : null;
    }

    public String getClientIp() {
        return clientIp != null ? clientIp.format() : null;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSystemLocation() {
        return systemLocation;
    }

    public String getSystemDescription() {
        return systemDescription;
    }

    public OS getOsVersion() {
        return osVersion;
    }

    public VendorProduct getVendorProduct() {
        return vendorProduct;
    }

    public IpSlaCommandType getIpSlaType() {
        return ipSlaType;
    }

    public boolean isNbarCapable() {
        return nbarCapable;
    }

    public boolean isNetflowCollectorCapable() {
        return netflowCollectorCapable;
    }

    public boolean isMediatraceCapable() {
        return mediatraceCapable;
    }

    public boolean isExtendedTraceRouteCapable() {
        return extendedTraceRouteCapable;
    }

    public boolean isNbar2Capable() {
        return nbar2Capable;
    }

    public boolean isFlexibleNetflowCapable() {
        return flexibleNetflowCapable;
    }

    /**
     * osVersionString is independent of osVersion. Setting one does not update the other, so a
     * caller changing the OS should set both to keep them in step.
     */
    public String getOsVersionString() {
        return osVersionString;
    }

    public void setOsVersionString(String osVersionString) {
        this.osVersionString = osVersionString;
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

    /**
     * setSerial always builds a new DeviceSerial from the given text. Unlike setAddress and
     * setClientIp, it has no null branch.
     */
    public void setSerial(String serial) {
        this.serial = new DeviceSerial(serial);
    }

    /**
     * Null maps to a null address; any other string is parsed by the Ipv4Address constructor, and
     * getAddress later returns its formatted form.
     */
    public void setAddress(String address) {
        this.address = address != null ? new Ipv4Address(address) : null;
    }

    /**
     * Same rule as setAddress: null stays null, and anything else is parsed into an Ipv4Address.
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp != null ? new Ipv4Address(clientIp) : null;
    }

    /**
     * Only the OS value changes here; osVersionString keeps its earlier text.
     */
    public void setOsVersion(OS os) {
        osVersion = os;
    }

    public void setIpSlaType(IpSlaCommandType ipSlaType) {
        this.ipSlaType = ipSlaType;
    }

    public void setNbarCapable(boolean nbarCapable) {
        this.nbarCapable = nbarCapable;
    }

    public void setNetflowCollectorCapable(boolean netflowCollectorCapable) {
        this.netflowCollectorCapable = netflowCollectorCapable;
    }

    public void setMediatraceCapable(boolean mediatraceCapable) {
        this.mediatraceCapable = mediatraceCapable;
    }

    public void setExtendedTraceRouteCapable(boolean extendedTraceRouteCapable) {
        this.extendedTraceRouteCapable = extendedTraceRouteCapable;
    }

    public void setNbar2Capable(boolean nbar2Capable) {
        this.nbar2Capable = nbar2Capable;
    }

    public void setFlexibleNetflowCapable(boolean flexibleNetflowCapable) {
        this.flexibleNetflowCapable = flexibleNetflowCapable;
    }

    public void setPerfmonCapable(boolean perfmonCapable) {
        this.perfmonCapable = perfmonCapable;
    }

    public void setAvcCapable(boolean avcCapable) {
        this.avcCapable = avcCapable;
    }

    public void setUnifiedPerfmonCapable(boolean unifiedPerfmonCapable) {
        this.unifiedPerfmonCapable = unifiedPerfmonCapable;
    }

    public void setFnfConfigType(FnfConfigType fnfConfigType) {
        this.fnfConfigType = fnfConfigType;
    }

    public void setHqfSupportDetected(boolean hqfSupportDetected) {
        this.hqfSupportDetected = hqfSupportDetected;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setSystemLocation(String systemLocation) {
        this.systemLocation = systemLocation;
    }

    public void setSystemDescription(String systemDescription) {
        this.systemDescription = systemDescription;
    }
}
