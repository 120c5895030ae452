/*
 * Stamps every packet of a batch with a single time from the shared TimeStampGenerator, so packets
 * handled together carry the same timestamp.
 */
package com.melritix.lanet.server.core.tech.flow.processor;

import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.time.TimeStampGenerator;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;

import java.util.List;
import java.util.function.Function;

/**
 * Apply TimeStamp to packet.
 */
public class TimeStampPacketProcessor implements Function<List<RawFlowPacket>, List<RawFlowPacket>> {

    private final TimeStampGenerator timeStamper;

    public TimeStampPacketProcessor(TimeStampGenerator timeStamper) {
        ValidationUtils.checkNull(timeStamper);
        this.timeStamper = timeStamper;
    }

    @Override
    public List<RawFlowPacket> apply(List<RawFlowPacket> packets) {
        // An empty batch is returned as the same list without reading the clock.
        if (packets.isEmpty()) {
            return packets;
        }

        // Read once per call rather than once per packet; for example, a 3-packet batch gets three
        // identical times.
        long timeMillis = timeStamper.getCurrentTime();
        return FunctionUtils.map(packets, packet -> packet.setTimeMillis(timeMillis));
    }
}
