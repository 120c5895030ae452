/*
 * Adapts SystemFlow objects to the color-mapping match interface. Addresses, ports, protocol,
 * DSCP, byte count and bit rate are read from any flow, while quality metrics come only from
 * specific flow classes. Each getter rejects a null flow through ValidationUtils.checkNull before
 * reading. Packet loss and jitter come only from MedianetSystemFlow and delay only from
 * AvcSystemFlow, matched on exact class; other flows report zero.
 */
package com.melritix.lanet.client.core.netflow.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.netflow.data.NFColorMappingMatchValuesMapper;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

public class NFSystemFlowColorMappingValuesMapper implements NFColorMappingMatchValuesMapper<SystemFlow> {

    @Override
    public IpAddress getSourceIp(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getSourceIpAddressBean().getIpAddress();
    }

    @Override
    public IpAddress getDestinationIp(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getDestinationIpAddressBean().getIpAddress();
    }

    @Override
    public IpProtocol getIpProtocol(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        // The flow's numeric protocol index is converted through IpProtocol.valueOf.
        return IpProtocol.valueOf(valueObject.getProtocolIndex());
    }

    @Override
    public int getSourcePort(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getSrcPort();
    }

    @Override
    public int getDestinationPort(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getDestPort();
    }

    @Override
    public Dscp getDscp(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        int dscpValue= valueObject.getDscpValue();
        // An invalid DSCP value yields null instead of an exception. A valid value is used
        // directly as an index into Dscp.values().
        boolean valid = Dscp.getValueValidator().validate(dscpValue);

        if (valid) {
            return Dscp.values().get(dscpValue);
        } else {
            return null;
        }
    }

    @Override
    public long getBytes(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getTotalByteCount();
    }

    @Override
    public float getBitRate(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        return valueObject.getTotalBitRate();
    }

    @Override
    public long getPktLoss(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        // Exact class comparison: an instance of a MedianetSystemFlow subclass falls through to 0.
        if (valueObject.getClass().equals(MedianetSystemFlow.class)) {
            Long packetLossCount = ((MedianetSystemFlow) valueObject).getPacketLossCount();
            // A null loss count is reported as 0, so callers cannot tell an absent count from a
            // zero count.
            return packetLossCount == null ? 0L : packetLossCount.longValue();
        }

        return 0L;
    }

    @Override
    public double getJitter(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        if (valueObject.getClass().equals(MedianetSystemFlow.class)) {
            Double jitter = ((MedianetSystemFlow) valueObject).getInterarrivalJitterMax();
            // A missing maximum interarrival jitter likewise becomes 0.
            return jitter == null ? 0D : jitter.doubleValue();
        }

        return 0D;
    }

    @Override
    public long getDelay(SystemFlow valueObject) {
        ValidationUtils.checkNull(valueObject);

        // Only an exact AvcSystemFlow supplies average network delay; every other flow, including
        // Medianet flows, reports 0.
        if (valueObject.getClass().equals(AvcSystemFlow.class)) {
            return ((AvcSystemFlow) valueObject).getNetworkDelayAvg();
        }

        return 0;
    }
}
