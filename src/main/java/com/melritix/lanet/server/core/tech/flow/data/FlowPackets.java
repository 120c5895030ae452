/*
 * Picks the parser for a raw flow packet from the version number in its first two bytes, and
 * reports every parse failure as InvalidDataException.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.server.core.tech.flow.data.ipfix.IpfixPacket;
import com.melritix.lanet.server.core.tech.flow.data.netflow1.NF1Packet;
import com.melritix.lanet.server.core.tech.flow.data.netflow5.NF5Packet;
import com.melritix.lanet.server.core.tech.flow.data.netflow7.NF7Packet;
import com.melritix.lanet.server.core.tech.flow.data.netflow9.NF9Packet;

public final class FlowPackets {

    private FlowPackets() {}

    private static final int FLOW_VERSION_POSITION = 0;

    /**
     * @param buffer the flow packet buffer
     * @param packetErrorHandler required
     * @return the packet interpreted according to its flow version
     * @throws InvalidDataException if the data can't be interpreted as a flow packet
     */
    public static FlowPacket interpret(ImmutableByteBuffer buffer, PacketErrorHandler packetErrorHandler)
            throws InvalidDataException {
        ValidationUtils.checkNull(buffer);
        ValidationUtils.checkNull(packetErrorHandler);
        try {
            // Reads bytes 0 and 1 as an unsigned 16-bit version; a buffer starting with 0x00 0x0A
            // gives 10 and is parsed as IPFIX.
            int version = buffer.getUnsignedShort(FLOW_VERSION_POSITION);
            switch (version) {
                case 1:
                    return NF1Packet.interpret(buffer);
                case 5:
                    return NF5Packet.interpret(buffer);
                case 7:
                    return NF7Packet.interpret(buffer);
                case 9:
                    // Only the version 9 and IPFIX parsers receive the error handler; versions 1,
                    // 5 and 7 are parsed without it.
                    return NF9Packet.interpret(buffer, packetErrorHandler);
                case 10:
                    return IpfixPacket.interpret(buffer, packetErrorHandler);
                default:
                    // Any other version, including 0, is rejected at once.
                    throw new InvalidDataException("unrecognized flow version: " + version);
            }
        }
        catch (InvalidDataException ide) {
            // An InvalidDataException passes through unchanged, so the generic wrapper below
            // doesn't bury its specific message.
            throw ide;
        }
        catch (Exception e) {
            // Any other exception raised inside the try, whether from reading the header or from a
            // parser, reaches callers wrapped as InvalidDataException.
            throw new InvalidDataException("failed to interpret data as a flow packet", e);
        }
    }

}
