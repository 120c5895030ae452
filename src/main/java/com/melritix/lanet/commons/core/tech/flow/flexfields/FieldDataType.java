/*
 * Defines how values of one Java type are decoded from a region of a byte buffer and encoded into
 * a cursor buffer, along with the field lengths the type allows.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;

import java.io.Serializable;

/**
 * Data type of a field: reads and writes field values from and to byte buffers.
 */
public interface FieldDataType<T> extends Serializable {

    String getName();

    Class<T> getDataType();

    int getMinLength();

    int getMaxLength();

    boolean isValidFieldLength(int fieldLength);

    default T readFieldValue(ByteBuffer byteBuffer) throws InvalidDataException {
        // Reads the whole buffer as one field, starting at offset 0 and using the buffer's full
        // length as the field length.
        return readFieldValue(byteBuffer, 0, byteBuffer.length());
    }

    T readFieldValue(ByteBuffer byteBuffer, int offset, int fieldLength) throws InvalidDataException;

    int getLength(T value);

    void writeFieldValue(CursorByteBuffer byteBuffer, T value, int fieldLength) throws InvalidDataException;
}
