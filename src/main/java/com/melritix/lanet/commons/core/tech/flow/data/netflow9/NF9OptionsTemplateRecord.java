/*
 * Wraps the bytes of one NetFlow v9 options template record: a 2-byte template id, a 2-byte scope
 * length and a 2-byte option length, then the scope and option field pairs, with both lengths
 * counted in bytes. interpret validates the total length before returning an instance, and the
 * accessors read from the buffer on each call. Parsing into a Template is handed to NF9Utils with
 * the whole buffer. Equality and hashing depend on the buffer alone.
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
public final class NF9OptionsTemplateRecord implements NF9TemplateRecord {

  public static final int TEMPLATE_ID_POSITION = 0;
  public static final int OPTION_SCOPE_LENGTH_POSITION = TEMPLATE_ID_POSITION + 2;
  public static final int OPTION_LENGTH_POSITION = OPTION_SCOPE_LENGTH_POSITION + 2;
  /**
   * 6: the header is three unsigned shorts, after which the scope field pairs begin.
   */
  public static final int HEADER_SIZE = OPTION_LENGTH_POSITION + 2;

  private final ImmutableByteBuffer buffer;

  /**
   * Does no validation; interpret and compactCopy are its only callers.
   */
  private NF9OptionsTemplateRecord(ImmutableByteBuffer buffer) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    this.buffer = buffer;
  }

  public static NF9OptionsTemplateRecord interpret(ImmutableByteBuffer buffer) throws InvalidDataException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    final NF9OptionsTemplateRecord record = new NF9OptionsTemplateRecord(buffer);
    record.checkValid();
    return record;
  }

  @Override
  public FlowVersion getFlowVersion() {
    return FlowVersion.NETFLOW_V9;
  }

  @Override
  public SetType getSetType() {
    return SetType.OPTIONS_TEMPLATE;
  }

  @Override
  public int getSetId() {
    // Matches NF9Utils.OPTIONS_TEMPLATE_SET_ID.
    return 1;
  }
  @Override
  public boolean isTemplate() {
    return true;
  }

  @Override
  public boolean isOptions() {
    return true;
  }

  @Override
  public NF9OptionsTemplateRecord compactCopy() {
    // Returns this when the buffer is already compact; the copy goes through the private
    // constructor, so checkValid is not repeated on bytes that already passed it.
    return buffer.isCompact() ? this : new NF9OptionsTemplateRecord(buffer.compactCopy());
  }

  @Override
  public ImmutableByteBuffer getBuffer() {
    return buffer;
  }

  private void checkValid() throws InvalidDataException {
    // Example: a scope length of 4 and an option length of 8 require exactly 6 + 4 + 8 = 18 bytes.
    if (buffer.length() != HEADER_SIZE + getOptionScopeLength() + getOptionLength()) {
      throw new InvalidDataException(String.format("malformed v9 option template record (%,d != %,d + %,d + %,d)", buffer.length(), HEADER_SIZE,
          getOptionScopeLength(), getOptionLength()));
    }
  }

  @Override
  public int getTemplateId() {
    return buffer.getUnsignedShort(TEMPLATE_ID_POSITION);
  }

  @Override
  public boolean isFlowTemplate() {
    return false;
  }

  @Override
  public boolean isOptionsTemplate() {
    return true;
  }

  /**
   * Length in bytes of the scope pairs; NF9Utils steps through it 4 bytes per scope field.
   */
  public int getOptionScopeLength() {
    return buffer.getUnsignedShort(OPTION_SCOPE_LENGTH_POSITION);
  }

  public int getOptionLength() {
    return buffer.getUnsignedShort(OPTION_LENGTH_POSITION);
  }

  @Override
  public TemplateSource getTemplateSource(int sourceId) {
    return new TemplateRecordTemplateSource(this, sourceId);
  }

  @Override
  public Template createTemplate(int sourceId) throws InvalidDataException {
    return NF9Utils.parseOptionsTemplate(sourceId, buffer);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NF9OptionsTemplateRecord)) return false;
    NF9OptionsTemplateRecord record = (NF9OptionsTemplateRecord) o;
    return buffer.equals(record.buffer);
  }

  @Override
  public int hashCode() {
    return buffer.hashCode();
  }
}
