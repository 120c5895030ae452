package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

/**
 * Converts one value to and from bytes with no framing: fromBytes takes the entire buffer as one
 * value. Fixed-size implementations report their byte count and reject buffers of any other
 * length. Variable-size ones report 0.
 */
public interface Serializer<T> {

    /**
     * Get the size in bytes needed to serialize the object.
     * <p/>
     * If size is unknown or not fixed by the implementation, this returns 0
     *
     * @return the size in bytes of the object or 0 for unknown
     */
    int getSerializedSize();

    /**
     * Get the serialized size of a T instance.
     *
     * @param object the object to serialize
     *
     * @return the serialized size of the object
     */
    int getSerializedSize(T object);

    /**
     * Convert an object into its bytes representation.
     *
     * @param buffer a <code>CursorByteBuffer</code> used to store the object bytes.
     * @param object The object to convert
     */
    void toBytes(CursorByteBuffer buffer, T object);

    /**
     * Convert an object into its bytes representation.
     *
     * @param object The object to convert
     *
     * @return the <code>ByteBuffer</code> representing the object
     */
    ByteBuffer toBytes(T object);

    /**
     * Convert a byte buffer to an object.
     *
     * @param buffer a <code>ByteBuffer</code> containing the object bytes.
     *
     * @return the object instance
     *
     * @throws SerializationException if serialization failed.
     */
    T fromBytes(ByteBuffer buffer) throws SerializationException;
}
