/*
 * Supplies the storage engine with data handler id 1 and the four serializers for that data
 * layout. Node paths use the shared string serializer, and exporter ids are written as their raw
 * byte data through the shared byte-buffer serializer. Flow messages are stored as two 16-bit
 * ports followed by the packet bytes, and metadata uses the fixed 16-byte FlowStoreMetaV1 layout.
 * The serializers are stateless static instances shared by every call, and read failures surface
 * as SerializationException.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v1;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.serializer.AbstractSerializer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.commons.io.serializer.Serializer;
import com.melritix.commons.io.serializer.Serializers;
import com.melritix.epic.impl.datahandler.DataHandler;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.FlowMessage;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.FlowStoreMeta;

public final class DataHandlerV1 implements DataHandler<String, ExporterId, FlowMessage, FlowStoreMeta> {
  /**
   * Returned by getDataHandlerId to tag data written with the serializers below.
   */
  private static final int DATA_HANDLER_ID = 1;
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

  private static class ExporterIdSerializer implements Serializer<ExporterId> {
    /**
     * The no-argument size is 0, while the per-value overload below gives the real length.
     */
    public int getSerializedSize() {
      return 0;
    }

    @Override
    public int getSerializedSize(ExporterId exporterId) {
      // Size comes from the same byte-buffer serializer that toBytes uses, so the reported length
      // matches the bytes written.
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
        // Any failure, either in decoding the bytes or in building the ExporterId, is rethrown as
        // SerializationException.
        return new ExporterId(Serializers.BYTE_BUFFER_SERIALIZER.fromBytes(buffer));
      } catch (Exception e) {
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
      // The 4 bytes are the two 2-byte ports; a 100-byte packet gives 104.
      return 4 + flowMessage.getPacketData().length();
    }

    @Override
    public void toBytes(CursorByteBuffer buffer, FlowMessage flowMessage) {
      // The casts keep only the low 16 bits, and fromBytes reads them back unsigned, so a port of
      // 65535 is stored as short -1 and read back as 65535.
      buffer.putShort((short) flowMessage.getSourcePort());
      buffer.putShort((short) flowMessage.getDestPort());
      ByteBuffer packetData = flowMessage.getPacketData();
      // The packet bytes follow directly at offset 4 with no length prefix, so a stored value must
      // hold exactly one message: fromBytes takes everything after the header as packet data.
      buffer.put(packetData);
    }

    @Override
    public FlowMessage fromBytes(ByteBuffer buffer) throws SerializationException {
      try {
        // Absolute reads at offsets 0 and 2 rather than cursor reads, so the buffer's position
        // does not matter.
        int sourcePort = buffer.getUnsignedShort(0);
        int destPort = buffer.getUnsignedShort(2);
        // The remaining length minus the 4 header bytes is viewed from offset 4 and made immutable
        // for the FlowMessage.
        ImmutableByteBuffer packetData = buffer.view(4, buffer.length() - 4).toImmutableByteBuffer();
        return new FlowMessage(sourcePort, destPort, packetData);
      } catch (Exception e) {
        throw new SerializationException("", e);
      }
    }
  }

  private static class MetadataSerializer extends AbstractSerializer<FlowStoreMeta> {
    public int getSerializedSize() {
      // Fixed at 16 bytes, unlike the two variable-size serializers above.
      return FlowStoreMetaV1.getSerializedSize();
    }

    /**
     * The cast requires the value to be a FlowStoreMetaV1; any other FlowStoreMeta implementation
     * fails with ClassCastException.
     */
    @Override
    public void toBytes(CursorByteBuffer buffer, FlowStoreMeta flowStoreMeta) {
      ((FlowStoreMetaV1) flowStoreMeta).toBytes(buffer);
    }

    @Override
    public FlowStoreMeta fromBytes(ByteBuffer buffer) throws SerializationException {
      // Wrapping of read failures happens inside FlowStoreMetaV1.fromBytes, which also rejects
      // trailing bytes.
      return FlowStoreMetaV1.fromBytes(buffer);
    }
  }
}
