/*
 * Rebuilds objects from a TCP byte stream made of frames, each a 4-byte int length followed by
 * that many bytes of Java serialization holding one String. The bytes and the start offset persist
 * across receive calls, so a frame split over several reads is held until the rest of it arrives.
 */
package com.melritix.lanet.common.main.controller;

import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ReceiveBuffer {
    private static final Logger LOGGER = LogManager.getLogger();

    private ByteBuffer buffer = new ArrayExpandableByteBuffer();
    /**
     * Offset of the first byte not yet consumed; bytes before it belong to frames already decoded.
     */
    private int start = 0;

    public List<Object> receive(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        buffer.put(buffer.length(), data);
        List<Object> objects = new ArrayList<>();
        int objectLength;
        // Example: with 10 bytes buffered from start 0 and a length of 6, 10-0-4 = 6 is enough, so
        // one frame is taken and start becomes 10; a length of 7 waits for more data. The length
        // is read only once four bytes are present, because the && short-circuits.
        while (
                buffer.length()-start >= 4  && // room for at least the object length
                buffer.length()-start-4 >= (objectLength=buffer.getInt(start))  // room for at least one object
        ) {
            if (objectLength <= 0) {
                throw new IOException("illegal object length");
            }
            ByteBuffer view = buffer.view(
                    start+4,
                    objectLength
            );
            // advance start
            start += 4 + objectLength;
            // handle object
            {
                InputStream in = new ByteArrayInputStream(view.toByteArray());
                ObjectInputStream oin = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only String may be deserialized and proxy classes are refused, so any
                        // other payload fails with InvalidClassException.
                        if (!String.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected message type");
                        }
                        return super.resolveClass(desc);
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("unexpected message type");
                    }
                };
                objects.add(oin.readObject());
                // Each frame must hold exactly one object; trailing bytes are an error.
                if (in.read() != -1) {
                    throw new IOException("expected end-of-stream");
                }
            }
        }
        if (start == buffer.length()) {
            buffer.clear();
            start = 0;
        } else if (start >= 16 * 1024) {
            ByteBuffer newBuffer = new ArrayExpandableByteBuffer();
            buffer.putTo(
                    start,
                    newBuffer,
                    0,
                    buffer.length() - start
            );
            buffer = newBuffer;
            start = 0;
        }
        return objects;
    }
}
