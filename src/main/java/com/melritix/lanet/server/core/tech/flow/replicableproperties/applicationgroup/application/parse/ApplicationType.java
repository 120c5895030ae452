/*
 * Maps each supported value class to a text key and to the parser that converts that class to and
 * from text. A stored value can be read back by looking up either its key or its class.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.parse;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;

public enum ApplicationType {

    BYTE_BUFFER(ByteBuffer.class, "byteBuffer", new ByteBufferParser()),
    STRING(String.class, "string", new StringParser()),
    UNSIGNED_BYTE(UnsignedByte.class, "unsignedByte", new UnsignedByteParser()),
    UNSIGNED_INTEGER(UnsignedInteger.class, "unsignedInteger", new UnsignedIntegerParser());

    private String uniqueKey;
    private Class<?> clazz;
    private ApplicationTypeFileParser parser;

    ApplicationType(Class<?> clazz, String uniqueKey, ApplicationTypeFileParser parser) {

        this.uniqueKey = uniqueKey;
        this.clazz = clazz;
        this.parser = parser;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public Class<?> getType() {
        return clazz;
    }

    public ApplicationTypeFileParser getParser() {
        return parser;
    }

    /**
     * Scans all constants in order. An unknown key throws IllegalArgumentException, and a null key
     * throws NullPointerException from the equals call.
     */
    public static ApplicationType enumFromString(String uniqueKey) {
        for (ApplicationType identifier : values()) {
            if (uniqueKey.equals(identifier.getUniqueKey())) {
                return identifier;
            }
        }
        throw new IllegalArgumentException("No ApplicationIdentifier matches for key: " + uniqueKey);
    }

    /**
     * Matches by exact class equality. A subtype such as FixedByteBuffer.class finds no match and
     * throws, even though BYTE_BUFFER's parser produces values of that class.
     */
    public static ApplicationType enumFromType(Class<?> type) {
        for (ApplicationType identifier : values()) {
            if (type.equals(identifier.getType())) {
                return identifier;
            }
        }
        throw new IllegalArgumentException("No ApplicationIdentifier matches for type: " + type);
    }
}
