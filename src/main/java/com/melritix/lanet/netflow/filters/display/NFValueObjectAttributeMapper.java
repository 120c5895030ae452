/*
 * Reads flow attributes out of a value object of type V, one method per attribute, with the object
 * passed in on each call instead of held by the mapper. The methods match the NFValueObject
 * getters one for one, in the same order and with the same return types, except that there is no
 * counterpart to getFlexDataRecord. A wrapper holding a V and a mapper can therefore answer each
 * of those getters by delegating to the mapper with its wrapped object.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.io.Serializable;

public interface NFValueObjectAttributeMapper<V> extends Serializable {

    /**
     * Every method takes the value object as its only argument, so one mapper instance can be used
     * for any number of value objects.
     */
    DeviceSerial getDeviceSerial(V valueObject);

    ExporterId getExporterId(V valueObject);

    Integer getProtocolIndex(V valueObject);

    Integer getSourcePort(V valueObject);

    Integer getDestinationPort(V valueObject);

    Integer getDscpValue(V valueObject);

    Integer getInputIfIndex(V valueObject);

    Integer getOutputIfIndex(V valueObject);

    Integer getDirection(V valueObject);

    Ipv4Address getSrcIpv4Address(V valueObject);

    Ipv6Address getSrcIpv6Address(V valueObject);

    LiveActionCountry getSourceCountry(V valueObject);

    Ipv4Address getDstIpv4Address(V valueObject);

    Ipv6Address getDstIpv6Address(V valueObject);

    LiveActionCountry getDestinationCountry(V valueObject);

    Long getByteCount(V valueObject);

    Long getRate(V valueObject);

    Long getPacketCount(V valueObject);

    Long getFirstSwitchedTime(V valueObject);

    Long getLastSwitchedTime(V valueObject);

    Long getSwitchedTimeDuration(V valueObject);

    Short getTcpFlags(V valueObject);

    Long getSourceAsn(V valueObject);

    Long getDestinationAsn(V valueObject);

    Ipv4Address getNextHopIpv4Address(V valueObject);

    Ipv6Address getNextHopIpv6Address(V valueObject);

    Short getSourceMaskBits(V valueObject);

    Short getDestinationMaskBits(V valueObject);

    Integer getNbarAppId(V valueObject);

    Integer getIpv6FlowLabel(V valueObject);

    Integer getIcmpType(V valueObject);

    Long getSourceMac(V valueObject);

    Long getDestinationMac(V valueObject);

    Short getSourceVlan(V valueObject);

    Short getDestinationVlan(V valueObject);

    /**
     * Returns a primitive long, the only method here that cannot yield null, matching
     * NFValueObject.getTime.
     */
    long getTime(V valueObject);

    /**
     * getDataDirection returns a Byte, while getDirection returns an Integer.
     */
    Byte getDataDirection(V valueObject);

    Long getRtpSsrcValue(V valueObject);

    Long getPacketLossCount(V valueObject);

    Long getLossEventCount(V valueObject);

    Long getJitterMean(V valueObject);

    Long getJitterMax(V valueObject);

    Long getJitterMin(V valueObject);

    Long getRoundTripTime(V valueObject);

    Long getMediaMeanBitRate(V valueObject);
}
