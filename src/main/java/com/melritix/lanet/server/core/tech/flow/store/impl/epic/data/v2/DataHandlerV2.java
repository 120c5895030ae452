/*
 * Supplies the serializers registered under handler id 2 for persisting nodes as strings, bands as
 * exporter ids, values as flow messages, and the store metadata. A flow message is stored as two
 * 16-bit ports followed by the raw packet bytes. Metadata is written by the FlowStoreMetaV2 object
 * itself and read back through FlowStoreMetaV2.fromBytes. The byte layout matches DataHandlerV3;
 * the only difference is that metadata read here is flagged as having unreliable options record
 * counts.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.serializer.AbstractSerializer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.commons.io.serializer.Serializers;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.FlowStoreMeta;

public final class DataHandlerV2 implements DataHandler<String, ExporterId, FlowMessage, FlowStoreMeta> {
    /**
     * Identifies this layout and reading behaviour; DataHandlerV3 uses id 3 for the same bytes
     * read with reliable options counts.
     */
    private static final int DATA_HANDLER_ID = 2;

    private static final Serializer<String> STRING_SERIALIZER = Serializers.STRING_SERIALIZER;
    private static final Serializer<ExporterId> BAND_SERIALIZER = new ExporterIdSerializer();
    private static final Serializer<FlowMessage> VALUE_SERIALIZER = new FlowMessageSerializer();
    private static final Serializer<FlowStoreMeta> METADATA_SERIALIZER = new MetadataSerializer();

    public int getDataHandlerId() {
        return DATA_HANDLER_ID;
    }

    public Serializer<String> getNodeSerializer() {
        return STRING_SERIALIZER;
    }

    public Serializer<ExporterId> getBandSerializer() {
        return BAND_SERIALIZER;
    }

    public Serializer<FlowMessage> getValueSerializer() {
        return VALUE_SERIALIZER;
    }

    public Serializer<FlowStoreMeta> getMetadataSerializer() {
        return METADATA_SERIALIZER;
    }

    /**
     * Exporter ids are persisted as their raw data buffer, so size, write and read all delegate to
     * the library byte-buffer serializer.
     */
    private static class ExporterIdSerializer implements Serializer<ExporterId> {
        public int getSerializedSize() {
            return 0;
        }

        @Override
        public int getSerializedSize(ExporterId exporterId) {
            return Serializers.BYTE_BUFFER_SERIALIZER.getSerializedSize(exporterId.getData());
        }

        @Override
        public void toBytes(CursorByteBuffer buffer, ExporterId exporterId) {
            Serializers.BYTE_BUFFER_SERIALIZER.toBytes(buffer, exporterId.getData());
        }

        @Override
        public ByteBuffer toBytes(ExporterId exporterId) {
            return Serializers.BYTE_BUFFER_SERIALIZER.toBytes(exporterId.getData());
        }

        @Override
        public ExporterId fromBytes(ByteBuffer buffer) throws SerializationException {
            try {
                return new ExporterId(Serializers.BYTE_BUFFER_SERIALIZER.fromBytes(buffer));
            }
            catch (Exception e) {
                // Any failure, whether decoding the buffer or constructing the ExporterId, is
                // rethrown as SerializationException with the original cause attached.
                throw new SerializationException("", e);
            }
        }
    }

    private static class FlowMessageSerializer extends AbstractSerializer<FlowMessage> {
        public int getSerializedSize() {
            return 0;
        }

        @Override
        public int getSerializedSize(FlowMessage flowMessage) {
            // Two 2-byte ports plus the packet bytes; for example, a 100-byte packet gives 104.
            // This must match the layout written by toBytes.
            return 4 + flowMessage.getPacketData().length();
        }

        @Override
        public void toBytes(CursorByteBuffer buffer, FlowMessage flowMessage) {
            // The casts keep only the low 16 bits of each port. fromBytes reads them as unsigned,
            // so a port of 65535 comes back as 65535 rather than -1.
            buffer.putShort((short) flowMessage.getSourcePort());
            buffer.putShort((short) flowMessage.getDestPort());
            ByteBuffer packetData = flowMessage.getPacketData();
            // There is no length prefix. The reader treats every byte after offset 4 as packet
            // data, so the value buffer must hold exactly one message.
            buffer.put(packetData);
        }

        @Override
        public FlowMessage fromBytes(ByteBuffer buffer) throws SerializationException {
            try {
                int sourcePort = buffer.getUnsignedShort(0);
                int destPort = buffer.getUnsignedShort(2);
                // The packet is taken from offset 4 to the end of the buffer. A buffer shorter
                // than 4 bytes fails here or on the port reads and surfaces as
                // SerializationException.
                ImmutableByteBuffer packetData = buffer.view(4, buffer.length() - 4).toImmutableByteBuffer();
                return new FlowMessage(sourcePort, destPort, packetData);
            }
            catch (Exception e) {
                throw new SerializationException("", e);
            }
        }
    }

    private static class MetadataSerializer extends AbstractSerializer<FlowStoreMeta> {
        public int getSerializedSize() {
            return 0;
        }

        /**
         * The cast requires every metadata instance handed to this serializer to be a
         * FlowStoreMetaV2; any other FlowStoreMeta fails with ClassCastException.
         */
        @Override
        public void toBytes(CursorByteBuffer buffer, FlowStoreMeta flowStoreMeta) {
            ((FlowStoreMetaV2)flowStoreMeta).toBytes(buffer);
        }

        @Override
        public FlowStoreMeta fromBytes(ByteBuffer buffer) throws SerializationException {
            try {
                // metadata read through this data handler is not treated as having reliable options record counts
                boolean optionsRecordCountReliable = false;
                return FlowStoreMetaV2.fromBytes(buffer, optionsRecordCountReliable);
            }
            catch (InvalidDataException ide) {
                throw new SerializationException("", ide);
            }
        }
    }
}
