package com.melritix.lanet.commons.core.nfstore.flex;

import com.melritix.commons.io.buffer.ByteBuffer;

/**
 * Converts between numbers and the big-endian byte arrays that flex flow field values hold. When
 * reading, a shorter array is zero-extended and a longer one keeps only its low-order bytes; a null
 * or empty array reads as 0.
 */
public final class FFDataHelper {

    private FFDataHelper() {
    }

    public static byte[] shortToByteArray(int value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    public static short byteArrayToShort(byte[] bytes) {
        return (short) byteArrayToLong(bytes);
    }

    public static int byteArrayToInt(byte[] bytes) {
        return (int) byteArrayToLong(bytes);
    }

    public static long byteArrayToLong(byte[] bytes) {
        long value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                value = (value << 8) | (b & 0xff);
            }
        }
        return value;
    }

    public static int byteBufferToInt(ByteBuffer buffer) {
        return (int) byteBufferToLong(buffer);
    }

    public static long byteBufferToLong(ByteBuffer buffer) {
        long value = 0;
        if (buffer != null) {
            for (int i = 0; i < buffer.length(); i++) {
                value = (value << 8) | (buffer.getByte(i) & 0xff);
            }
        }
        return value;
    }
}
