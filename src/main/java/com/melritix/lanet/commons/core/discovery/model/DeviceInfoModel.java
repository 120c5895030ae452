/*
 * Wraps a DeviceInfo together with one extra flag, mlsNetflowCapable, which DeviceInfo does not
 * carry. Getters read straight through to the wrapped DeviceInfo. Each with... method calls the
 * matching DeviceInfo setter and hands whatever DeviceInfo that setter returns to withDeviceInfo,
 * which builds a new model that keeps the current flag. Callers such as DeviceModel replace their
 * reference with the returned model rather than expecting this instance to change. Equality and
 * hashing cover both the DeviceInfo and the flag.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceInfoModel implements Serializable {

  public static final String DEFAULT_SERIAL = "XXX-XXX-XXXX";

  /**
   * Holds every device attribute except mlsNetflowCapable; withDeviceInfo puts a new one into a
   * new model, and this class never reassigns the field.
   */
  private final DeviceInfo deviceInfo;
  /**
   * Lives here rather than in DeviceInfo, so withDeviceInfo carries it over unchanged; only
   * withMlsNetflowCapable or the three-argument constructor set it.
   */
  private final boolean mlsNetflowCapable;

  /**
   * Starts from an empty DeviceInfo with the flag false; DeviceModel then fills in the address
   * through withAddress.
   */
  public DeviceInfoModel() {
    deviceInfo = new DeviceInfo();
    mlsNetflowCapable = false;
  }

  /**
   * The flag defaults to false, and the given DeviceInfo is stored as-is with no null check, so a
   * null here surfaces as a NullPointerException in the first delegating getter.
   */
  public DeviceInfoModel(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
    mlsNetflowCapable = false;
  }

  public DeviceInfoModel(DeviceInfo deviceInfo, boolean mlsNetflowCapable) {
    this.deviceInfo = deviceInfo;
    this.mlsNetflowCapable = mlsNetflowCapable;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public Ipv4Address getAddress() {
    return deviceInfo.getAddress();
  }

  /**
   * Shared copy step for every with... method that touches DeviceInfo: the new model gets the
   * supplied DeviceInfo plus this model's flag, so a model whose flag is true still has it true
   * after withAddress.
   */
  public DeviceInfoModel withDeviceInfo(DeviceInfo deviceInfo) {
    return new DeviceInfoModel(deviceInfo, this.mlsNetflowCapable);
  }

  /**
   * Whether setAddress changes the current DeviceInfo or returns a different one is decided by
   * DeviceInfo; this method only passes that result on, and the same holds for the other with...
   * methods.
   */
  public DeviceInfoModel withAddress(Ipv4Address address) {
    return this.withDeviceInfo(this.deviceInfo.setAddress(address));
  }

  public Ipv4Address getClientIp() {
    return deviceInfo.getClientIp();
  }

  public DeviceInfoModel withClientIp(Ipv4Address clientIp) {
    return this.withDeviceInfo(this.deviceInfo.setClientIp(clientIp));
  }

  public DeviceInfoModel withExtendedTraceRouteCapable(boolean extendedTraceRouteCapable) {
    return this.withDeviceInfo(this.deviceInfo.setExtendedTraceRouteCapable(extendedTraceRouteCapable));
  }

  public String getHostName() {
    return deviceInfo.getHostName();
  }

  public IpSlaCommandType getIpSlaType() {
    return deviceInfo.getIpSlaType();
  }

  public DeviceInfoModel withIpSlaType(IpSlaCommandType ipSlaType) {
    return this.withDeviceInfo(this.deviceInfo.setIpslaType(ipSlaType));
  }

  public boolean isNbarCapable() {
    return deviceInfo.isNbarCapable();
  }

  public DeviceInfoModel withNbarCapable(boolean nbarCapable) {
    return this.withDeviceInfo(this.deviceInfo.setNBarCapable(nbarCapable));
  }

  public boolean isNetflowCollectorCapable() {
    return deviceInfo.isNetflowCollectorCapable();
  }

  public DeviceInfoModel withNetflowCollectorCapable(boolean netflowCollectorCapable) {
    return this.withDeviceInfo(this.deviceInfo.setNetflowCollectorCapable(netflowCollectorCapable));
  }

  public boolean isNetflowTopNCapable() {
    return deviceInfo.isNetflowTopNCapable();
  }

  public boolean isFlexibleNetflowCapable() {
    return deviceInfo.isFlexibleNetflowCapable();
  }

  public boolean isMediatraceCapable() {
    return deviceInfo.isMediatraceCapable();
  }

  public DeviceInfoModel withMediatraceCapable(boolean mediatraceCapable) {
    return this.withDeviceInfo(this.deviceInfo.setMediatraceCapable(mediatraceCapable));
  }

  public boolean isPerfmonCapable() {
    return deviceInfo.isPerfmonCapable();
  }

  public DeviceInfoModel withPerfmonCapable(boolean perfmonCapable) {
    return this.withDeviceInfo(this.deviceInfo.setPerfmonCapable(perfmonCapable));
  }

  public boolean isAvcCapable() {
    return deviceInfo.isAvcCapable();
  }

  public DeviceInfoModel withAvcCapable(boolean avcCapable) {
    return this.withDeviceInfo(this.deviceInfo.setAvcCapable(avcCapable));
  }

  /**
   * Reads through getIosVersion, while withOsVersion writes through setOsVersion, so the two
   * DeviceInfo accessors behind this pair have different names.
   */
  public OS getOsVersion() {
    return deviceInfo.getIosVersion();
  }

  public DeviceInfoModel withOsVersion(OS osVersion) {
    return this.withDeviceInfo(this.deviceInfo.setOsVersion(osVersion));
  }

  public DeviceSerial getSerial() {
    return deviceInfo.getSerial();
  }

  public DeviceInfoModel withSerial(DeviceSerial serial) {
    return this.withDeviceInfo(this.deviceInfo.setSerial(serial));
  }

  public String getSystemDescription() {
    return deviceInfo.getSystemDescription();
  }

  public DeviceInfoModel withSystemDescription(String systemDescription) {
    return this.withDeviceInfo(this.deviceInfo.setSystemDescription(systemDescription));
  }

  public String getSystemLocation() {
    return deviceInfo.getSystemLocation();
  }

  public DeviceInfoModel withSystemLocation(String systemLocation) {
    return this.withDeviceInfo(this.deviceInfo.setSystemLocation(systemLocation));
  }

  public String getSystemName() {
    return deviceInfo.getSystemName();
  }

  public DeviceInfoModel withSystemName(String systemName) {
    return this.withDeviceInfo(this.deviceInfo.setSystemName(systemName));
  }

  public VendorProduct getVendorProduct() {
    return deviceInfo.getVendorProduct();
  }

  public DeviceInfoModel withVendorProduct(VendorProduct vendorProduct) {
    return this.withDeviceInfo(this.deviceInfo.setVendorProduct(vendorProduct));
  }

  public boolean isHqfSupportDetected() {
    return deviceInfo.isHqfSupportDetected();
  }

  public DeviceInfoModel withHqfSupportDetected(boolean hqfSupportDetected) {
    return this.withDeviceInfo(this.deviceInfo.setHqfSupportDetected(hqfSupportDetected));
  }

  public boolean isMlsNetflowCapable() {
    return mlsNetflowCapable;
  }

  /**
   * Reuses the same DeviceInfo reference and replaces only the flag, so no DeviceInfo setter is
   * called.
   */
  public DeviceInfoModel withMlsNetflowCapable(boolean mlsNetflowCapable) {
    return new DeviceInfoModel(this.deviceInfo, mlsNetflowCapable);
  }

  public DeviceInfoModel withIsNbar2Capable(boolean isNbar2Capable) {
    return this.withDeviceInfo(this.deviceInfo.setNbar2Capable(isNbar2Capable));
  }

  public DeviceInfoModel withIsFlexibleNetflowCapable(boolean isFlexibleNetflowCapable) {
    return this.withDeviceInfo(this.deviceInfo.setFlexibleNetflowCapable(isFlexibleNetflowCapable));
  }

  public boolean isUnifiedPerfmonCapable() {
    return deviceInfo.isUnifiedPerfmonCapable();
  }

  public DeviceInfoModel withIsUnifiedPerfmonCapable(boolean isUnifiedPerfmonCapable) {
    return this.withDeviceInfo(this.deviceInfo.setUnifiedPerfmonCapable(isUnifiedPerfmonCapable));
  }

  public FnfConfigType getFnfConfigType() {
    return deviceInfo.getFnfConfigType();
  }

  public DeviceInfoModel withFnfConfigType(FnfConfigType fnfConfigType) {
    return this.withDeviceInfo(this.deviceInfo.setFnfConfigType(fnfConfigType));
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "[deviceInfo=" + deviceInfo + ", mlsNetflowCapable=" + mlsNetflowCapable + "]";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof is false for null, so no separate null check is needed; because the class is
    // final, no subclass can make this comparison asymmetric.
    if ((o instanceof DeviceInfoModel) == false) {
      return false;
    }
    final DeviceInfoModel that = (DeviceInfoModel) o;
    // Both values must match: two models with equal DeviceInfo but different flags are unequal.
    return Objects.equals(this.mlsNetflowCapable, that.mlsNetflowCapable) && Objects.equals(this.deviceInfo, that.deviceInfo);
  }

  @Override
  public int hashCode() {
    // Hashes the same two values that equals compares, so equal models get equal hash codes.
    return Objects.hash(deviceInfo, mlsNetflowCapable);
  }
}
