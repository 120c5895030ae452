/*
 * Decodes IPFIX integer and float fields sent in reduced size, and reads and writes the length
 * prefix of variable-length fields. Each reduced reader picks a byte split from the length, takes
 * the most significant part from the lowest offset and ORs the parts together. Signed types read
 * that top part signed so the sign extends, and unsupported lengths throw InvalidDataException.
 * decodeVlfLayout and encodeVlfLayout handle the same 1- or 3-byte prefix, and
 * readVariableLengthFieldValue chains the decoder to an info element's reader.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.VlfLayout;

import java.nio.BufferUnderflowException;

public class IpfixDataTypeUtils {
    /**
     * Static helpers only; no instances are created.
     */
    private IpfixDataTypeUtils() {
    }

    public static short readReducibleUnsignedShort(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                // The unsigned byte is widened into the short, so 0xC8 gives 200 rather than -56.
                return (short)buffer.getUnsignedByte(offset);
            }
            case 2: {
                // Two bytes fill the short completely, so values of 32768 and above come back
                // negative as raw 16-bit patterns.
                return buffer.getShort(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.UNSIGNED16));
            }
        }
    }

    public static int readReducibleUnsignedInt(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                return buffer.getUnsignedByte(offset);
            }
            case 2: {
                return buffer.getUnsignedShort(offset);
            }
            case 3: {
                // Three bytes split into a 1-byte high part and an unsigned 2-byte low part. For
                // example, bytes 01 02 03 give 0x01 << 16 | 0x0203 = 66051.
                final int high = buffer.getUnsignedByte(offset);
                final int low = buffer.getUnsignedShort(offset + 1);
                return (high << 16) | low;
            }
            case 4: {
                // A full 4-byte field returns the raw int, which is negative when the top bit is
                // set.
                return buffer.getInt(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.UNSIGNED32));
            }
        }
    }

    public static long readReducibleUnsignedLong(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                return buffer.getUnsignedByte(offset);
            }
            case 2: {
                return buffer.getUnsignedShort(offset);
            }
            case 3: {
                final int high = buffer.getUnsignedByte(offset);
                final int low = buffer.getUnsignedShort(offset + 1);
                return (high << 16) | low;
            }
            case 4: {
                return buffer.getUnsignedInt(offset);
            }
            case 5: {
                // Odd splits put the 1- or 2-byte high part at the lowest offset. For example, 5
                // bytes 01 00 00 00 02 give 1 << 32 | 2 = 4294967298.
                final long high = buffer.getUnsignedByte(offset);
                final long low = buffer.getUnsignedInt(offset + 1);
                return (high << 32) | low;
            }
            case 6: {
                final long high = buffer.getUnsignedShort(offset);
                final long low = buffer.getUnsignedInt(offset + 2);
                return (high << 32) | low;
            }
            case 7: {
                final long high = buffer.getUnsignedByte(offset);
                final long mid = buffer.getUnsignedShort(offset + 1);
                // Seven bytes split as 1 + 2 + 4: the high part is shifted by 48, the middle by
                // 32, and the low part is kept as is.
                final long low = buffer.getUnsignedInt(offset + 3);
                return (high << 48) | (mid << 32) | low;
            }
            case 8: {
                return buffer.getLong(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.UNSIGNED64));
            }
        }
    }

    public static short readReducibleShort(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                // The signed byte sign-extends, so 0xFF gives -1 rather than 255.
                return buffer.getByte(offset);
            }
            case 2: {
                return buffer.getShort(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.SIGNED16));
            }
        }
    }

    public static int readReducibleInt(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                return buffer.getByte(offset);
            }
            case 2: {
                return buffer.getShort(offset);
            }
            case 3: {
                // Only the top byte is read signed, so its sign spreads through the upper bits.
                // For example, bytes FF 00 01 give -1 << 16 | 1 = -65535, the 24-bit
                // two's-complement value.
                final int high = buffer.getByte(offset);
                final int low = buffer.getUnsignedShort(offset + 1);
                return (high << 16) | low;
            }
            case 4: {
                return buffer.getInt(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.SIGNED32));
            }
        }
    }

    public static long readReducibleLong(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 1: {
                return buffer.getByte(offset);
            }
            case 2: {
                return buffer.getShort(offset);
            }
            case 3: {
                final int high = buffer.getByte(offset);
                final int low = buffer.getUnsignedShort(offset + 1);
                // The int result sign-extends when widened to long, so this case matches the
                // 3-byte case of readReducibleInt.
                return (high << 16) | low;
            }
            case 4: {
                return buffer.getInt(offset);
            }
            case 5: {
                // The high part is read signed and widened to long before shifting, so its sign
                // carries into every bit above the field.
                final long high = buffer.getByte(offset);
                final long low = buffer.getUnsignedInt(offset + 1);
                return (high << 32) | low;
            }
            case 6: {
                final long high = buffer.getShort(offset);
                final long low = buffer.getUnsignedInt(offset + 2);
                return (high << 32) | low;
            }
            case 7: {
                final long high = buffer.getByte(offset);
                final long mid = buffer.getUnsignedShort(offset + 1);
                final long low = buffer.getUnsignedInt(offset + 3);
                return (high << 48) | (mid << 32) | low;
            }
            case 8: {
                return buffer.getLong(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.SIGNED64));
            }
        }
    }

    public static double readReducibleDouble(final ByteBuffer buffer, final int offset, final int length)
            throws InvalidDataException {
        switch (length) {
            case 4: {
                // A 4-byte field is read as a float and widened to double without loss; every
                // other length except 8 is rejected.
                return buffer.getFloat(offset);
            }
            case 8: {
                return buffer.getDouble(offset);
            }
            default: {
                throw new InvalidDataException(
                        String.format("invalid length %s for ipfix data type %s",
                                length, IpfixDataType.FLOAT64));
            }
        }
    }

    /**
     * Reads a variable-length prefix at position. A first byte below 255 is the data length
     * itself, with the data starting 1 byte later. A first byte of 255 is a marker followed by a
     * 2-byte length, with the data starting 3 bytes later. For example, 05 gives total 6, offset 1
     * and data length 5; FF 01 2C gives data length 300, offset 3 and total 303.
     */
    public static VlfLayout decodeVlfLayout(final ByteBuffer buffer, final int position)
            throws InvalidDataException {
        try {
            int dataLength = buffer.getUnsignedByte(position);

            int dataOffset;
            if (dataLength != 255) {
                dataOffset = 1; // length fits into byte
            } else {
                // 0xff marker: length follows as unsigned short
                dataOffset = 3;
                dataLength = buffer.getUnsignedShort(position + 1);
            }

            final int length = dataOffset + dataLength;
            // The whole field, prefix included, must lie inside the buffer; for example, position
            // 10 with total 303 needs at least 313 bytes.
            if (position + length > buffer.length()) {
                throw new InvalidDataException(
                        String.format(
                        "variable-length field position/length out of bounds: " +
                                "%s + %s > %s",
                                position, length, buffer.length()));
            }
            return new VlfLayout(length, dataOffset, dataLength);
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException(
                    "buffer underflow decoding length of variable-length field",
                    bue);
        }
    }

    public static void encodeVlfLayout(final ByteBuffer fieldData, final CursorByteBuffer dest)
            throws InvalidDataException {
        if (fieldData == null) throw new IllegalArgumentException(
                "fieldData is null");
        if (dest == null) throw new IllegalArgumentException(
                "dest is null");
        final int length = fieldData.length();
        // Lengths up to 0xFFFF fit the 2-byte form; 0x10000 or more throws before anything is
        // written to dest.
        if (length > 0xFFFF) {
            throw new InvalidDataException(
                    String.format("length must not exceed 0xffff bytes; was: %x", length));
        }
        // 255 itself needs the long form, because a lone 255 byte is the marker. For example, 254
        // is written as a single byte, while 255 is written as the marker followed by 255 as a
        // short.
        if (length < 255) {
            dest.putByte(length);
        } else {
            dest.putByte(255);
            dest.putShort(length);
        }
        // The payload follows the prefix directly, so decodeVlfLayout run at the prefix's position
        // returns this length as the data length.
        dest.put(fieldData);
    }

    /**
     * Expects the buffer to begin at the field's length prefix: the layout is decoded at offset 0,
     * and the element reads its value starting just past the prefix. After the null checks, any
     * info element that is not IPFIX throws IllegalArgumentException.
     */
    public static <T> T readVariableLengthFieldValue(final InfoElement<T> infoElement, final ByteBuffer buffer)
            throws InvalidDataException {
        ValidationUtils.checkNull(infoElement);
        ValidationUtils.checkNull(buffer);

        if (infoElement.getInfoElementType() != InfoElementType.IPFIX) {
            throw new IllegalArgumentException("Not IPFIX info element type");
        }

        final VlfLayout vlfLayout = decodeVlfLayout(buffer, 0);
        return infoElement.readFieldValue(
                buffer, vlfLayout.getDataOffset(), vlfLayout.getDataLength());
    }
}
