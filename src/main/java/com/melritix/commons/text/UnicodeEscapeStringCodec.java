package com.melritix.commons.text;

import com.melritix.commons.encoding.EncodingException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * A String encoding and decoding class for a set of character values using unicode character value escape sequencing.
 */
@Immutable
public final class UnicodeEscapeStringCodec implements StringCodec {

    /** Regular expression pattern matching an escape sequence. */
    private static final Pattern ESCAPE_SEQUENCE_PATTERN = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    /** Set of characters that will be encoded to escape sequences. */
    private final String encodedChars;

    /**
     * Creates a UnicodeEscapeCodec for encoding and decoding specific character values within a String using unicode
     * character value escape sequencing.
     *
     * @param encodedChars set of characters that will be encoded to escape sequences.
     */
    public UnicodeEscapeStringCodec(char[] encodedChars) {
        this(new String(encodedChars));
    }

    /**
     * Creates a UnicodeEscapeCodec for encoding and decoding specific character values within a String using unicode
     * character value escape sequencing.
     *
     * @param encodedChars set of characters that will be encoded to escape sequences.
     */
    public UnicodeEscapeStringCodec(String encodedChars) {
        if (encodedChars == null) {
            throw new IllegalArgumentException("encodedChars is null");
        }
        this.encodedChars = encodedChars.indexOf(0x5C) >= 0 ? encodedChars : encodedChars + '\\';
    }

    /**
     * Encode a string. All characters within the string that match one of the encoded characters will be converted to
     * their escape sequence format.
     *
     * @param s string to encode
     *
     * @return encoded string
     */
    @Override
    public String encode(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        int length = s.length();
        boolean contains = false;

        // First pass: if no character needs encoding, s itself is returned and no builder is
        // created.
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (encodedChars.indexOf(c) >= 0) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            return s;
        }

        // This capacity is only a guess. Each escape takes six characters, so the builder may
        // still grow.
        StringBuilder buf = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (encodedChars.indexOf(c) >= 0) {
                // Always four lowercase hex digits. A char is 16 bits, so every value fits.
                buf.append(String.format("\\u%04x", (int) c));
            } else {
                buf.append(c);
            }
        }

        return buf.toString();
    }

    /**
     * Decode a string. All character escape sequences within a string that match one of the encodedChars will be decoded
     * and converted to their character value.
     *
     * @param s string to decode
     *
     * @return decoded string
     */
    @Override
    public String decode(String s) throws EncodingException {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        // The pattern accepts both cases of hex, so uppercase escapes written elsewhere also
        // decode.
        Matcher matcher = ESCAPE_SEQUENCE_PATTERN.matcher(s);
        if (!matcher.find()) {
            return s;
        }

        StringBuilder buf = new StringBuilder(s.length());

        int lastEnd = 0;
        do {
            buf.append(s.substring(lastEnd, matcher.start()));

            char c = (char) Integer.parseInt(matcher.group(1), 16);
            // Only escapes for characters in the encoded set are decoded. Any other escape is
            // copied through as written.
            if (encodedChars.indexOf(c)>=0){
                buf.append(c);
            } else {
                buf.append(matcher.group(0));
            }

            lastEnd = matcher.end();
        } while (matcher.find(lastEnd));
        buf.append(s.substring(lastEnd));

        return buf.toString();
    }
}
