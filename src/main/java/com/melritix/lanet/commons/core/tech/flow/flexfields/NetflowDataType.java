/*
 * Describes the NetFlow field data types: each constant holds the Java value class and an
 * inclusive byte-length range, decodes field bytes from a ByteBuffer and encodes values into a
 * CursorByteBuffer. Each constant also owns a FieldDataTypeImpl that forwards every call back to
 * the enum, so the constant can be passed wherever a FieldDataType is expected. Reading accepts
 * any length in range, so the fixed-width unsigned types can be read from shorter encodings.
 * Writing demands the full maxLength except for STRING and OCTET_ARRAY, which are truncated or
 * zero-padded to the requested length. getLength gives the byte count a value naturally needs.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.google.common.base.Charsets;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

/**
 * NetflowDataType represents Netflow field data types.
 */
public enum NetflowDataType {

  /**
   * Lengths are byte counts; the integer types accept 1 up to their width when read, e.g.
   * UNSIGNED32 reads 1 to 4 bytes.
   */
  OCTET(UnsignedByte.class, 1, 1),
  UNSIGNED16(UnsignedShort.class, 1, 2),
  UNSIGNED32(UnsignedInteger.class, 1, 4),
  UNSIGNED64(UnsignedLong.class, 1, 8),
  /**
   * UNSIGNED_VARLENGTH has the same range as UNSIGNED64 but decodes through readVariableInteger;
   * when written it still needs all 8 bytes.
   */
  UNSIGNED_VARLENGTH(UnsignedLong.class, 1, 8),
  MAC_ADDRESS(MacAddress.class, 6, 6),
  IPV4_ADDRESS(Ipv4Address.class, 4, 4),
  IPV6_ADDRESS(Ipv6Address.class, 16, 16),
  /**
   * A minimum of 0 makes an empty STRING or OCTET_ARRAY field valid.
   */
  STRING(String.class, 0, 65535),
  OCTET_ARRAY(ByteBuffer.class, 0, 65535),
  ;

  /**
   * Built once per constant in the constructor and returned unchanged by getFieldDataType.
   */
  private final FieldDataType<?> fieldDataType;
  private final Class<?> dataType;
  private final int minLength;
  private final int maxLength;

  /**
   * Each constructor runs during enum class initialization, so a constant failing these checks
   * would make the whole enum fail to load with an ExceptionInInitializerError.
   */
  private NetflowDataType(final Class<?> dataType, final int minLength, final int maxLength) {
    if (dataType == null) {
      throw new IllegalArgumentException("dataType is null");
    }
    if (minLength < 0) {
      throw new IllegalArgumentException("minLength is negative: " + minLength);
    }
    if (maxLength < 0) {
      throw new IllegalArgumentException("maxLength is negative: " + maxLength);
    }
    if (minLength > maxLength) {
      throw new IllegalArgumentException(String.format(
          "minLength > maxLength: %s > %s",
          minLength,
          maxLength));
    }

    this.dataType = dataType;
    this.minLength = minLength;
    this.maxLength = maxLength;

    // The Object type argument is narrowed only by the unchecked casts inside FieldDataTypeImpl.
    this.fieldDataType = new FieldDataTypeImpl<Object>();
  }

  /**
   * Returns the field data type that corresponds to this enumerated data type.
   *
   * @return The field data type that corresponds to this enumerated data type.
   */
  public FieldDataType<?> getFieldDataType() {
    return fieldDataType;
  }

  /**
   * The Java class used to represent values of this type.
   *
   * @return Returns the Java class used to represent values of this type.
   */
  public Class<?> getDataType() {
    return dataType;
  }

  /**
   * The minimum length of field values represented using this type.
   *
   * @return The minimum length of field values represented using this type.
   */
  public int getMinLength() {
    return minLength;
  }

  public int getMaxLength() {
    return maxLength;
  }

  /**
   * Both bounds are inclusive: UNSIGNED16 accepts 1 and 2 but rejects 0 and 3.
   */
  public boolean isValidFieldLength(final int length) {
    return length >= minLength && length <= maxLength;
  }

  public Object readFieldValue(final ByteBuffer buffer)
      throws InvalidDataException {
    // Treats the whole buffer as one field, so the buffer's length must itself be a valid length,
    // e.g. exactly 4 bytes for IPV4_ADDRESS.
    return readFieldValue(buffer, 0, buffer.length());
  }

  public Object readFieldValue(final ByteBuffer buffer, final int offset, final int length)
      throws InvalidDataException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    // The length is checked before any byte is read, so the per-type cases below can rely on it
    // being in range.
    if (!isValidFieldLength(length)) {
      throw new InvalidDataException(String.format(
          "invalid length %s for netflow data type %s",
          length,
          dataType));
    }

    Object value;

    switch (this) {
      case OCTET:
        // OCTET only ever has length 1, so a single byte at offset is the whole field.
        value = new UnsignedByte(buffer.getByte(offset));
        break;
      case UNSIGNED16:
        // The field length is passed on so that an encoding shorter than the full width can still
        // be read.
        value = new UnsignedShort(IpfixDataTypeUtils.readReducibleUnsignedShort(buffer, offset, length));
        break;
      case UNSIGNED32:
        value = new UnsignedInteger(IpfixDataTypeUtils.readReducibleUnsignedInt(buffer, offset, length));
        break;
      case UNSIGNED64:
        value = new UnsignedLong(IpfixDataTypeUtils.readReducibleUnsignedLong(buffer, offset, length));
        break;
      case UNSIGNED_VARLENGTH:
        value = new UnsignedLong(readVariableInteger(buffer, offset, length));
        break;
      case MAC_ADDRESS: {
        // The MAC is read as 2 high bytes then 4 low bytes and joined into 48 bits. For example,
        // high 0x0011 and low 0x22334455 give 0x001122334455.
        final long macHigh = buffer.getUnsignedShort(offset);
        final long macLow = buffer.getUnsignedInt(offset + 2);
        final long macValue = (macHigh << 32) | macLow;

        value = new MacAddress(macValue);
        break;
      }
      case IPV4_ADDRESS: {
        final int ipv4Value = buffer.getInt(offset);
        value = new Ipv4Address(ipv4Value);
        break;
      }
      case IPV6_ADDRESS: {
        // IPV6_ADDRESS has min and max both 16, so this array is always 16 bytes.
        final byte[] ipv6Bytes = new byte[length];
        buffer.get(offset, ipv6Bytes);
        value = new Ipv6Address(ipv6Bytes);
        break;
      }
      case STRING: {
        final byte[] stringBytes = new byte[length];
        buffer.get(offset, stringBytes);
        // Decodes as UTF-8 without stripping anything, so zero padding written by writeFieldValue
        // comes back as NUL characters in the string.
        value = new String(stringBytes, Charsets.UTF_8);
        break;
      }
      case OCTET_ARRAY:
        value = buffer.view(offset, length).toCompactImmutableByteBuffer();
        break;
      default:
        // Reached only if a constant is added without a case in this switch.
        throw new RuntimeException("unhandled netflow data type: " + this);
    }

    return value;
  }

  /**
   * Fixed types return their maxLength, which is what writeFieldValue requires. STRING returns its
   * UTF-8 byte count, e.g. "é" gives 2, and OCTET_ARRAY returns the buffer length.
   */
  public int getLength(final Object value) {
    if (value == null) {
      throw new IllegalArgumentException("value is null");
    }

    final Class<?> clazz = value.getClass();
    // isAssignableFrom also accepts subclasses of the declared value class.
    if (!dataType.isAssignableFrom(clazz)) {
      final String msg = String.format(
          "Expected object of type %s but was %s.",
          dataType.getName(),
          clazz.getName());
      throw new IllegalArgumentException(msg);
    }

    int length;

    switch (this) {
      case OCTET:
        length = 1;
        break;
      case UNSIGNED16:
        length = 2;
        break;
      case UNSIGNED32:
        length = 4;
        break;
      case UNSIGNED64:
      case UNSIGNED_VARLENGTH:
        length = 8;
        break;
      case MAC_ADDRESS:
        length = 6;
        break;
      case IPV4_ADDRESS:
        length = 4;
        break;
      case IPV6_ADDRESS:
        length = 16;
        break;
      case STRING:
        length = value.toString().getBytes(Charsets.UTF_8).length;
        break;
      case OCTET_ARRAY:
        length = ((ByteBuffer)value).length();
        break;
      default:
        throw new RuntimeException("Unhandled NetFlow data type: " + this);
    }

    return length;
  }

  public void writeFieldValue(final CursorByteBuffer buffer,
                              final Object value,
                              final int length)
      throws InvalidDataException {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }
    if (value == null) {
      throw new IllegalArgumentException("value is null");
    }
    if (!isValidFieldLength(length)) {
      throw new InvalidDataException(String.format(
          "invalid length %s for ipfix data type %s",
          length,
          dataType));
    }

    // Fixed types must be written at full width: UNSIGNED32 with length 2 passes
    // isValidFieldLength but is rejected here. Only STRING and OCTET_ARRAY may use any valid
    // length.
    switch (this) {
      case STRING:
      case OCTET_ARRAY:
        break;
      default:
        if (length != maxLength) {
          throw new InvalidDataException(String.format(
              "reducible size encoding is not currently supported for length %s and ipfix data type %s",
              length,
              dataType));
        }
    }
    // This type check comes after the length checks, so a value with both a bad length and a bad
    // type fails with InvalidDataException first.
    if (!dataType.isAssignableFrom(value.getClass())) {
      final String msg = String.format(
          "Expected object of type %s but was %s.",
          dataType.getName(),
          value.getClass().getName());
      throw new IllegalArgumentException(msg);
    }

    switch (this) {
      case OCTET:
        buffer.putByte(((UnsignedByte)value).getUnsignedValue());
        break;
      case UNSIGNED16:
        buffer.putShort(((UnsignedShort)value).getUnsignedValue());
        break;
      case UNSIGNED32:
        buffer.putInt(((UnsignedInteger)value).getUnsignedValue());
        break;
      case UNSIGNED64:
      case UNSIGNED_VARLENGTH:
        buffer.putLong(((UnsignedLong)value).getUnsignedValue());
        break;
      case MAC_ADDRESS: {
        final long v = ((MacAddress)value).getValue();
        // Mirrors the read side: the upper 16 of the 48 bits are written as a short, then the low
        // 32 bits as an int.
        final short high = (short)((v >> 32) & 0xffffL);
        final int low = (int)v;

        buffer.putShort(high);
        buffer.putInt(low);
        break;
      }
      case IPV4_ADDRESS:
        buffer.putInt(((Ipv4Address)value).getValue());
        break;
      case IPV6_ADDRESS:
        buffer.put(((Ipv6Address)value).getValue());
        break;
      case STRING: {
        final byte[] data = value.toString().getBytes(Charsets.UTF_8);
        // Writes at most length bytes, so a longer string is cut and a multi-byte UTF-8 character
        // may be split. With a 5-byte string and length 8, pad is 3 and three zero bytes follow.
        // With 10 bytes and length 8, pad is -2 and nothing is added.
        buffer.put(data, 0, Math.min(data.length, length));

        final int pad = length - data.length;
        for (int i = 0; i < pad; ++i) {
          buffer.putByte((byte)0); // append null bytes
        }
        break;
      }
      case OCTET_ARRAY: {
        final ByteBuffer octetArray = (ByteBuffer)value;
        final int octetArrayLength = octetArray.length();

        final ByteBuffer view;
        // Applies the same truncate-or-pad rule as STRING: longer arrays are cut to a view of the
        // first length bytes, and shorter ones are followed by zero bytes.
        if (octetArrayLength <= length) {
          view = octetArray;
        } else {
          view = octetArray.view(0, length);
        }

        buffer.put(view);

        final int pad = length - octetArrayLength;
        for (int i = 0; i < pad; ++i) {
          buffer.putByte((byte)0); // append null bytes
        }
        break;
      }
      default:
        throw new RuntimeException("Unhandled NetFlow data type: " + this);
    }
  }

  /**
   * For lengths 3, 5, 6 and 7 the bytes are accumulated big-endian, e.g. 01 02 03 gives 0x010203 =
   * 66051. At length 8 getLong may return a negative long, which UnsignedLong carries as the raw
   * bits. readFieldValue has already limited the length to 1..8, so the default case is reached
   * only when this is called directly.
   */
  private static long readVariableInteger(
      final ByteBuffer buffer,
      final int offset,
      final int length)
      throws InvalidDataException {
    switch (length) {
      case 1:
        return buffer.getUnsignedByte(offset);
      case 2:
        return buffer.getUnsignedShort(offset);
      case 3:
      case 5:
      case 6:
      case 7: {
        long value = 0;

        for (int i = 0; i < length; ++i) {
          value = (value << 8) | buffer.getUnsignedByte(offset + i);
        }

        return value;
      }
      case 4:
        return buffer.getUnsignedInt(offset);
      case 8:
        return buffer.getLong(offset);
      default:
        throw new InvalidDataException(String.format(
            "invalid length %s for netflow data type %s",
            length,
            UNSIGNED_VARLENGTH));
    }
  }

  /**
   * A non-static inner class, so each instance is bound to the constant that created it and reads
   * that constant's fields.
   */
  private class FieldDataTypeImpl<T> implements FieldDataType<T> {
    @Override
    public String getName() {
      return "NETFLOW " + NetflowDataType.this.name();
    }

    @Override
    public Class<T> getDataType() {
      // Unchecked cast; it is correct only when T matches the constant's dataType.
      return (Class<T>)NetflowDataType.this.dataType;
    }

    @Override
    public int getMinLength() {
      return NetflowDataType.this.minLength;
    }

    @Override
    public int getMaxLength() {
      return NetflowDataType.this.maxLength;
    }

    @Override
    public boolean isValidFieldLength(final int length) {
      return NetflowDataType.this.isValidFieldLength(length);
    }

    @Override
    public T readFieldValue(final ByteBuffer buffer, final int offset, final int length)
        throws InvalidDataException {
      return (T)NetflowDataType.this.readFieldValue(buffer, offset, length);
    }

    @Override
    public int getLength(final T value) {
      return NetflowDataType.this.getLength(value);
    }

    @Override
    public void writeFieldValue(final CursorByteBuffer buffer, final T value, final int length)
        throws InvalidDataException {
      NetflowDataType.this.writeFieldValue(buffer, value, length);
    }

    private NetflowDataType getNetflowDataType() {
      return NetflowDataType.this;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof FieldDataTypeImpl)) {
        return false;
      }

      return NetflowDataType.this == ((FieldDataTypeImpl<?>)o).getNetflowDataType();
    }

    @Override
    public int hashCode() {
      return NetflowDataType.this.hashCode();
    }

    @Override
    public String toString() {
      return "NetflowDataType.FieldDataType[" + NetflowDataType.this.name() + "]";
    }
  }
}
