/*
 * Holds one instance each of six serializers, for void, unit, byte, integer, string and buffer
 * values, created once when the class loads and reused by every caller.
 */
package com.melritix.commons.io.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.Unit;

/**
 * Shared instances of the stateless serializers.
 */
public final class Serializers {

    public static final Serializer<Void> VOID_SERIALIZER = new VoidSerializer();
    public static final Serializer<Unit> UNIT_SERIALIZER = new UnitSerializer();
    public static final Serializer<Byte> BYTE_SERIALIZER = new ByteSerializer();
    public static final Serializer<Integer> INTEGER_SERIALIZER = new IntegerSerializer();
    public static final Serializer<String> STRING_SERIALIZER = new StringSerializer();
    public static final Serializer<ByteBuffer> BYTE_BUFFER_SERIALIZER = new ByteBufferSerializer();

    /**
     * The class is a holder of constants, so a private constructor keeps it from being
     * instantiated.
     */
    private Serializers() {
        /* Prevent instantiation. */
    }
}
