/*
 * Gives color-mapping rules the fields of a NetFlowEntry that they match on. Each method calls
 * ValidationUtils.checkNull on the entry and then reads the field through NFEntryUtil. Packet
 * loss, jitter and delay may come back as null boxed values; these three turn null into zero so
 * that callers always get a primitive.
 */
package com.melritix.lanet.common.core.netflow.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.data.NFColorMappingMatchValuesMapper;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class NFEntryColorMappingValuesMapper implements NFColorMappingMatchValuesMapper<NetFlowEntry> {

    @Override
    public IpAddress getSourceIp(NetFlowEntry valueObject) {
        // Every method starts with this same null check on the entry before it reads anything.
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getSourceIp(valueObject);
    }

    @Override
    public IpAddress getDestinationIp(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getDestinationIp(valueObject);
    }

    @Override
    public IpProtocol getIpProtocol(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        // The protocol is read as a numeric index and turned into an IpProtocol with valueOf.
        int protocolIndex = NFEntryUtil.getProtocolIndex(valueObject);
        return IpProtocol.valueOf(protocolIndex);
    }

    @Override
    public int getSourcePort(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getSourcePort(valueObject);
    }

    @Override
    public int getDestinationPort(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getDestinationPort(valueObject);
    }

    @Override
    public Dscp getDscp(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getDscp(valueObject);
    }

    @Override
    public long getBytes(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getBytes(valueObject);
    }

    @Override
    public float getBitRate(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        return NFEntryUtil.getBitRate(valueObject);
    }

    @Override
    public long getPktLoss(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        Long value = NFEntryUtil.getPacketLossCount(valueObject);
        // Unboxing a null Long would throw, so a missing loss count reads as 0 and looks the same
        // as a real zero loss.
        return value == null ? 0 : value;
    }

    @Override
    public double getJitter(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        // Uses the maximum jitter value; a null value becomes 0.0.
        Double value = NFEntryUtil.getJitterMax(valueObject);
        return value == null ? 0 : value;
    }

    @Override
    public long getDelay(NetFlowEntry valueObject) {
        ValidationUtils.checkNull(valueObject);
        // A missing network delay becomes 0, in the same way as packet loss.
        Long value = NFEntryUtil.getNetworkDelay(valueObject);
        return value == null ? 0 : value;
    }
}
