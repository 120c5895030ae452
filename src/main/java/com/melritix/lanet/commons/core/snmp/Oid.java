package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.ex.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An SNMP object identifier: a sequence of unsigned 32-bit subidentifiers, written in dotted form
 * with a leading dot, e.g. ".1.3.6.1.2.1.1.3". An Oid may also be a fragment such as a table index
 * (".5.10"), and may be empty after its subidentifiers are removed.
 * <p>
 * The subidentifiers are kept in encoded form (see {@link Encoder}), which keeps the many OIDs held
 * as map keys small; equality and hash code work on the encoded bytes.
 */
@Immutable
public final class Oid implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final long MAX_SUBIDENTIFIER = 0xFFFFFFFFL;

    private final byte[] encoded;
    private final int size;

//------------------------------------------------------------------------------
//    Encoder
//------------------------------------------------------------------------------

    /**
     * Encodes subidentifiers, in the order added, base 128 with the most significant group first;
     * every byte but the last of a subidentifier has its high bit set. Subidentifiers are taken as
     * unsigned 32-bit values, so a negative int stands for a value above 2^31 - 1.
     */
    public static final class Encoder {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public Encoder addSubidentifier(int subidentifier) {
            final long value = subidentifier & MAX_SUBIDENTIFIER;
            int shift = 28;
            while (shift > 0 && (value >>> shift) == 0) {
                shift -= 7;
            }
            for (; shift > 0; shift -= 7) {
                bytes.write((int) (((value >>> shift) & 0x7F) | 0x80));
            }
            bytes.write((int) (value & 0x7F));
            return this;
        }

        public byte[] getEncoded() {
            return bytes.toByteArray();
        }
    }

//------------------------------------------------------------------------------
//    Construction
//------------------------------------------------------------------------------

    public Oid(int... subidentifiers) {
        if (subidentifiers == null) {
            throw new IllegalArgumentException("subidentifiers is null");
        }
        final Encoder encoder = new Encoder();
        for (int subidentifier : subidentifiers) {
            encoder.addSubidentifier(subidentifier);
        }
        this.encoded = encoder.getEncoded();
        this.size = subidentifiers.length;
    }

    public Oid(Integer[] subidentifiers) {
        if (subidentifiers == null) {
            throw new IllegalArgumentException("subidentifiers is null");
        }
        final Encoder encoder = new Encoder();
        for (Integer subidentifier : subidentifiers) {
            if (subidentifier == null) {
                throw new IllegalArgumentException("subidentifier is null");
            }
            encoder.addSubidentifier(subidentifier);
        }
        this.encoded = encoder.getEncoded();
        this.size = subidentifiers.length;
    }

    /**
     * Parses the dotted form, with or without the leading dot.
     *
     * @throws IllegalArgumentException if the text is not a valid OID
     */
    public Oid(String text) {
        this(parseSubidentifiersUnchecked(text));
    }

    private Oid(byte[] encoded, int size) {
        this.encoded = encoded;
        this.size = size;
    }

    /**
     * Parses the dotted form, with or without the leading dot: ".1.3.6.1" and "1.3.6.1" give the
     * same Oid. Each subidentifier must be a decimal number from 0 to 4294967295.
     */
    public static Oid parse(String text) throws ParseException {
        return new Oid(parseSubidentifiers(text));
    }

    private static int[] parseSubidentifiersUnchecked(String text) {
        try {
            return parseSubidentifiers(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static int[] parseSubidentifiers(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("oid is null");
        }
        final String trimmed = text.trim();
        final int start = trimmed.startsWith(".") ? 1 : 0;
        if (trimmed.length() <= start) {
            throw new ParseException("oid is empty: '" + text + "'", 0);
        }

        final String[] parts = trimmed.substring(start).split("\\.", -1);
        final int[] subidentifiers = new int[parts.length];
        int offset = start;
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i];
            if (part.isEmpty() || part.length() > 10) {
                throw new ParseException("invalid subidentifier '" + part + "' in oid '" + text + "'", offset);
            }
            long value = 0;
            for (int j = 0; j < part.length(); j++) {
                final char c = part.charAt(j);
                if (c < '0' || c > '9') {
                    throw new ParseException("invalid subidentifier '" + part + "' in oid '" + text + "'", offset + j);
                }
                value = value * 10 + (c - '0');
            }
            if (value > MAX_SUBIDENTIFIER) {
                throw new ParseException("subidentifier " + part + " out of range in oid '" + text + "'", offset);
            }
            subidentifiers[i] = (int) value;
            offset += part.length() + 1;
        }
        return subidentifiers;
    }

//------------------------------------------------------------------------------
//    Access
//------------------------------------------------------------------------------

    public int size() {
        return size;
    }

    /**
     * The subidentifier at index, counting from 0 at the head.
     */
    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(String.format("index %s not in range [0, %s)", index, size));
        }
        int value = 0;
        int current = 0;
        for (byte b : encoded) {
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (current == index) {
                    return value;
                }
                current++;
                value = 0;
            }
        }
        throw new IllegalStateException("corrupt encoding");
    }

    /**
     * The subidentifier at indexFromEnd, counting from 0 at the tail: getLast(0) is the last one,
     * getLast(1) the one before it.
     */
    public int getLast(int indexFromEnd) {
        return get(size - 1 - indexFromEnd);
    }

    public int last() {
        if (size == 0) {
            throw new IllegalStateException("oid is empty");
        }
        return getLast(0);
    }

    public int[] toIntegers() {
        final int[] subidentifiers = new int[size];
        int value = 0;
        int index = 0;
        for (byte b : encoded) {
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                subidentifiers[index++] = value;
                value = 0;
            }
        }
        return subidentifiers;
    }

    public List<Integer> asCollection() {
        final List<Integer> list = new ArrayList<>(size);
        for (int subidentifier : toIntegers()) {
            list.add(subidentifier);
        }
        return Collections.unmodifiableList(list);
    }

    public boolean startsWith(Oid prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix is null");
        }
        // Every subidentifier ends with a byte whose high bit is clear, so a byte prefix that ends
        // a subidentifier is a subidentifier prefix.
        if (prefix.encoded.length > encoded.length) {
            return false;
        }
        for (int i = 0; i < prefix.encoded.length; i++) {
            if (encoded[i] != prefix.encoded[i]) {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(Oid suffix) {
        if (suffix == null) {
            throw new IllegalArgumentException("suffix is null");
        }
        final int start = encoded.length - suffix.encoded.length;
        if (start < 0) {
            return false;
        }
        // The suffix must begin on a subidentifier boundary: 0x81 0x00 (128) ends with 0x00 (0),
        // but .128 does not end with .0.
        if (start > 0 && (encoded[start - 1] & 0x80) != 0) {
            return false;
        }
        for (int i = 0; i < suffix.encoded.length; i++) {
            if (encoded[start + i] != suffix.encoded[i]) {
                return false;
            }
        }
        return true;
    }

//------------------------------------------------------------------------------
//    Derived OIDs
//------------------------------------------------------------------------------

    /**
     * The subidentifiers from index from (inclusive) to index to (exclusive).
     */
    public Oid subOid(int from, int to) {
        if (from < 0 || to > size || from > to) {
            throw new IndexOutOfBoundsException(String.format("range [%s, %s) not within [0, %s]", from, to, size));
        }
        return new Oid(Arrays.copyOfRange(toIntegers(), from, to));
    }

    /**
     * This Oid without its first n subidentifiers.
     */
    public Oid dropN(int n) {
        return subOid(n, size);
    }

    /**
     * This Oid without its last n subidentifiers.
     */
    public Oid dropLastN(int n) {
        return subOid(0, size - n);
    }

    public Oid dropLast() {
        return dropLastN(1);
    }

    /**
     * The last n subidentifiers.
     */
    public Oid takeLastN(int n) {
        return subOid(size - n, size);
    }

    /**
     * What follows the given head, e.g. .1.3.6.1.2.5.7 without .1.3.6.1.2 is .5.7.
     *
     * @throws IllegalArgumentException if this Oid does not start with head
     */
    public Oid removeHead(Oid head) {
        if (!startsWith(head)) {
            throw new IllegalArgumentException(format() + " does not start with " + head.format());
        }
        return new Oid(Arrays.copyOfRange(encoded, head.encoded.length, encoded.length), size - head.size);
    }

    /**
     * What precedes the given tail.
     *
     * @throws IllegalArgumentException if this Oid does not end with tail
     */
    public Oid removeTail(Oid tail) {
        if (!endsWith(tail)) {
            throw new IllegalArgumentException(format() + " does not end with " + tail.format());
        }
        return new Oid(Arrays.copyOf(encoded, encoded.length - tail.encoded.length), size - tail.size);
    }

    public Oid append(int subidentifier) {
        final byte[] tail = new Encoder().addSubidentifier(subidentifier).getEncoded();
        return append(tail, 1);
    }

    public Oid append(Oid tail) {
        if (tail == null) {
            throw new IllegalArgumentException("tail is null");
        }
        return append(tail.encoded, tail.size);
    }

    private Oid append(byte[] tailEncoded, int tailSize) {
        final byte[] result = Arrays.copyOf(encoded, encoded.length + tailEncoded.length);
        System.arraycopy(tailEncoded, 0, result, encoded.length, tailEncoded.length);
        return new Oid(result, size + tailSize);
    }

//------------------------------------------------------------------------------
//    Text
//------------------------------------------------------------------------------

    /**
     * The dotted form with a leading dot, e.g. ".1.3.6.1"; subidentifiers are printed unsigned.
     * An empty Oid gives "".
     */
    public String format() {
        final StringBuilder sb = new StringBuilder(encoded.length * 3);
        for (int subidentifier : toIntegers()) {
            sb.append('.').append(Integer.toUnsignedString(subidentifier));
        }
        return sb.toString();
    }

    public String getDisplayName() {
        return format();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Oid)) {
            return false;
        }
        return Arrays.equals(encoded, ((Oid) o).encoded);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoded);
    }

    @Override
    public String toString() {
        return format();
    }
}
