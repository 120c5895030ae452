/*
 * Implements VlfCodec for IPFIX by handing both the decoding of a variable-length field's layout
 * and the encoding of field data straight to IpfixDataTypeUtils; it holds no state.
 */
package com.melritix.lanet.commons.core.tech.flow.data.ipfix;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.VlfCodec;
import com.melritix.lanet.commons.core.tech.flow.data.VlfLayout;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataTypeUtils;

public final class IpfixVlfCodec implements VlfCodec {

  /**
   * Reads the layout at position in buffer; any InvalidDataException comes from
   * IpfixDataTypeUtils.
   */
  @Override
  public VlfLayout decodeLayout(ByteBuffer buffer, int position) throws InvalidDataException {
    return IpfixDataTypeUtils.decodeVlfLayout(buffer, position);
  }

  @Override
  public void encode(ByteBuffer fieldData, CursorByteBuffer dest) throws InvalidDataException {
    IpfixDataTypeUtils.encodeVlfLayout(fieldData, dest);
  }
}
