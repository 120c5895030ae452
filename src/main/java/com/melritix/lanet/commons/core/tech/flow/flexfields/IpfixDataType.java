/*
 * Maps each IPFIX data type to the Java class of its decoded value and to an allowed field length
 * range, and converts field bytes to and from those objects. readFieldValue checks the length,
 * then decodes from an absolute offset; integer and FLOAT64 fields may arrive in reduced size
 * through IpfixDataTypeUtils. writeFieldValue checks the length, the size and the value class,
 * then appends at the cursor buffer's position. getLength gives the byte count a value needs, and
 * each constant owns one FieldDataTypeImpl that exposes these operations through the generic
 * FieldDataType interface.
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

/** IPFIX data type.
 *
 */
public enum IpfixDataType {
    /**
     * Arguments are the value class, the minimum field length and the maximum field length in
     * bytes. For integer types the minimum of 1 admits reduced-size encodings, so UNSIGNED32, for
     * example, accepts 1 to 4 bytes.
     */
    OCTET(UnsignedByte.class, 1, 1),
    UNSIGNED16(UnsignedShort.class, 1, 2),
    UNSIGNED32(UnsignedInteger.class, 1, 4),
    UNSIGNED64(UnsignedLong.class, 1, 8),
    SIGNED8(Byte.class, 1, 1),
    SIGNED16(Short.class, 1, 2),
    SIGNED32(Integer.class, 1, 4),
    SIGNED64(Long.class, 1, 8),
    MAC_ADDRESS(MacAddress.class, 6, 6),
    IPV4_ADDRESS(Ipv4Address.class, 4, 4),
    IPV6_ADDRESS(Ipv6Address.class, 16, 16),
    FLOAT32(Float.class, 4, 4),
    /**
     * The range 4 to 8 is narrowed by isValidFieldLength to exactly 4 or 8; a 4-byte field is read
     * as a float and widened to double.
     */
    FLOAT64(Double.class, 4, 8),
    BOOLEAN(Boolean.class, 1, 1),
    /**
     * Variable-size types span 0 to 65535 bytes, the largest length the two-byte form of the
     * variable-length prefix can hold.
     */
    STRING(String.class, 0, 65535),
    OCTET_ARRAY(ByteBuffer.class, 0, 65535),
    BASIC_LIST(BasicList.class, 0, 65535),
    /**
     * Seconds take 4 bytes and are read unsigned; the other time units take 8 bytes.
     */
    DATE_TIME_SECONDS(DateTime.class, 4, 4),
    DATE_TIME_MILLIS(DateTime.class, 8, 8),
    DATE_TIME_MICROS(DateTime.class, 8, 8),
    DATE_TIME_NANOS(DateTime.class, 8, 8);

    /**
     * One adapter per constant, created in the constructor, so getFieldDataType returns the same
     * object on every call.
     */
    private final FieldDataType<?> fieldDataType;
    private final Class<?> dataType;
    private final int minLength;
    private final int maxLength;

    /**
     * Rejects a null class, negative lengths and a minimum above the maximum; such a failure
     * throws while the enum class initializes.
     */
    private IpfixDataType(final Class<?> dataType, final int minLength,
            final int maxLength) {
        if (dataType == null) throw new IllegalArgumentException(
                "dataType is null");
        if (minLength < 0) throw new IllegalArgumentException(
                "minLength is negative: " + minLength);
        if (maxLength < 0) throw new IllegalArgumentException(
                "maxLength is negative: " + maxLength);
        if (minLength > maxLength) throw new IllegalArgumentException(
                String.format("minLength > maxLength: %s > %s", minLength, maxLength));
        this.dataType = dataType;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.fieldDataType = new FieldDataTypeImpl<>();
    }

    public FieldDataType<?> getFieldDataType() {
        return fieldDataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * FLOAT64 is special-cased because its range of 4 to 8 would otherwise pass 5, 6 or 7, which
     * have no decoding. For example, isValidFieldLength(6) is true for UNSIGNED64 (1 to 8) but
     * false for FLOAT64.
     */
    public boolean isValidFieldLength(final int length) {
        switch (this) {
            case FLOAT64:
                return (length == 4) || (length == 8);
            default:
                return (length >= minLength) && (length <= maxLength);
        }
    }

    /**
     * Reads from the absolute offset and moves no cursor. The length is validated first, so every
     * branch below can assume it lies in the type's range. Fixed-size types such as OCTET,
     * SIGNED8, BOOLEAN, FLOAT32 or IPV4_ADDRESS take no further notice of length after that check.
     */
    public Object readFieldValue(final ByteBuffer buffer,
            final int offset, final int length)
            throws InvalidDataException {
        if (buffer == null) throw new IllegalArgumentException(
                "buffer is null");
        if (!isValidFieldLength(length)) {
            throw new InvalidDataException(String.format("invalid length %s for ipfix data type %s", length, this.dataType));
        }
        switch (this) {
            case OCTET: {
                return new UnsignedByte(buffer.getByte(offset));
            }
            case UNSIGNED16: {
                // Reduced encodings are widened by the helper; for example, a 1-byte UNSIGNED16
                // field holding 0xC8 yields 200.
                return new UnsignedShort(IpfixDataTypeUtils.readReducibleUnsignedShort(buffer, offset, length));
            }
            case UNSIGNED32: {
                return new UnsignedInteger(IpfixDataTypeUtils.readReducibleUnsignedInt(buffer, offset, length));
            }
            case UNSIGNED64: {
                return new UnsignedLong(IpfixDataTypeUtils.readReducibleUnsignedLong(buffer, offset, length));
            }
            case SIGNED8: {
                return Byte.valueOf(buffer.getByte(offset));
            }
            case SIGNED16: {
                return Short.valueOf(IpfixDataTypeUtils.readReducibleShort(buffer, offset, length));
            }
            case SIGNED32: {
                return Integer.valueOf(IpfixDataTypeUtils.readReducibleInt(buffer, offset, length));
            }
            case SIGNED64: {
                return Long.valueOf(IpfixDataTypeUtils.readReducibleLong(buffer, offset, length));
            }
            case MAC_ADDRESS: {
                // Six bytes split into a 2-byte high part and a 4-byte low part. For bytes 00 1A
                // 2B 3C 4D 5E, high is 0x001A, low is 0x2B3C4D5E and the value is 0x001A2B3C4D5E.
                // The low part is read unsigned so the OR cannot sign-extend into the high bits.
                final long macHigh = buffer.getUnsignedShort(offset);
                final long macLow = buffer.getUnsignedInt(offset + 2);
                final long macValue = (macHigh << 32) | macLow;
                return new MacAddress(macValue);
            }
            case IPV4_ADDRESS: {
                final int ipv4Value = buffer.getInt(offset);
                return new Ipv4Address(ipv4Value);
            }
            case IPV6_ADDRESS: {
                // Length can only be 16 here, so the array holds exactly one IPv6 address.
                final byte[] ipv6Bytes = new byte[length];
                buffer.get(offset, ipv6Bytes);
                return new Ipv6Address(ipv6Bytes);
            }
            case FLOAT64: {
                // Autoboxed to a Double; a 4-byte field is read as a float and widened.
                return IpfixDataTypeUtils.readReducibleDouble(buffer, offset, length);
            }
            case FLOAT32: {
                return Float.valueOf(buffer.getFloat(offset));
            }
            case BOOLEAN: {
                // IPFIX booleans encode true as 1 and false as 2. A zero byte, or any other byte,
                // throws InvalidDataException instead of being mapped.
                final byte booleanValue = buffer.getByte(offset);
                switch (booleanValue) {
                    case 1:
                        return Boolean.TRUE;
                    case 2:
                        return Boolean.FALSE;
                    default:
                        break;
                }
                throw new InvalidDataException("not an ipfix boolean value: " + booleanValue);
            }
            case STRING: {
                // Copies exactly length bytes and decodes them as UTF-8; a zero length gives an
                // empty string.
                final byte[] stringBytes = new byte[length];
                buffer.get(offset, stringBytes);
                return new String(stringBytes, Charsets.UTF_8);
            }
            case OCTET_ARRAY: {
                final ByteBuffer view = buffer.view(offset, length);
                return view.toCompactImmutableByteBuffer();
            }
            case BASIC_LIST: {
                // The field's bytes are copied into a new array through toByteArray, and that
                // array is wrapped in a BasicList.
                final byte[] data = buffer.view(offset, length).toByteArray();
                return new BasicList(data);
            }
            case DATE_TIME_SECONDS: {
                // Read unsigned, so second counts of 2^31 and above stay positive in the long.
                final long secondsValue = buffer.getUnsignedInt(offset);
                return new DateTime(secondsValue, DateTime.TimeUnit.SECONDS);
            }
            case DATE_TIME_MILLIS: {
                final long millisValue = buffer.getLong(offset);
                return new DateTime(millisValue, DateTime.TimeUnit.MILLIS);
            }
            case DATE_TIME_MICROS: {
                // MICROS and NANOS pass the length check but always throw, both here and in
                // writeFieldValue; getLength still reports 8 for them.
                throw new UnsupportedOperationException("not implemented yet: " + this);
            }
            case DATE_TIME_NANOS: {
                throw new UnsupportedOperationException("not implemented yet: " + this);
            }
            default: {
                throw new RuntimeException("unhandled ipfix data type: " + this);
            }
        }
    }

    // May return a length even if the object value does not fit it the IPFIX
    // value space. For example if value is a String, the length may become
    // more than 65535.
    public int getLength(final Object value) {
        if (value == null) throw new IllegalArgumentException(
                "value is null");
        // The value's class must be dataType or a subclass of it. For example, passing an Integer
        // for UNSIGNED32 throws, because UnsignedInteger is expected.
        if (!dataType.isAssignableFrom(value.getClass())) {
            String msg = String.format(
                    "Expected object of type %s but was %s.",
                    dataType.getName(),
                    value.getClass().getName());
            throw new IllegalArgumentException(msg);
        }
        // Fixed-size types report their full size and never a reduced one, matching the full-size
        // rule that writeFieldValue enforces.
        switch (this) {
            case OCTET:
            case SIGNED8:
            case BOOLEAN:
                return 1;
            case UNSIGNED16:
            case SIGNED16:
                return 2;
            case UNSIGNED32:
            case SIGNED32:
            case IPV4_ADDRESS:
            case FLOAT32:
            case DATE_TIME_SECONDS:
                return 4;
            case MAC_ADDRESS:
                return 6;
            case UNSIGNED64:
            case SIGNED64:
            case FLOAT64:
            case DATE_TIME_MILLIS:
            case DATE_TIME_MICROS:
            case DATE_TIME_NANOS:
                return 8;
            case IPV6_ADDRESS:
                return 16;
            case STRING:
                // Counts UTF-8 bytes, not characters; for example, the one-character string "é"
                // gives 2.
                return value.toString().getBytes(Charsets.UTF_8).length;
            case OCTET_ARRAY:
                return ((ByteBuffer)value).length();
            case BASIC_LIST:
                // The size of the list's backing byte buffer.
                return ((BasicList)value).getByteBuffer().length();
            default:
                throw new RuntimeException("Unhandled IPFIX data type: " + this);
        }
    }

    /**
     * Appends exactly length bytes at the buffer's current write position. The checks run in this
     * order: length range, full-size rule, value class, and for time types the time unit. Each
     * failure throws before anything is written.
     */
    public void writeFieldValue(final CursorByteBuffer buffer,
            final Object value, final int length)
            throws InvalidDataException {
        if (buffer == null) throw new IllegalArgumentException(
                "buffer is null");
        if (value == null) throw new IllegalArgumentException(
                "value is null");
        if (!isValidFieldLength(length)) {
            throw new InvalidDataException(String.format("invalid length %s for ipfix data type %s", length, this.dataType));
        }
        // Only STRING, OCTET_ARRAY and BASIC_LIST may be written shorter than maxLength. Every
        // other type is written at full size, so a value read in reduced form, such as a 3-byte
        // UNSIGNED32 or a 4-byte FLOAT64, cannot be written back at that length.
        switch (this) {
            case STRING:
            case OCTET_ARRAY:
            case BASIC_LIST:
                /* variable-size types */
                break;
            default:
                // For FLOAT64 this leaves 8 as the only writable length, since maxLength is 8.
                if (length != maxLength) {
                    throw new InvalidDataException(String.format("reducible size encoding is not currently supported, for length %s and ipfix data type %s", length, this.dataType));
                }
        }
        // Same class check as in getLength. Because it runs after the length checks, a bad length
        // is reported as InvalidDataException even when the class is also wrong.
        if (!dataType.isAssignableFrom(value.getClass())) {
            final String msg = String.format(
                    "Expected object of type %s but was %s.",
                    dataType.getName(),
                    value.getClass().getName());
            throw new IllegalArgumentException(msg);
        }
        switch (this) {
            case OCTET: {
                buffer.putByte(((UnsignedByte)value).getUnsignedValue());
                break;
            }
            case UNSIGNED16: {
                buffer.putShort(((UnsignedShort)value).getUnsignedValue());
                break;
            }
            case UNSIGNED32: {
                buffer.putInt(((UnsignedInteger)value).getUnsignedValue());
                break;
            }
            case UNSIGNED64: {
                buffer.putLong(((UnsignedLong)value).getUnsignedValue());
                break;
            }
            case SIGNED8: {
                buffer.putByte(((Byte)value).byteValue());
                break;
            }
            case SIGNED16: {
                buffer.putShort(((Short)value).shortValue());
                break;
            }
            case SIGNED32: {
                buffer.putInt(((Integer)value).intValue());
                break;
            }
            case SIGNED64: {
                buffer.putLong(((Long)value).longValue());
                break;
            }
            case MAC_ADDRESS: {
                final long v = ((MacAddress)value).getValue();
                // Reverses the read split: bits 47 to 32 go out as a short and the low 32 bits as
                // an int, six bytes in all. For example, 0x001A2B3C4D5E writes high 0x001A, then
                // low 0x2B3C4D5E.
                final short high = (short)((v >> 32) & 0xffff);
                final int low = (int)v;
                buffer.putShort(high);
                buffer.putInt(low);
                break;
            }
            case IPV4_ADDRESS: {
                buffer.putInt(((Ipv4Address)value).getValue());
                break;
            }
            case IPV6_ADDRESS: {
                buffer.put(((Ipv6Address)value).getValue());
                break;
            }
            case FLOAT64: {
                buffer.putDouble(((Double)value).doubleValue());
                break;
            }
            case FLOAT32: {
                buffer.putFloat(((Float)value).floatValue());
                break;
            }
            case BOOLEAN: {
                // true is written as 1 and false as 2, mirroring the read side.
                buffer.putByte(((Boolean)value).booleanValue() ? 1 : 2);
                break;
            }
            case STRING: {
                // The UTF-8 bytes are cut to length if longer and zero-filled if shorter. For
                // example, "ab" with length 4 writes 61 62 00 00; with length 1 it writes only 61,
                // because the negative pad skips the loop.
                byte[] data = value.toString().getBytes(Charsets.UTF_8);
                buffer.put(data, 0, Math.min(data.length, length));
                final int pad = length - data.length;
                for (int i = 0; i < pad; ++i) {
                    buffer.putByte(0);
                }
                break;
            }
            case OCTET_ARRAY:
            case BASIC_LIST: {
                // Both types share one byte path; a BasicList is written as its backing buffer.
                final ByteBuffer octetArray = (this == BASIC_LIST) ? ((BasicList)value).getByteBuffer() : (ByteBuffer)value;
                final int octetArrayLength = octetArray.length();
                // A longer source is cut to its first length bytes through a view, while a shorter
                // one is written whole and then zero-padded. For example, 3 bytes written with
                // length 5 add two zero bytes.
                final ByteBuffer view = (octetArrayLength <= length) ?
                        octetArray : octetArray.view(0, length);
                buffer.put(view);
                final int pad = length - octetArrayLength;
                for (int i = 0; i < pad; ++i) {
                    buffer.putByte(0);
                }
                break;
            }
            case DATE_TIME_SECONDS: {
                final DateTime dateTime = (DateTime)value;
                // The value's time unit must match the constant; a MILLIS DateTime passed as
                // DATE_TIME_SECONDS is rejected, not converted.
                if (dateTime.getTimeUnit() != DateTime.TimeUnit.SECONDS) {
                    final String msg = String.format(
                            "Wrong time unit. Expected %s but was %s.",
                            DateTime.TimeUnit.SECONDS,
                            dateTime.getTimeUnit());
                    throw new InvalidDataException(msg);
                }
                // The int cast keeps only the low 32 bits of the time. Because reading uses
                // getUnsignedInt, any value from 0 to 2^32-1 comes back unchanged.
                buffer.putInt((int)dateTime.getTime());
                break;
            }
            case DATE_TIME_MILLIS: {
                final DateTime dateTime = (DateTime)value;
                if (dateTime.getTimeUnit() != DateTime.TimeUnit.MILLIS) {
                    final String msg = String.format(
                            "Wrong time unit. Expected %s but was %s.",
                            DateTime.TimeUnit.MILLIS,
                            dateTime.getTimeUnit());
                    throw new InvalidDataException(msg);
                }
                buffer.putLong(dateTime.getTime());
                break;
            }
            case DATE_TIME_MICROS: {
                throw new UnsupportedOperationException("Not implemented yet: " + this);
            }
            case DATE_TIME_NANOS: {
                throw new UnsupportedOperationException("Not implemented yet: " + this);
            }
            default: {
                throw new RuntimeException("Unhandled IPFIX data type: " + this);
            }
        }
    }

    // ---------------------------------------------------------------------

    private class FieldDataTypeImpl<T> implements FieldDataType<T> {
        @Override
        public String getName() {
            return "IPFIX " + IpfixDataType.this.name();
        }

        @SuppressWarnings("unchecked")
        @Override
        public Class<T> getDataType() {
            return (Class<T>)IpfixDataType.this.dataType;
        }

        @Override
        public int getMinLength() {
            return IpfixDataType.this.minLength;
        }

        @Override
        public int getMaxLength() {
            return IpfixDataType.this.maxLength;
        }

        @Override
        public boolean isValidFieldLength(final int length) {
            return IpfixDataType.this.isValidFieldLength(length);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T readFieldValue(final ByteBuffer buffer,
                final int offset, final int length)
                throws InvalidDataException {
            return (T)IpfixDataType.this.readFieldValue(buffer, offset, length);
        }

        @Override
        public int getLength(final T value) {
            return IpfixDataType.this.getLength(value);
        }

        @Override
        public void writeFieldValue(final CursorByteBuffer buffer, final T value, final int length)
                throws InvalidDataException {
            IpfixDataType.this.writeFieldValue(buffer, value, length);
        }

        /**
         * Lets equals reach the other adapter's enclosing constant, which the FieldDataType
         * interface does not expose.
         */
        private IpfixDataType getIpfixDataType() {
            return IpfixDataType.this;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FieldDataTypeImpl)) return false;
            // Two adapters are equal exactly when they belong to the same constant; since each
            // constant creates only one adapter, this matches identity.
            return (IpfixDataType.this == ((FieldDataTypeImpl<?>)obj).getIpfixDataType());
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal adapters share a constant and therefore a hash.
            return IpfixDataType.this.hashCode();
        }

        @Override
        public String toString() {
            return "IpfixDataType.FieldDataType[" + IpfixDataType.this.name() + "]";
        }
    }
}
