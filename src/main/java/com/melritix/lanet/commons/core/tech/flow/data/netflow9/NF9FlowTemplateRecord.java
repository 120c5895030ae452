/*
 * Wraps the bytes of one NetFlow v9 flow template record: a 2-byte template id, a 2-byte field
 * count, then one 4-byte type/length pair per field. interpret checks that the length matches the
 * count before handing out an instance, and the accessors read from the buffer on each call.
 * createTemplate passes the whole buffer to NF9Utils for parsing. Equality and hashing depend on
 * the buffer alone.
 */
package com.melritix.lanet.commons.core.tech.flow.data.netflow9;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.SetType;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecordTemplateSource;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import net.jcip.annotations.Immutable;

@Immutable
public final class NF9FlowTemplateRecord implements NF9TemplateRecord {

  public static final int TEMPLATE_ID_POSITION = 0;
  public static final int FIELD_COUNT_POSITION = TEMPLATE_ID_POSITION + 2;
  /**
   * 4: the offset at which the first field pair begins.
   */
  public static final int HEADER_SIZE = FIELD_COUNT_POSITION + 2;

  private final ImmutableByteBuffer buffer;

  /**
   * Does no validation; interpret and compactCopy are its only callers.
   */
  private NF9FlowTemplateRecord(ImmutableByteBuffer buffer) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    this.buffer = buffer;
  }

  public static NF9FlowTemplateRecord interpret(ImmutableByteBuffer buffer) throws InvalidDataException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    final NF9FlowTemplateRecord record = new NF9FlowTemplateRecord(buffer);
    record.checkValid();
    return record;
  }

  @Override
  public FlowVersion getFlowVersion() {
    return FlowVersion.NETFLOW_V9;
  }

  @Override
  public SetType getSetType() {
    return SetType.FLOW_TEMPLATE;
  }

  @Override
  public int getSetId() {
    // Matches NF9Utils.FLOW_TEMPLATE_SET_ID.
    return 0;
  }
  @Override
  public boolean isTemplate() {
    return true;
  }

  @Override
  public boolean isOptions() {
    return false;
  }

  @Override
  public NF9FlowTemplateRecord compactCopy() {
    // Returns this when the buffer is already compact; otherwise it wraps the compact copy through
    // the private constructor, so checkValid is not repeated on bytes that already passed it.
    return buffer.isCompact() ? this : new NF9FlowTemplateRecord(buffer.compactCopy());
  }

  @Override
  public ImmutableByteBuffer getBuffer() {
    return buffer;
  }

  private void checkValid() throws InvalidDataException {
    // Example: a field count of 3 requires exactly 4 + 4 * 3 = 16 bytes; a buffer with extra or
    // missing bytes is rejected.
    if (buffer.length() != HEADER_SIZE + 4 * getFieldCount()) {
      throw new InvalidDataException(
          String.format("malformed v9 flow template record (%,d != %,d + 4 * %,d)", buffer.length(), HEADER_SIZE, getFieldCount()));
    }
  }

  @Override
  public int getTemplateId() {
    return buffer.getUnsignedShort(TEMPLATE_ID_POSITION);
  }

  @Override
  public boolean isFlowTemplate() {
    return true;
  }

  @Override
  public boolean isOptionsTemplate() {
    return false;
  }

  public int getFieldCount() {
    return buffer.getUnsignedShort(FIELD_COUNT_POSITION);
  }

  public int getFieldTypeId(int index) {
    // Index 0 reads offset 4, and index 1 reads offset 8, with its length at offset 10.
    return buffer.getUnsignedShort(HEADER_SIZE + index * 4);
  }

  public int getFieldLength(int index) {
    return buffer.getUnsignedShort(HEADER_SIZE + index * 4 + 2);
  }

  @Override
  public TemplateSource getTemplateSource(int sourceId) {
    return new TemplateRecordTemplateSource(this, sourceId);
  }

  @Override
  public Template createTemplate(int sourceId) throws InvalidDataException {
    return NF9Utils.parseFlowTemplate(sourceId, buffer);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NF9FlowTemplateRecord)) return false;
    NF9FlowTemplateRecord record = (NF9FlowTemplateRecord) o;
    return buffer.equals(record.buffer);
  }

  @Override
  public int hashCode() {
    return buffer.hashCode();
  }
}
