/*
 * Converts an IP address held in a ByteBuffer to text and back by going through IpAddress. A
 * shared IpAddressStringer does the text work, using compressed-zero IPv6 output and an empty
 * string to stand for null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.extractor.GeneralExtractors;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

public class LiveActionIpAddressStringer implements Stringer<ByteBuffer> {

  /**
   * With "" as the null placeholder, a null address is written as an empty string, and an empty
   * string reads back as null.
   */
  private static final IpAddressStringer IP_ADDRESS_STRINGER = new IpAddressStringer(Ipv6Address.FormatStyle.COMPRESS_ZEROS, "");

  public Class<ByteBuffer> getType() {
    return ByteBuffer.class;
  }

  @Override
  public String toString(final ByteBuffer byteBuffer) {
    // The bytes are first decoded into an IpAddress; a null result is formatted as the empty
    // string.
    final IpAddress ipAddress = GeneralExtractors.BYTE_BUFFER_TO_IP_ADDRESS.extract(byteBuffer);
    return IP_ADDRESS_STRINGER.toString(ipAddress);
  }

  @Override
  public ByteBuffer fromString(final String s) throws ConversionException {
    final IpAddress ipAddress = IP_ADDRESS_STRINGER.fromString(s);
    // When the placeholder maps to a null address, the result is a null buffer rather than an
    // empty one.
    return (ipAddress != null) ? ipAddress.getByteBuffer() : null;
  }

}
