/*
 * Holds a template plus the bytes of one record encoded with it, reporting set type and id from
 * the template. Instances come only from interpret, which checks the buffer's length against the
 * template's fixed record length, if any, and against the length the template's reader computes.
 * Because the buffer is validated up front, createDataRecord treats an InvalidDataException during
 * interpretation as unexpected and rethrows it unchecked.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import net.jcip.annotations.Immutable;

@Immutable
public final class DataRecordStructImpl implements DataRecordStruct {
  private final Template template;
  private final ImmutableByteBuffer buffer;
  
  private DataRecordStructImpl(Template template, ByteBuffer buffer) {
    if (template == null)
      throw new IllegalArgumentException("template is null");
    if (buffer == null)
      throw new IllegalArgumentException("buffer is null");
    
    this.template = template;
    // Keeps the buffer in immutable form, which getBuffer returns.
    this.buffer = buffer.toImmutableByteBuffer();
  }
  
  public static DataRecordStructImpl interpret(Template template, ByteBuffer buffer) throws InvalidDataException {
    if (template == null)
      throw new IllegalArgumentException("template is null");
    if (buffer == null)
      throw new IllegalArgumentException("buffer is null");
    
    int bufferLength = buffer.length();
    
    Integer templateRecordLength = template.getRecordLength();
    
    // The fixed-length check applies only when the template gives a length, e.g. a template length
    // of 40 rejects a 44-byte buffer.
    if ((templateRecordLength != null) && (bufferLength != templateRecordLength))
      throw new InvalidDataException(String.format("unexpected flow record size. template: %s, buffer: %s", templateRecordLength, bufferLength));
    
    // Reads from offset 0, so the record must start at the beginning of the buffer and fill all of
    // it.
    DataRecordReader reader = template.getDataRecordReader(buffer, 0);
    int length = reader.getRecordLength();
    
    if (bufferLength != length)
      throw new InvalidDataException(String.format("buffer length doesn't match record length; %s != %s", bufferLength, length));
    
    return new DataRecordStructImpl(template, buffer);
  }
  
  @Override
  public FlowVersion getFlowVersion() {
    return template.getFlowVersion();
  }

  @Override
  public boolean isTemplate() {
    return false;
  }

  @Override
  public boolean isOptions() {
    return template.isOptions();
  }

  @Override
  public SetType getSetType() {
    return isOptions() ? SetType.OPTIONS_RECORD : SetType.FLOW_RECORD;
  }

  @Override
  public int getSetId() {
    return template.getTemplateId();
  }

  @Override
  public ImmutableByteBuffer getBuffer() {
    return buffer;
  }

  @Override
  public DataRecord createDataRecord(BandPath<String, ExporterId> bandPath, long time, Long uptime, Long systemTime) {
    if (bandPath == null)
      throw new IllegalArgumentException("bandPath is null");
    try {
      return DataRecord.interpret(template, buffer, bandPath, time, uptime, systemTime);
    } catch (InvalidDataException ide) {
      throw new RuntimeException("unexpected failure creating data record", ide);
    }
  }
}
