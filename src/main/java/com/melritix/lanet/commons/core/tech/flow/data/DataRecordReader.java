/*
 * Gives access to a record encoded in a buffer: its total length, one field's bytes, or a field's
 * position and length written into a caller-supplied array.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public interface DataRecordReader extends Serializable {
  public int getRecordLength();
  public ImmutableByteBuffer getFieldData(int fieldIndex, ImmutableByteBuffer buffer, boolean freeze) throws NoSuchFieldException;
  public void getPositionLength(ByteBuffer buffer, int fieldIndex, int[] positionLength, boolean ownedBuffer) throws NoSuchFieldException;
}
