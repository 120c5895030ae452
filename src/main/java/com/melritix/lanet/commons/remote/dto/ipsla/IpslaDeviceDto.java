/*
 * Serializable per-device collection of test results, with one list per test kind: seven kinds use
 * IpslaBasicTestDto, while the http, jitter, icmp jitter and video kinds have their own element
 * types. Only the serial is set by the constructor; the name and all eleven lists stay null until
 * their setters run. toString, equals and hashCode cover the serial, the name and every list in
 * the same order, so a new field has to be added to all three.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class IpslaDeviceDto implements Serializable {

    /**
     * Not final and not checked, so it may be null or replaced later; toString and equals both
     * handle a null serial.
     */
    private DeviceSerial deviceSerial;
    private String deviceName;
    /**
     * These lists have no initializer, unlike the lists in the chart DTOs, so a reader of a fresh
     * instance gets null rather than an empty list for any kind that was never set.
     */
    private List<IpslaBasicTestDto> dhcpTests;
    private List<IpslaBasicTestDto> dnsTests;
    private List<IpslaBasicTestDto> icmpEchoTests;
    private List<IpslaBasicTestDto> ftpTests;
    /**
     * The http, jitter, icmp jitter and video lists use their own element types; every other list
     * shares IpslaBasicTestDto.
     */
    private List<IpslaHttpTestDto> httpTests;
    private List<IpslaJitterTestDto> jitterTests;
    private List<IpslaIcmpJitterTestDto> icmpJitterTests;
    private List<IpslaVideoTestDto> videoTests;
    /**
     * These three kinds also use the basic element type.
     */
    private List<IpslaBasicTestDto> udpEchoTests;
    private List<IpslaBasicTestDto> pathJitterTests;
    private List<IpslaBasicTestDto> pathEchoTests;

    public IpslaDeviceDto(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public List<IpslaBasicTestDto> getDhcpTests() {
        return dhcpTests;
    }

    public void setDhcpTests(List<IpslaBasicTestDto> dhcpTests) {
        this.dhcpTests = dhcpTests;
    }

    public List<IpslaBasicTestDto> getDnsTests() {
        return dnsTests;
    }

    public void setDnsTests(List<IpslaBasicTestDto> dnsTests) {
        this.dnsTests = dnsTests;
    }

    public List<IpslaBasicTestDto> getIcmpEchoTests() {
        return icmpEchoTests;
    }

    public void setIcmpEchoTests(List<IpslaBasicTestDto> icmpEchoTests) {
        this.icmpEchoTests = icmpEchoTests;
    }

    public List<IpslaBasicTestDto> getFtpTests() {
        return ftpTests;
    }

    public void setFtpTests(List<IpslaBasicTestDto> ftpTests) {
        this.ftpTests = ftpTests;
    }

    public List<IpslaHttpTestDto> getHttpTests() {
        return httpTests;
    }

    public void setHttpTests(List<IpslaHttpTestDto> httpTests) {
        this.httpTests = httpTests;
    }

    public List<IpslaJitterTestDto> getJitterTests() {
        return jitterTests;
    }

    public void setJitterTests(List<IpslaJitterTestDto> jitterTests) {
        this.jitterTests = jitterTests;
    }

    public List<IpslaIcmpJitterTestDto> getIcmpJitterTests() {
        return icmpJitterTests;
    }

    public void setIcmpJitterTests(List<IpslaIcmpJitterTestDto> icmpJitterTests) {
        this.icmpJitterTests = icmpJitterTests;
    }

    public List<IpslaVideoTestDto> getVideoTests() {
        return videoTests;
    }

    public void setVideoTests(List<IpslaVideoTestDto> videoTests) {
        this.videoTests = videoTests;
    }

    public List<IpslaBasicTestDto> getUdpEchoTests() {
        return udpEchoTests;
    }

    public void setUdpEchoTests(List<IpslaBasicTestDto> udpEchoTests) {
        this.udpEchoTests = udpEchoTests;
    }

    public List<IpslaBasicTestDto> getPathJitterTests() {
        return pathJitterTests;
    }

    public void setPathJitterTests(List<IpslaBasicTestDto> pathJitterTests) {
        this.pathJitterTests = pathJitterTests;
    }

    public List<IpslaBasicTestDto> getPathEchoTests() {
        return pathEchoTests;
    }

    public void setPathEchoTests(List<IpslaBasicTestDto> pathEchoTests) {
        this.pathEchoTests = pathEchoTests;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[deviceSerial=" + (getDeviceSerial() == null ? null : getDeviceSerial().getSerialString())
                + ", deviceName=" + getDeviceName()
                + ", dhcpTests=" + getDhcpTests()
                + ", dnsTests=" + getDnsTests()
                + ", icmpEchoTests=" + getIcmpEchoTests()
                + ", ftpTests=" + getFtpTests()
                + ", httpTests=" + getHttpTests()
                + ", jitterTests=" + getJitterTests()
                + ", icmpJitterTests=" + getIcmpJitterTests()
                + ", videoTests=" + getVideoTests()
                + ", udpEchoTests=" + getUdpEchoTests()
                + ", pathJitterTests=" + getPathJitterTests()
                + ", pathEchoTests=" + getPathEchoTests()
                + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        IpslaDeviceDto other = (IpslaDeviceDto) obj;
        // Reads deviceSerial directly on this side but through the getter on the other; since the
        // getter only returns the field, both sides compare the same values. Lists compare in
        // element order, so the same tests in a different order make two devices unequal.
        return Objects.equals(deviceSerial, other.getDeviceSerial())
                && Objects.equals(getDeviceName(), other.getDeviceName())
                && Objects.equals(getDhcpTests(), other.getDhcpTests())
                && Objects.equals(getDnsTests(), other.getDnsTests())
                && Objects.equals(getIcmpEchoTests(), other.getIcmpEchoTests())
                && Objects.equals(getFtpTests(), other.getFtpTests())
                && Objects.equals(getHttpTests(), other.getHttpTests())
                && Objects.equals(getJitterTests(), other.getJitterTests())
                && Objects.equals(getIcmpJitterTests(), other.getIcmpJitterTests())
                && Objects.equals(getVideoTests(), other.getVideoTests())
                && Objects.equals(getUdpEchoTests(), other.getUdpEchoTests())
                && Objects.equals(getPathJitterTests(), other.getPathJitterTests())
                && Objects.equals(getPathEchoTests(), other.getPathEchoTests());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Each field is folded in as 31*hash plus its own hash, starting from 5; a null field
        // contributes 0, so with every field null each step only multiplies the running value by
        // 31, with ordinary int overflow.
        hash = 31 * hash + Objects.hashCode(this.deviceSerial);
        hash = 31 * hash + Objects.hashCode(this.deviceName);
        hash = 31 * hash + Objects.hashCode(this.dhcpTests);
        hash = 31 * hash + Objects.hashCode(this.dnsTests);
        hash = 31 * hash + Objects.hashCode(this.icmpEchoTests);
        hash = 31 * hash + Objects.hashCode(this.ftpTests);
        hash = 31 * hash + Objects.hashCode(this.httpTests);
        hash = 31 * hash + Objects.hashCode(this.jitterTests);
        hash = 31 * hash + Objects.hashCode(this.icmpJitterTests);
        hash = 31 * hash + Objects.hashCode(this.videoTests);
        hash = 31 * hash + Objects.hashCode(this.udpEchoTests);
        hash = 31 * hash + Objects.hashCode(this.pathJitterTests);
        hash = 31 * hash + Objects.hashCode(this.pathEchoTests);
        return hash;
    }
}
