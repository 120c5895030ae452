/*
 * Packs IPFIX flow structures into a list of byte packets, each kept within the 0xffff limit of
 * its 16-bit length field. add checks the structure and passes its bytes to addRecord, which
 * validates the set id, makes room (closing a full packet), opens a new set when the type or id
 * changes, and then copies the record. The fields setType, setId and setBase describe the one set
 * that is currently open, and closeSet back-fills that set's length. closePacket closes the set,
 * writes the packet length, freezes the bytes and re-reads them as a check, and getPackets ends
 * the packet in progress before returning the list.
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

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds IPFIX packets from flow structures.
 */
@NotThreadSafe
public class IpfixPacketBuilder implements PacketBuilder{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Offset of the 2-byte length within a set header; closePacket reuses it for the packet
     * length, which sits at the same offset in the packet header.
     */
    private static final int SET_LENGTH_POSITION = 2;
    /**
     * Set id (2 bytes) plus set length (2 bytes).
     */
    private static final int SET_HEADER_SIZE = 4;

    private static final int MAX_PACKET_LENGTH = 0xffff;

    private final int sourceId;
    private final List<ImmutableByteBuffer> packets = new ArrayList<>();
    /**
     * Packet under construction; null between packets, so the next ensureCapacity writes a fresh
     * header.
     */
    private ImmutableByteBufferBuilder packetBuffer;
    /**
     * Type of the open set, or null when no set is open; setId and setBase only describe a set
     * while this is non-null.
     */
    private SetType setType;
    private int setId;
    private int setBase;

    public IpfixPacketBuilder(final int sourceId){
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
        if (struct.getFlowVersion() != FlowVersion.IPFIX) {
            throw new IllegalArgumentException("structure is not ipfix; was: " + struct.getFlowVersion());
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
        // Order matters: ensureCapacity may close the packet, which also closes the set, so
        // ensureSet must run afterwards to write the set header into the new packet.
        checkSetId(setType, setId);
        // Room for a set header is reserved even when the record joins the open set, so a packet
        // can be cut early: with 65500 bytes written, a 40-byte record needs 65544 and starts a
        // new packet.
        ensureCapacity(SET_HEADER_SIZE + recordBuffer.length());
        ensureSet(setType, setId);
        packetBuffer.put(recordBuffer);
    }

    private static void checkSetId(final SetType setType, final int setId) {
        switch (setType){
        case FLOW_TEMPLATE:
            // Template sets must use id 2 and options template sets id 3; the default branch
            // covers FLOW_RECORD and OPTIONS_RECORD, whose ids must be above 255.
            if (setId != 2){
                throw new IllegalArgumentException("Expected 2 for set ID for flow templates.");
            }
            break;
        case OPTIONS_TEMPLATE:
            if (setId != 3){
                throw new IllegalArgumentException("Expected 3 for set ID for options templates.");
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
            packetBuffer.putShort(10); // version

            // skip the length, export time and sequence number; the length is written in closePacket()
            packetBuffer.advance(10);

            // The header ends at offset 16 with the source id: 2 bytes of version, 10 skipped
            // bytes, then 4 bytes of id.
            packetBuffer.putInt(sourceId);
        }
    }

    private void ensureSet(final SetType setType, final int setId){
        if (setType == null){
            throw new IllegalArgumentException("setType is null");
        }

        // Consecutive records with the same type and id share one set; any change closes the
        // current set first.
        if (this.setType != setType || this.setId != setId){
            closeSet();
            this.setType = setType;
            this.setId = setId;
            this.setBase = packetBuffer.position();

            // write set header
            packetBuffer.putShort(setId); // set id
            // Until closeSet runs, the length bytes at setBase + 2 stay unwritten.
            packetBuffer.position(setBase + SET_HEADER_SIZE); // advance buffer 2 bytes for length, so we can close the set later
        }
    }

    @Override
    public void closeSet(){
        // Does nothing when no set is open, so a second call has no further effect; being public,
        // it also lets callers force a set boundary.
        if (setType != null){
            // finalize the set and set header
            int setLength = packetBuffer.position() - setBase;
            // The length counts the 4-byte header too, so a set holding one 40-byte record gives
            // 44.
            if (setLength > 0xffff){
                throw new RuntimeException("invalid set length: " + setLength);
            }

            // write the set length
            packetBuffer.putShort(setBase + SET_LENGTH_POSITION, setLength);

            // Clearing the type makes the next record open a new set even if its id matches.
            setType = null;
        }
    }

    private void closePacket(){
        closeSet();
        if (packetBuffer != null){
            // write the packet length
            packetBuffer.putShort(SET_LENGTH_POSITION, packetBuffer.length());

            // freeze the packet
            final ImmutableByteBuffer packet = packetBuffer.freeze();

            // The packet is kept even if the check below finds problems.
            packets.add(packet);

            // just to make sure, we'll check the packet.
            try{
                // Both the callback and the exception path only log, with a hex dump; neither
                // stops the build.
                FlowPackets.interpret(packet, (errorMessage, e) -> {
                    LOGGER.warn(String.format("created invalid packet: %s", errorMessage), e);
                    LOGGER.info("packet data:\n" + BufferUtils.hexDump(packetBuffer));
                });
            }
            catch (InvalidDataException ide){
                LOGGER.warn("created invalid packet", ide);
                LOGGER.info("packet data:\n" + BufferUtils.hexDump(packetBuffer));

            }
            // Dropping the builder makes the next add start a new packet.
            packetBuffer = null;
        }
    }

    /**
     * Closes the packet being built, if one is in progress, and returns a copy of the packet stack.
     */
    @Override
    public List<ImmutableByteBuffer> getPackets(){
        // Ends the packet in progress, so a later add begins a new packet rather than extending
        // it; earlier packets stay in the list until clear.
        closePacket();
        return new ArrayList<>(packets);
    }

    /**
     * Clears the builder of any packets or contents.
     */
    @Override
    public void clear(){
        // setId and setBase keep their old values, but a null setType already forces the next add
        // to write a new set header.
        packets.clear();
        packetBuffer = null;
        setType = null;
    }

    @Override
    public FlowVersion getFlowVersion(){
        return FlowVersion.IPFIX;
    }
}
