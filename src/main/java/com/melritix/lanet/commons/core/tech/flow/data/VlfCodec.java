/*
 * Decodes a VlfLayout at a buffer offset and encodes input bytes into a cursor output; either may
 * throw InvalidDataException.
 */
package com.melritix.lanet.commons.core.tech.flow.data;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

public interface VlfCodec {
    VlfLayout decodeLayout(ByteBuffer in, int offset) throws InvalidDataException;
    void encode(ByteBuffer in, CursorByteBuffer out) throws InvalidDataException;
}
