/*
 * Packs Netflow 9 flow structures into byte packets capped at 0xffff bytes, along the same path as
 * the IPFIX builder. add validates the structure, addRecord checks the set id, ensureCapacity
 * starts or closes packets, ensureSet opens sets, and closeSet back-fills set lengths. Here the
 * packet header holds a record count instead of a byte length, so each packet carries a
 * StructureCount. addRecord and closeSet add to that count, and closePacket writes its total into
 * the header. getPackets closes the packet in progress before returning the list.
 */
package com.melritix.lanet.server.core.tech.flow.data.packetbuilder;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.SetType;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.StructureCount;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds NF9 packets from flow structures.
 */
@NotThreadSafe
public class NF9PacketBuilder implements PacketBuilder{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Offset of the length in a set header; closePacket reuses it for the header's record count,
     * which also sits at offset 2.
     */
    private static final int SET_LENGTH_POSITION = 2;
    private static final int SET_HEADER_SIZE = 4;

    /**
     * Packets are cut before their byte length would pass this 16-bit limit.
     */
    private static final int MAX_PACKET_LENGTH = 0xffff;

    private final int sourceId;
    private final List<ImmutableByteBuffer> packets = new ArrayList<>();
    private ImmutableByteBufferBuilder packetBuffer;
    /**
     * Per-packet tally of records by set type; it is created with each new packet header and
     * dropped in closePacket.
     */
    private StructureCount packetStructureCount;
    private SetType setType;
    private int setId;
    private int setBase;
    /**
     * Records counted for the open set; closeSet adds them into packetStructureCount and resets
     * this to 0, as clear also does.
     */
    private int setRecordCount;

    public NF9PacketBuilder(final int sourceId){
        this.sourceId = sourceId;
    }

    /**
     * Adds a structure to the queue.
     */
    @Override
    public void add(final FlowStruct struct) {
        if (struct == null) {
            throw new IllegalArgumentException("struct is null");
        }
        if (struct.getFlowVersion() != FlowVersion.NETFLOW_V9) {
            throw new IllegalArgumentException("structure is not netflow v9; was: " + struct.getFlowVersion());
        }
        addRecord(struct.getBuffer(), struct.getSetType(), struct.getSetId());
    }

    private void addRecord(final ByteBuffer recordBuffer, final SetType setType, final int setId) {
        if (recordBuffer == null) {
            throw new IllegalArgumentException("recordBuffer is null");
        }
        if (setType == null) {
            throw new IllegalArgumentException("setType is null");
        }
        checkSetId(setType, setId);
        // ensureCapacity may close the packet and with it the open set, so ensureSet must follow
        // it to put the set header in the new packet.
        ensureCapacity(SET_HEADER_SIZE + recordBuffer.length());
        ensureSet(setType, setId);
        packetBuffer.put(recordBuffer);
        // Each record adds one to the packet tally for its set type.
        packetStructureCount.addCount(setType, 1);
    }

    private static void checkSetId(final SetType setType, final int setId) {
        switch (setType){
        case FLOW_TEMPLATE:
            // Template sets use id 0, options template sets id 1, and data sets ids above 255;
            // NF9Sets.interpret dispatches on the same ranges and rejects ids 2 to 255.
            if (setId != 0){
                throw new IllegalArgumentException("Expected 0 for set ID for flow templates.");
            }
            break;
        case OPTIONS_TEMPLATE:
            if (setId != 1){
                throw new IllegalArgumentException("Expected 1 for set ID for options templates.");
            }
            break;
        default:
            if (setId <= 255){
                throw new IllegalArgumentException("Expected value greater than 255 for set ID for data records.");
            }
            break;
        }
    }

    private void ensureCapacity(final int capacity){
        if (packetBuffer != null && packetBuffer.length()+capacity > MAX_PACKET_LENGTH){
            closePacket();
        }
        if (packetBuffer == null){
            packetBuffer = new ImmutableByteBufferBuilder();
            // write packet header
            packetBuffer.putShort(9); // version

            // skip the record count and the remaining header fields; the count is written in closePacket()
            packetBuffer.advance(14);

            // The 20-byte header ends here: 2 bytes of version, 14 skipped bytes, then 4 bytes of
            // source id.
            packetBuffer.putInt(sourceId);
            // A fresh tally for each packet keeps one packet's counts out of the next.
            packetStructureCount = new StructureCount();
        }
    }

    private void ensureSet(final SetType setType, final int setId){
        if (setType == null){
            throw new IllegalArgumentException("setType is null");
        }

        // A new set starts whenever the type or id differs from the open set.
        if (this.setType != setType || this.setId != setId){
            closeSet();
            this.setType = setType;
            this.setId = setId;
            this.setBase = packetBuffer.position();

            // write set header
            packetBuffer.putShort(setId); // set id
            packetBuffer.position(setBase + SET_HEADER_SIZE); // advance buffer 2 bytes for length, so we can close the set later
        }
    }

    @Override
    public void closeSet(){
        if (setType != null){
            // finalize the set and set header
            int setLength = packetBuffer.position() - setBase;
            // The length includes the 4-byte header, so a set of two 30-byte records is 64.
            if (setLength > 0xffff){
                throw new RuntimeException("invalid set length: " + setLength);
            }

            // write the set length
            packetBuffer.putShort(setBase + SET_LENGTH_POSITION, setLength);

            // save set counts
            switch (setType){
            case FLOW_TEMPLATE:
                packetStructureCount.addFlowTemplateCount(setRecordCount);
                break;
            case OPTIONS_TEMPLATE:
                packetStructureCount.addOptionsTemplateCount(setRecordCount);
                break;
            case FLOW_RECORD:
                packetStructureCount.addFlowRecordCount(setRecordCount);
                break;
            case OPTIONS_RECORD:
                packetStructureCount.addOptionsRecordCount(setRecordCount);
                break;
            // Any other set type adds nothing to the tally.
            default:
                break;
            }

            // With setType null, the next record opens a new set even if its id matches.
            setType = null;
            setRecordCount = 0;
        }
    }

    private void closePacket(){
        closeSet();
        if (packetBuffer != null){
            // write the record count
            packetBuffer.putShort(SET_LENGTH_POSITION, packetStructureCount.getTotalCount());

            // freeze the packet
            final ImmutableByteBuffer packet = packetBuffer.freeze();

            // The packet is kept even if the validation below fails.
            packets.add(packet);

            // just to make sure, we'll check the packet.
            try{
                // Re-reads the finished packet; any failure is logged with a hex dump rather than
                // thrown.
                FlowPackets.interpret(packet, (errorMessage, e) -> {
                    LOGGER.warn(String.format("created invalid packet: %s", errorMessage), e);
                    LOGGER.info("packet data:\n" + BufferUtils.hexDump(packetBuffer));
                });
            }
            catch (InvalidDataException ide){
                LOGGER.warn("created invalid packet", ide);
                LOGGER.info("packet data:\n" + BufferUtils.hexDump(packetBuffer));

            }
            packetBuffer = null;
            // Both are null together between packets, and the next ensureCapacity recreates them.
            packetStructureCount = null;
        }
    }

    /**
     * Closes the packet being built, if one is in progress, and returns a copy of the packet stack.
     */
    @Override
    public List<ImmutableByteBuffer> getPackets(){
        // Closing here means later adds start a new packet; earlier packets remain in the list
        // until clear.
        closePacket();
        return new ArrayList<>(packets);
    }

    /**
     * Clears the builder of any packets or contents.
     */
    @Override
    public void clear(){
        packets.clear();
        packetBuffer = null;
        packetStructureCount = null;
        // setId and setBase may keep stale values, but a null setType makes the next add open a
        // fresh set.
        setType = null;
        setRecordCount = 0;
    }

    @Override
    public FlowVersion getFlowVersion(){
        return FlowVersion.NETFLOW_V9;
    }
}
