/*
 * Immutable value for one received flow packet: a Sample keyed by a BandPath whose band is the
 * ExporterId, holding a time in milliseconds and a FlowMessage. The FlowMessage carries the source
 * port, destination port and packet bytes. The constructors funnel into building one Sample, and
 * every getter reads from it. The set methods do not mutate: each builds a new packet with one
 * part replaced, and equality and hashing rest entirely on the Sample.
 */
package com.melritix.lanet.server.core.tech.flow.store;

import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.Path;
import com.melritix.epic.Sample;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import net.jcip.annotations.Immutable;

@Immutable
public final class RawFlowPacket {
    private final Sample<String, ExporterId, FlowMessage> sample;

    public RawFlowPacket(BandPath<String, ExporterId> bandPath,
                         int sourcePort,
                         int destPort,
                         long timeMillis,
                         byte[] packetData) {
        // The byte array is turned into an ImmutableByteBuffer by ByteBufferUtils before taking
        // the shared constructor path.
        this(bandPath,
             sourcePort,
             destPort,
             timeMillis,
             ByteBufferUtils.toImmutableByteBuffer(packetData));
    }

    public RawFlowPacket(BandPath<String, ExporterId> bandPath,
                         int sourcePort,
                         int destPort,
                         long timeMillis,
                         ImmutableByteBuffer packetData) {
        // Ports and data are packed into a FlowMessage here. The null checks on bandPath and the
        // message happen in the next constructor.
        this(bandPath, timeMillis, new FlowMessage(sourcePort, destPort, packetData));
    }

    public RawFlowPacket(BandPath<String, ExporterId> bandPath, long timeMillis, FlowMessage flowMessage) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }
        if (flowMessage == null) {
            throw new IllegalArgumentException("flowMessage is null");
        }

        this.sample = new Sample<>(bandPath, timeMillis, flowMessage);
    }

    /**
     * Wraps an existing Sample as it is, without checking its parts.
     */
    public RawFlowPacket(Sample<String, ExporterId, FlowMessage> sample) {
        if (sample == null) {
            throw new IllegalArgumentException("sample is null");
        }
        this.sample = sample;
    }

    public Sample<String, ExporterId, FlowMessage> getSample() {
        return sample;
    }

    public BandPath<String, ExporterId> getBandPath() {
        return sample.getBandPath();
    }

    public Path<String> getNodePath() {
        return sample.getNodePath();
    }

    public ExporterId getExporterId() {
        return sample.getBand();
    }

    public RawFlowPacket setBandPath(BandPath<String, ExporterId> bandPath) {
        // Keeps the time and the same FlowMessage instance; only the path changes.
        return new RawFlowPacket(bandPath, getTimeMillis(), getFlowMessage());
    }

    public long getTimeMillis() {
        return sample.getTime();
    }

    public FlowMessage getFlowMessage() {
        return sample.getValue();
    }

    public int getSourcePort() {
        return sample.getValue().getSourcePort();
    }

    public int getDestPort() {
        return sample.getValue().getDestPort();
    }

    public ImmutableByteBuffer getPacketData() {
        return sample.getValue().getPacketData();
    }

    public RawFlowPacket setPacketData(ImmutableByteBuffer data) {
        // Builds a fresh FlowMessage from the current ports and the new data, keeping the path and
        // the time.
        return new RawFlowPacket(getBandPath(), getSourcePort(), getDestPort(), getTimeMillis(), data);
    }

    public RawFlowPacket setTimeMillis(long timeMillis) {
        // Reuses the same FlowMessage with only the time changed. This is how
        // InsertTimestampingFlowStore restamps packets.
        return new RawFlowPacket(sample.getBandPath(), timeMillis, sample.getValue());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RawFlowPacket)) {
            return false;
        }
        RawFlowPacket rfp = (RawFlowPacket) o;
        // Two packets are equal exactly when their samples are equal, so path, time and message
        // are all compared by Sample.equals.
        return sample.equals(rfp.sample);
    }

    @Override
    public int hashCode() {
        return sample.hashCode();
    }

    @Override
    public String toString() {
        return "RawFlowPacket[sample=" + sample + "]";
    }
}
