/*
 * Adapts any flow value object V to the NFValueObject view by storing it with an
 * NFValueObjectAttributeMapper<V> and having each attribute getter pass the stored object to the
 * mapper's matching method. The wrapper keeps no attribute values of its own, so each call
 * reflects whatever the mapper returns at that moment. Both collaborators are fixed at
 * construction. Most getters are final, so subclasses cannot change how those attributes are read.
 * The country, time, data-direction and RTP/jitter getters stay overridable. getFlexDataRecord has
 * no mapper counterpart and throws unless a subclass overrides it.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public abstract class AbstractFlowValueObjectWrapper<V> implements NFValueObject {

    /**
     * Holds all the extraction logic for V; one mapper can serve many wrappers because each call
     * receives the value object explicitly.
     */
    private final NFValueObjectAttributeMapper<V> mapper;
    /**
     * The single flow record this wrapper exposes; it is handed to the mapper on every getter call
     * and never replaced.
     */
    private final V valueObject;

    /**
     * Both arguments go through ValidationUtils.checkNull before either field is assigned, so the
     * getters below do no null checks of their own.
     */
    public AbstractFlowValueObjectWrapper(NFValueObjectAttributeMapper<V> mapper, V valueObject) {
        ValidationUtils.checkNull(mapper);
        ValidationUtils.checkNull(valueObject);
        this.mapper = mapper;
        this.valueObject = valueObject;
    }

    /**
     * The final getters pin the mapping for these identity, address, counter and timing fields to
     * the mapper, so a subclass cannot return a value that disagrees with it.
     */
    @Override
    public final DeviceSerial getDeviceSerial() {
        return mapper.getDeviceSerial(valueObject);
    }

    @Override
    public final ExporterId getExporterId() {
        return mapper.getExporterId(valueObject);
    }

    @Override
    public final Integer getProtocolIndex() {
        return mapper.getProtocolIndex(valueObject);
    }

    @Override
    public final Integer getSourcePort() {
        return mapper.getSourcePort(valueObject);
    }

    @Override
    public final Integer getDestinationPort() {
        return mapper.getDestinationPort(valueObject);
    }

    @Override
    public final Integer getDscpValue() {
        return mapper.getDscpValue(valueObject);
    }

    @Override
    public final Integer getInputIfIndex() {
        return mapper.getInputIfIndex(valueObject);
    }

    @Override
    public final Integer getDirection() {
        return mapper.getDirection(valueObject);
    }

    @Override
    public final Integer getOutputIfIndex() {
        return mapper.getOutputIfIndex(valueObject);
    }

    @Override
    public final Ipv4Address getSrcIpv4Address() {
        return mapper.getSrcIpv4Address(valueObject);
    }

    @Override
    public final Ipv6Address getSrcIpv6Address() {
        return mapper.getSrcIpv6Address(valueObject);
    }

    /**
     * Not final, so a subclass may supply the country some other way than through the mapper.
     */
    @Override
    public LiveActionCountry getSourceCountry(){
        return mapper.getSourceCountry(valueObject);
    }

    @Override
    public final Ipv4Address getDstIpv4Address() {
        return mapper.getDstIpv4Address(valueObject);
    }

    @Override
    public final Ipv6Address getDstIpv6Address() {
        return mapper.getDstIpv6Address(valueObject);
    }

    @Override
    public LiveActionCountry getDestinationCountry(){
        return mapper.getDestinationCountry(valueObject);
    }

    /**
     * Counters and times come back boxed, so the mapper can report a field the record lacks as
     * null rather than as zero.
     */
    @Override
    public final Long getByteCount() {
        return mapper.getByteCount(valueObject);
    }

    @Override
    public final Long getRate() {
        return mapper.getRate(valueObject);
    }

    @Override
    public final Long getPacketCount() {
        return mapper.getPacketCount(valueObject);
    }

    @Override
    public final Long getFirstSwitchedTime() {
        return mapper.getFirstSwitchedTime(valueObject);
    }

    @Override
    public final Long getLastSwitchedTime() {
        return mapper.getLastSwitchedTime(valueObject);
    }

    @Override
    public final Long getSwitchedTimeDuration() {
        return mapper.getSwitchedTimeDuration(valueObject);
    }

    @Override
    public final Short getTcpFlags() {
        return mapper.getTcpFlags(valueObject);
    }

    @Override
    public final Long getSourceAsn() {
        return mapper.getSourceAsn(valueObject);
    }

    @Override
    public final Long getDestinationAsn() {
        return mapper.getDestinationAsn(valueObject);
    }

    @Override
    public final Ipv4Address getNextHopIpv4Address() {
        return mapper.getNextHopIpv4Address(valueObject);
    }

    @Override
    public final Ipv6Address getNextHopIpv6Address() {
        return mapper.getNextHopIpv6Address(valueObject);
    }

    @Override
    public final Short getSourceMaskBits() {
        return mapper.getSourceMaskBits(valueObject);
    }

    @Override
    public final Short getDestinationMaskBits() {
        return mapper.getDestinationMaskBits(valueObject);
    }

    @Override
    public final Integer getNbarAppId() {
        return mapper.getNbarAppId(valueObject);
    }

    @Override
    public final Integer getIpv6FlowLabel() {
        return mapper.getIpv6FlowLabel(valueObject);
    }

    @Override
    public final Integer getIcmpType() {
        return mapper.getIcmpType(valueObject);
    }

    @Override
    public final Long getSourceMac() {
        return mapper.getSourceMac(valueObject);
    }

    @Override
    public final Long getDestinationMac() {
        return mapper.getDestinationMac(valueObject);
    }

    @Override
    public final Short getSourceVlan() {
        return mapper.getSourceVlan(valueObject);
    }

    @Override
    public final Short getDestinationVlan() {
        return mapper.getDestinationVlan(valueObject);
    }

    /**
     * Unlike most getters this returns a primitive long, so it cannot signal an absent value and
     * always yields a number to the caller.
     */
    @Override
    public long getTime() {
        return mapper.getTime(valueObject);
    }

    /**
     * This getter and the RTP loss, jitter, round-trip and bit-rate getters after it are
     * overridable, so a subclass can take these quality metrics from another source.
     */
    @Override
    public Byte getDataDirection() {
        return mapper.getDataDirection(valueObject);
    }

    @Override
    public Long getRtpSsrcValue() {
        return mapper.getRtpSsrcValue(valueObject);
    }

    @Override
    public Long getPacketLossCount() {
        return mapper.getPacketLossCount(valueObject);
    }

    @Override
    public Long getLossEventCount() {
        return mapper.getLossEventCount(valueObject);
    }

    @Override
    public Long getJitterMean() {
        return mapper.getJitterMean(valueObject);
    }

    @Override
    public Long getJitterMax() {
        return mapper.getJitterMax(valueObject);
    }

    @Override
    public Long getJitterMin() {
        return mapper.getJitterMin(valueObject);
    }

    @Override
    public Long getRoundTripTime() {
        return mapper.getRoundTripTime(valueObject);
    }

    @Override
    public Long getMediaMeanBitRate() {
        return mapper.getMediaMeanBitRate(valueObject);
    }
    
    /**
     * The mapper offers no flex record, so any wrapper that does not override this method fails on
     * every call; callers needing the record must use a subclass that provides it.
     */
    @Override
    public FlexDataRecord getFlexDataRecord(){
        throw new UnsupportedOperationException("Operation not supported.");
    }
}
