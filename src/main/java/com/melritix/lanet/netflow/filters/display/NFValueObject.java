/*
 * Declares the attributes of one flow record that a display filter can read: device and exporter
 * identity, protocol and ports, IPv4 and IPv6 addresses with their countries, byte and packet
 * counters, switching times, ASNs, MAC and VLAN values, and media-quality figures such as jitter,
 * loss and round-trip time. Only getters are declared, and getFlexDataRecord gives back the
 * FlexDataRecord behind the view.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.io.Serializable;

/**
 * Generic value object attributes required by a filter. This value object is generic because the attributes are coming from a FlexDataRecord
 * that should be filtered.
 */
public interface NFValueObject extends Serializable {
    FlexDataRecord getFlexDataRecord();

    DeviceSerial getDeviceSerial();

    ExporterId getExporterId();

    Integer getProtocolIndex();

    Integer getSourcePort();

    Integer getDestinationPort();

    Integer getDscpValue();

    Integer getInputIfIndex();

    Integer getOutputIfIndex();

    Integer getDirection();

    /**
     * Source, destination and next-hop addresses each have separate IPv4 and IPv6 getters.
     */
    Ipv4Address getSrcIpv4Address();

    Ipv6Address getSrcIpv6Address();

    LiveActionCountry getSourceCountry();

    Ipv4Address getDstIpv4Address();

    Ipv6Address getDstIpv6Address();

    LiveActionCountry getDestinationCountry();

    Long getByteCount();

    Long getRate();

    Long getPacketCount();

    Long getFirstSwitchedTime();

    Long getLastSwitchedTime();

    Long getSwitchedTimeDuration();

    Short getTcpFlags();

    Long getSourceAsn();

    Long getDestinationAsn();

    Ipv4Address getNextHopIpv4Address();

    Ipv6Address getNextHopIpv6Address();

    Short getSourceMaskBits();

    Short getDestinationMaskBits();

    Integer getNbarAppId();

    Integer getIpv6FlowLabel();

    Integer getIcmpType();

    /**
     * MAC addresses are returned as Long values rather than as address objects.
     */
    Long getSourceMac();

    Long getDestinationMac();

    Short getSourceVlan();

    Short getDestinationVlan();

    /**
     * getTime is the only getter with a primitive return type, so unlike every other getter here
     * it cannot return null.
     */
    long getTime();

    Byte getDataDirection();

    Long getRtpSsrcValue();

    Long getPacketLossCount();

    Long getLossEventCount();

    Long getJitterMean();

    Long getJitterMax();

    Long getJitterMin();

    Long getRoundTripTime();

    Long getMediaMeanBitRate();

}
