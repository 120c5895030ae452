/*
 * Mutable holder for the fields read from one sFlow sample, filled through setters and read back
 * through getters. Most getters return the stored value, which may be null. getDstInt defaults to
 * zero, getDirection derives a 0 or 1 flag by matching interface fields, and getOutBytes derives a
 * byte count from the length fields.
 */
package com.melritix.lanet.server.core.tech.flow.data.sflow;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.lan.MacAddress;

/**
 * Stores data about a sFlow sample
 */
class SFlowRecord {

    private UnsignedByte srcMask;
    private UnsignedByte dstMask;
    private IpAddress srcAddr;
    private IpAddress dstAddr;
    private IpAddress nextHop;
    private UnsignedByte tcpFlags;
    private UnsignedInteger srcInt;
    private UnsignedInteger dstInt;
    private UnsignedInteger dataSourceInt; // the exporter's input int
    private UnsignedShort srcPort;
    private UnsignedShort dstPort;
    private MacAddress srcMac;
    private MacAddress dstMac;
    private UnsignedShort srcVlan;
    private UnsignedShort dstVlan;
    private UnsignedByte protocol;
    private UnsignedByte tos;
    private UnsignedByte ttl;
    /**
     * Primitive with a default of false, unlike most fields, which stay null until set.
     */
    private boolean dropped = false;
    private UnsignedInteger meanSkipCount;

    /**
     * Boxed, so an unset value is null; getOutBytes uses it only when it is non-null and positive.
     */
    private Integer udpLength;
    private Long sampledPacketSize;
    /**
     * Primitive starting at 0, so getOutBytes subtracts nothing when it was never set.
     */
    private long strippedCount = 0;
    /**
     * Together with sampledPacketSize, this is the fallback source for getOutBytes, and both must
     * be non-null for that fallback to apply.
     */
    private Long offsetToIp;

    /**
     * Takes the first available source. A positive udpLength is returned as is; otherwise the
     * result is the sampled packet size minus strippedCount and offsetToIp; otherwise it is null.
     * Example: udpLength 0, sampledPacketSize 1518, strippedCount 4 and offsetToIp 14 give 1518 -
     * 4 - 14 = 1500.
     */
    public UnsignedLong getOutBytes() {
        if (udpLength != null && udpLength > 0) {
            return new UnsignedLong(udpLength);
        } else if (sampledPacketSize != null && offsetToIp != null) {
            // Computed in long arithmetic before being wrapped.
            return new UnsignedLong(sampledPacketSize - strippedCount - offsetToIp);
        } else {
            return null;
        }
    }

    public void setSrcMask(UnsignedByte srcMask) {
        this.srcMask = srcMask;
    }

    public UnsignedByte getSrcMask() {
        return srcMask;
    }

    public void setDstMask(UnsignedByte dstMask) {
        this.dstMask = dstMask;
    }

    public UnsignedByte getDstMask() {
        return dstMask;
    }

    public void setSrcAddr(IpAddress srcAddr) {
        this.srcAddr = srcAddr;
    }

    public IpAddress getSrcAddr() {
        return srcAddr;
    }

    public void setDstAddr(IpAddress dstAddr) {
        this.dstAddr = dstAddr;
    }

    public IpAddress getDstAddr() {
        return dstAddr;
    }

    public void setNextHop(IpAddress nextHop) {
        this.nextHop = nextHop;
    }

    public IpAddress getNextHop() {
        return nextHop;
    }

    public void setTcpFlags(UnsignedByte tcpFlags) {
        this.tcpFlags = tcpFlags;
    }

    public UnsignedByte getTcpFlags() {
        return tcpFlags;
    }

    public void setSrcInt(UnsignedInteger srcInt) {
        this.srcInt = srcInt;
    }

    public UnsignedInteger getSrcInt() {
        return srcInt;
    }

    public void setDstInt(UnsignedInteger dstInt) {
        this.dstInt = dstInt;
    }

    /**
     * Unlike the other getters, this never returns null: an unset dstInt reads as 0. getDirection
     * still sees the raw null field.
     */
    public UnsignedInteger getDstInt() {
        if (dstInt == null) {
            return new UnsignedInteger(0); // defaults to 0 when not set
        } else {
            return dstInt;
        }
    }

    public void setDataSourceInt(UnsignedInteger dataSourceInt) {
        this.dataSourceInt = dataSourceInt;
    }

    public UnsignedInteger getDataSourceInt() {
        return dataSourceInt;
    }

    /**
     * Compares dataSourceInt with the stored interfaces: a match with srcInt gives 0, otherwise a
     * match with dstInt gives 1, otherwise the result is null. srcInt is checked first, so when
     * both match the result is 0. Example: dataSourceInt 3, srcInt 5 and dstInt 3 give 1. A null
     * dataSourceInt gives null, and an unset dstInt does not count as 0 here.
     */
    public UnsignedByte getDirection() {
        if (dataSourceInt != null) {
            if (dataSourceInt.equals(srcInt)) {
                return UnsignedByte.ZERO;
            } else if (dataSourceInt.equals(dstInt)) {
                return UnsignedByte.ONE;
            }
        }
        return null;
    }

    public void setSrcPort(UnsignedShort srcPort) {
        this.srcPort = srcPort;
    }

    public UnsignedShort getSrcPort() {
        return srcPort;
    }

    public void setDstPort(UnsignedShort dstPort) {
        this.dstPort = dstPort;
    }

    public UnsignedShort getDstPort() {
        return dstPort;
    }

    public void setSrcMac(MacAddress srcMac) {
        this.srcMac = srcMac;
    }

    public MacAddress getSrcMac() {
        return srcMac;
    }

    public void setDstMac(MacAddress dstMac) {
        this.dstMac = dstMac;
    }

    public MacAddress getDstMac() {
        return dstMac;
    }

    public void setSrcVlan(UnsignedShort srcVlan) {
        this.srcVlan = srcVlan;
    }

    public UnsignedShort getSrcVlan() {
        return srcVlan;
    }

    public void setDstVlan(UnsignedShort dstVlan) {
        this.dstVlan = dstVlan;
    }

    public UnsignedShort getDstVlan() {
        return dstVlan;
    }

    public void setProtocol(UnsignedByte protocol) {
        this.protocol = protocol;
    }

    public UnsignedByte getProtocol() {
        return protocol;
    }

    public void setTos(UnsignedByte tos) {
        this.tos = tos;
    }

    public UnsignedByte getTos() {
        return tos;
    }

    public void setTtl(UnsignedByte ttl) {
        this.ttl = ttl;
    }

    public UnsignedByte getTtl() {
        return ttl;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public boolean isDropped() {
        return dropped;
    }

    public void setMeanSkipCount(UnsignedInteger meanSkipCount) {
        this.meanSkipCount = meanSkipCount;
    }

    public UnsignedInteger getMeanSkipCount() {
        return meanSkipCount;
    }

    public void setUdpLength(Integer udpLength) {
        this.udpLength = udpLength;
    }

    public Integer getUdpLength() {
        return udpLength;
    }

    public void setSampledPacketSize(Long sampledPacketSize) {
        this.sampledPacketSize = sampledPacketSize;
    }

    public Long getSampledPacketSize() {
        return sampledPacketSize;
    }

    public void setStrippedCount(long strippedCount) {
        this.strippedCount = strippedCount;
    }

    public long getStrippedCount() {
        return strippedCount;
    }

    public void setOffsetToIp(Long offsetToIp) {
        this.offsetToIp = offsetToIp;
    }

    public Long getOffsetToIp() {
        return offsetToIp;
    }
}
