/*
 * Writes a PropNode tree to a byte stream and reads it back, depth first: each node is its name, a
 * property count, each key with a one-byte type code and value, then a child count and each
 * child's record. Type codes come from the nested enum, tried in declaration order; values of
 * other types go through Java object serialization only when the allowSerialization flag set at
 * construction is true, and reading rejects that code otherwise. Reading rebuilds the tree by
 * creating a PropNodeImpl root and attaching children with addChild. The writer flushes but never
 * closes the caller's stream, and the reader closes only its own wrapper around a
 * NonClosingInputStream.
 */
package com.melritix.commons.propnode;

import com.melritix.commons.io.NonClosingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Binary {@linkplain PropNodeSerializer} implementation. The given
 * {@linkplain InputStream} and {@linkplain OutputStream} are wrapped in an
 * {@linkplain ObjectInputStream} and {@linkplain ObjectOutputStream}; each
 * property value is written as a type code followed by the value.
 */
public class BinaryPropNodeSerializer implements PropNodeSerializer {
    /**
     * Determines whether serialization/deserialization is enabled.
     * 
     * The current implementation of {@link TypedObjectSerializer#OBJECT} does
     * not check if the type is {@link java.io.Serializable}.
     */
    private final boolean allowSerialization;

    /**
     * Constructs a new instance with the specified flag to enable or disable
     * serialization/deserialization.
     * 
     * @param allowSerialization true to enable serialization/deserialization;
     *            otherwise, false
     */
    public BinaryPropNodeSerializer(final boolean allowSerialization) {
        // The flag is fixed for the instance and passed down to every write and read call.
        this.allowSerialization = allowSerialization;
    }

    @Override
    public void write(final OutputStream out, final PropNode root) throws IOException {
        write(out, root, allowSerialization);
    }

    @Override
    public PropNode read(final InputStream in) throws IOException {
        return read(in, allowSerialization);
    }

    private static void write(final OutputStream out, final PropNode node, final boolean allowSerialization) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        // A fresh ObjectOutputStream writes its stream header first, so read() must likewise wrap
        // the input once, consuming that header before the root record.
        ObjectOutputStream oos = new ObjectOutputStream(out);

        write(oos, node, allowSerialization);

        oos.flush(); // flush, don't close: the caller owns the underlying stream
    }

    private static void write(final ObjectOutputStream out, final PropNode node, final boolean allowSerialization) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("out is null");
        }

        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        // E.g. a node "a" with x = Integer 5 and no children writes "a", 1, "x", code 2, 5, 0.
        // writeUTF throws UTFDataFormatException for strings longer than 65535 bytes in modified
        // UTF-8, which applies to names, keys and string values.
        out.writeUTF(node.getName());

        // The count is written before iterating, so the reader's loop depends on getPropertyCount
        // matching the number of entries propertyEntryIterator yields.
        out.writeInt(node.getPropertyCount());

        Iterator<Map.Entry<String, Object>> iter = node.propertyEntryIterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();

            out.writeUTF(entry.getKey());

            writeTypedObject(out, entry.getValue(), allowSerialization);
        }

        out.writeInt(node.getChildCount());

        // Children are written in the node's iteration order, and the reader adds them back in the
        // same order.
        for (PropNode child : node) {
            write(out, child, allowSerialization); // recursion
        }
    }

    private static void writeTypedObject(final ObjectOutputStream out, final Object value, final boolean allowSerialization) throws IOException {
        // the first serializer that accepts the value wins, so the more
        // specific serializers must come before OBJECT
        for (TypedObjectSerializer serializer : TypedObjectSerializer.values()) {
            // E.g. an Integer fails the BYTE and SHORT checks and is taken by INTEGER with code 2;
            // a null value makes the first canWrite throw IllegalArgumentException after its key
            // has already been written.
            if (serializer.canWrite(value, allowSerialization)) {
                // The type code precedes the value so readTypedObject can choose the matching
                // reader.
                out.writeByte(serializer.getTypeCode());

                serializer.write(out, value);

                return;
            }
        }

        // no serializer accepted the value, e.g. an unsupported type while
        // serialization is disabled
        throw new IOException("couldn't write unsupported type: "
            + value.getClass());
    }

    private static PropNode read(final InputStream in, final boolean allowSerialization) throws IOException {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }

        // the caller owns the underlying stream
        ObjectInputStream ois = new ObjectInputStream(new NonClosingInputStream(in));
        // A null parent makes this call create the root as a new PropNodeImpl.
        PropNode node = read(ois, null, allowSerialization);

        ois.close(); // close since we created the object stream wrapper

        return node;
    }

    private static PropNode read(final ObjectInputStream in, final PropNode parent, final boolean allowSerialization) throws IOException {
        // Names and keys are interned, so strings that repeat across a large tree share one
        // instance.
        String name = in.readUTF().intern();
        // Each child is attached through addChild(name) on its parent as soon as it is read, so
        // the tree is built top-down in stream order.
        PropNode node = (parent != null) ? parent.addChild(name) : new PropNodeImpl(name);
        int propertyCount = in.readInt();

        // A zero or negative count reads no properties.
        for (int i = 0; i < propertyCount; i++) {
            String propName = in.readUTF().intern();
            Object o = readTypedObject(in, allowSerialization);

            node.putProperty(propName, o);
        }

        int childCount = in.readInt();

        for (int i = 0; i < childCount; i++) {
            read(in, node, allowSerialization); // recursion
        }

        return node;
    }

    private static Object readTypedObject(final ObjectInputStream in, final boolean allowSerialization) throws IOException {
        // An unknown code makes getEnumForTypeCode throw IllegalArgumentException, which is
        // unchecked, not IOException.
        byte typeCode = in.readByte();
        TypedObjectSerializer serializer = TypedObjectSerializer.getEnumForTypeCode(typeCode);

        // The check comes after reading the code and before reading the value, so a reader with
        // the flag off stops before readObject runs; all other codes are always read.
        if (!allowSerialization && (serializer == TypedObjectSerializer.OBJECT)) {
            // reject Java-serialized values unless serialization is enabled
            throw new IOException("serialized object not supported"); 
        }

        return serializer.read(in);
    }

    /**
     * Each constant pairs a wire code with the class it accepts; declaration order matters because
     * writeTypedObject tries them in values() order and OBJECT, when enabled, accepts any value.
     */
    private enum TypedObjectSerializer {
        BYTE((byte) 0, Byte.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                // The ClassCastException arises only when write is called without a matching
                // canWrite, since writeTypedObject checks canWrite first; the other constants
                // follow the same pattern.
                try {
                    out.writeByte(((Byte) o).byteValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a byte");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Byte.valueOf(in.readByte());
            }
        },
        SHORT((byte) 1, Short.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeShort(((Short) o).shortValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a short");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Short.valueOf(in.readShort());
            }
        },
        INTEGER((byte) 2, Integer.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeInt(((Integer) o).intValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not an integer");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Integer.valueOf(in.readInt());
            }
        },
        LONG((byte) 3, Long.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeLong(((Long) o).longValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a long");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Long.valueOf(in.readLong());
            }
        },
        FLOAT((byte) 4, Float.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeFloat(((Float) o).floatValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a float");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Float.valueOf(in.readFloat());
            }
        },
        DOUBLE((byte) 5, Double.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeDouble(((Double) o).doubleValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a double");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Double.valueOf(in.readDouble());
            }
        },
        BOOLEAN((byte) 6, Boolean.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeBoolean(((Boolean) o).booleanValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a boolean");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Boolean.valueOf(in.readBoolean());
            }
        },
        CHARACTER((byte) 7, Character.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeChar(((Character) o).charValue());
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a character");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                return Character.valueOf(in.readChar());
            }
        },
        STRING((byte) 8, String.class) {
            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                try {
                    out.writeUTF((String) o);
                } catch (ClassCastException cce) {
                    throw new IllegalArgumentException("o is not a string");
                }
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                // Interned on read, like names and keys.
                return in.readUTF().intern();
            }
        },
        /**
         * (byte) 0x80 is -128 as a signed byte, the same value readByte returns for it, so
         * getEnumForTypeCode matches it.
         */
        OBJECT((byte) 0x80, Object.class) {
            // wraps Java serialization
            @Override
            public boolean canWrite(final Object o, final boolean allowSerialization) {
                // Replaces the class and null checks with the flag alone; a value that is not
                // Serializable then fails inside writeObject with NotSerializableException.
                return allowSerialization; // can serialize any object
            }

            @Override
            public void write(final ObjectOutputStream out, final Object o) throws IOException {
                out.writeObject(o);
            }

            @Override
            public Object read(final ObjectInputStream in) throws IOException {
                try {
                    // ClassNotFoundException is wrapped so callers deal with IOException only.
                    return in.readObject();
                } catch (ClassNotFoundException cnfe) {
                    throw new IOException("failed to read object", cnfe);
                }
            }
        };
        private final byte typeCode;

        private final Class<?> type;

        private TypedObjectSerializer(final byte typeCode, final Class<?> type) {
            this.typeCode = typeCode;
            this.type = type;
        }

        public byte getTypeCode() {
            return typeCode;
        }

        /**
         * Accepts the value when its runtime class is type or a subclass of it; for the final
         * wrapper classes and String that means an exact match.
         */
        public boolean canWrite(final Object o, final boolean allowSerialization) {
            if (o == null) {
                throw new IllegalArgumentException("o is null");
            }

            return type.isAssignableFrom(o.getClass());
        }

        public abstract void write(ObjectOutputStream out, Object o) throws IOException;

        public abstract Object read(ObjectInputStream in) throws IOException;

        /**
         * Linear scan over the constants; the first one whose code matches is returned.
         */
        public static TypedObjectSerializer getEnumForTypeCode(final byte typeCode) {
            for (TypedObjectSerializer serializer : values()) {
                if (serializer.getTypeCode() == typeCode) {
                    return serializer;
                }
            }

            throw new IllegalArgumentException("no serializer for type code: " + typeCode);
        }
    }
}
