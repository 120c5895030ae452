/*
 * Holds an immutable 16-byte IPv6 address and converts it to and from text. Parsing tries four
 * regular-expression forms in a fixed order: full, zero-compressed, IPv4-mapped, then sixteen
 * two-digit bytes. Each form has its own parser that fills a fresh 16-byte array. Constructors
 * copy the bytes, precompute the hash and derive an embedded IPv4 address when the bytes have the
 * ::ffff:a.b.c.d layout. Formatting, ordering and the bit operations all read that one array, and
 * a shared LRU cache keyed by address bytes remembers the text each successful parse started from.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.collection.CacheMap;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.LruCacheMap;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of an IP version 6 internet protocol address.
 *
 */
@Immutable
public final class Ipv6Address extends IpAddress {

    /**
     * Method of formatting the IPv6 address.
     */
    public enum FormatStyle {
        /** Format as the full 128 bit hexadecimal value. */
        FULL,
        /** Format as the full 128 bit hexadecimal value with leading zeros stripped. */
        NO_LEADING_ZEROS,
        /** Format as the full 128 bit hexadecimal value but strip long groupings of zeroes with a '::'.. */
        COMPRESS_ZEROS,
        /** Format as the plain IPv4 address when this address is IPv4-mapped; otherwise as {@link #FULL}. */
        IPV4_AS_IPV4_FORMAT
    }

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Because this is false, every trace block in the class is skipped whatever the logger level
     * is.
     */
    private static final boolean ENABLE_DEBUG_LOGGING = false;

    private static final int DEFAULT_MAX_ENTRIES = 5000;
    /**
     * The cache is shared by all threads through a synchronized wrapper and is filled by the
     * parsers with the exact input text. The format methods consult it before building a string.
     */
    private static final CacheMap<ImmutableByteBuffer, String> intToNameCache = CollectionUtils.synchronizedCacheMap(new LruCacheMap<>(DEFAULT_MAX_ENTRIES));

    /**
     * Delegates to the cache's own resize; existing entries and other instances are not touched
     * here.
     */
    public static void setMaxCacheEntries(final int maxEntries) {
        intToNameCache.resize(maxEntries);
    }

    /** The number of bytes that make up an IP version 6 address. */
    public static final int ADDRESS_LENGTH = 16;
    /**
     * 16 bytes times 8 gives 128, the range used by every bit-position check below.
     */
    private static final int ADDRESS_BIT_LENGTH = ADDRESS_LENGTH * 8;

    /**
     * These fragments only check the shape of the text. Numeric limits such as a group staying
     * within 0xFFFF are checked by the parsers or by Ipv4Address.parseValue.
     */
    private static final String IPV4_OCTET = "([0-9]){1,3}";
    private static final String IPV6_OCTET = "([0-9a-fA-F]){1,4}";
    private static final String IPV6_SHORT_OCTET = "([0-9a-fA-F]){2}";
    private static final String IPV4_ADDRESS = "(" + IPV4_OCTET + "\\.){3}" + IPV4_OCTET;

    /**
     * Each Matcher is stateful and not thread-safe, so every use resets and matches it inside a
     * synchronized block on the matcher itself.
     */
    @GuardedBy("itself")
    private static final Matcher FULL_FORMAT_PATTERN_MATCHER_SHORT;
    @GuardedBy("itself")
    private static final Matcher FULL_FORMAT_PATTERN_MATCHER;
    @GuardedBy("itself")
    private static final Matcher ZERO_COMPRESSED_PATTERN_MATCHER;
    @GuardedBy("itself")
    private static final Matcher IPV4_PATTERN_MATCHER;

    static {
        // This block must run before ZERO_ADDRESS is built from a string, or parseValue would find
        // the matchers still null. The short form is 16 two-hex-digit bytes joined by 15 colons,
        // for example 20:01:0d:b8:...:01.
        final String fullFormatPatternTextShort = "^(" + IPV6_SHORT_OCTET + ":){" + (ADDRESS_LENGTH - 1) + "}" + IPV6_SHORT_OCTET + "$";
        final Pattern fullFormatPatternShort = Pattern.compile(fullFormatPatternTextShort);
        FULL_FORMAT_PATTERN_MATCHER_SHORT = fullFormatPatternShort.matcher("");

        final String fullFormatPatternText = "^(" + IPV6_OCTET + ":){7}" + IPV6_OCTET + "$";
        final Pattern fullFormatPattern = Pattern.compile(fullFormatPatternText);
        FULL_FORMAT_PATTERN_MATCHER = fullFormatPattern.matcher("");

        // Up to seven groups may sit on either side of the single "::", and either side may be
        // empty. The case where both sides together reach 8 groups is rejected later in
        // parseZeroCompressedFormatString.
        final String zeroCompressedFormatPatternText = "^((" + IPV6_OCTET + ":){0,6}" + IPV6_OCTET + "){0,1}::{1}((" + IPV6_OCTET + ":){0,6}" + IPV6_OCTET + "){0,1}$";
        final Pattern zeroCompressedFormatPattern = Pattern.compile(zeroCompressedFormatPatternText);
        ZERO_COMPRESSED_PATTERN_MATCHER = zeroCompressedFormatPattern.matcher("");

        final String ipv4FormatPatternText = "^(([0]{1,4}:){5}|(::))[Ff]{4}:" + IPV4_ADDRESS + "$";
        final Pattern ipv4FormatPattern = Pattern.compile(ipv4FormatPatternText);
        IPV4_PATTERN_MATCHER = ipv4FormatPattern.matcher("");
    }

    /** An address set to 0000:0000:0000:0000:0000:0000:0000:0000. */
    public static final Ipv6Address ZERO_ADDRESS = new Ipv6Address("0000:0000:0000:0000:0000:0000:0000:0000");

    /**
     * Owned exclusively by this instance; it is never handed out directly, only copied or wrapped.
     */
    private final byte[] value;
    /**
     * Non-null exactly when value is an IPv4-mapped address. It drives isIpv4Compatible, the
     * dotted output of the formatters and the cross-version compareTo.
     */
    private final Ipv4Address mappedIPv4Address;
    /**
     * Computed once from the copied bytes, which never change, so it stays consistent with equals.
     */
    private final int hashCode;

    /**
     * Constructs an IP version 6 address from a byte array.
     * @param value
     *      data of the IP version 6 address.
     * @throws IllegalArgumentException
     *      if value is null or an invalid size.
     */
    public Ipv6Address(final byte[] value) throws IllegalArgumentException {
        ValidationUtils.checkNull(value);
        if (value.length != ADDRESS_LENGTH) {
            throw new IllegalArgumentException("value is an invalid size: " + value.length);
        }
        // The copy keeps later changes to the caller's array from altering this immutable address
        // or its cached hash.
        this.value = Arrays.copyOf(value, value.length);
        this.hashCode = Arrays.hashCode(this.value);
        // The mapped IPv4 address is derived once here instead of on each query, because value
        // cannot change.
        if (ipv4AddressCandidate(this.value)) {
            mappedIPv4Address = new Ipv4Address(convertBytesToIPv4Int(this.value));
        } else {
            mappedIPv4Address = null;
        }
    }

    /**
     * Converts a formatted string into an IP version 6 address.
     * @param s
     *      formatted string of the IP version 6 address.
     * @throws IllegalArgumentException
     *      if value is null or doesn't contain a valid IPv6 formatted string.
     */
    public Ipv6Address(final String s) {
        ValidationUtils.checkNull(s);
        try {
            // Parsing returns a fresh array, so no defensive copy is needed on this path.
            this.value = parseValue(s);
            this.hashCode = Arrays.hashCode(this.value);
            if (ipv4AddressCandidate(this.value)) {
                mappedIPv4Address = new Ipv4Address(convertBytesToIPv4Int(this.value));
            } else {
                mappedIPv4Address = null;
            }
        } catch (final ParseException pe) {
            throw new IllegalArgumentException(pe);
        }
    }

    /**
     * Converts a formatted string into an IP version 6 address.
     * @param s
     *      formatted string of the IP version 6 address.
     * @return
     *      IP version 6 address representing s
     * @throws ParseException
     *      if s is not a valid IPv6 formatted address
     */
    public static Ipv6Address parse(final String s) throws ParseException {
        // Goes through the byte-array constructor, which copies the freshly parsed array once more
        // and derives the hash and mapping.
        return new Ipv6Address(parseValue(s));
    }

    /**
     * Converts a formatted string into an IP version 6 address.
     * @param s
     *      formatted string of the IP version 6 address.
     * @return
     *      IP version 6 address representing s; null if s is not a valid IPv6 formatted address
     */
    public static Ipv6Address tryParse(final String s) {
        // Only ParseException becomes null; unchecked exceptions from parsing still propagate.
        try {
            return parse(s);
        } catch (final ParseException pe) {
            return null;
        }
    }

    private static byte[] parseFullFormatShortString(final String s) throws ParseException {
        final byte[] value = new byte[ADDRESS_LENGTH];
        final String[] parts = s.split(":");
        // Each of the 16 parts becomes exactly one byte, in order.
        if (parts.length == ADDRESS_LENGTH) {
            for (int n = 0; n < parts.length; n++) {
                value[n] = (byte)Integer.parseInt(parts[n], 16);
            }

            intToNameCache.put(ByteBufferUtils.toImmutableByteBuffer(value), s);
            return value;
        } else {
            throw new ParseException("\""+s+"\" does not contain the "+ ADDRESS_LENGTH +" octets that make up a full format IPv6 address string");
        }
    }

    private static byte[] parseFullFormatString(final String s) throws ParseException {
        final byte[] value = new byte[ADDRESS_LENGTH];
        final String[] parts = s.split(":");
        if (parts.length == 8) {
            // The regex already guarantees 8 groups, so the length check acts as a second guard
            // before filling all 16 bytes.
            parseFromStart(value, parts);

            intToNameCache.put(ByteBufferUtils.toImmutableByteBuffer(value), s);
            return value;
        } else {
            throw new ParseException("\""+s+"\" does not contain the 8 octets that make up a full format IPv6 address string");
        }
    }

    /**
     * Writes two big-endian bytes per group from index 0 upward. For example "1080" becomes 0x10,
     * 0x80 at indexes 0 and 1.
     */
    private static void parseFromStart(final byte[] value, final String[] parts) throws ParseException {
        int valuePos = 0;
        for (String part : parts) {
            final int partVal = Integer.parseInt(part, 16);
            if (partVal > 0xFFFF) {
                throw new ParseException("Octet containing \"" + part + "\" exceeds the allowable value in IPv6 address octets.");
            }
            value[valuePos++] = (byte)((partVal >> 8) & 0xFF);
            value[valuePos++] = (byte)(partVal & 0xFF);
        }
    }

    /**
     * Mirrors parseFromStart from the end: the last group lands in bytes 14 and 15, with its low
     * byte written first at the higher index. Bytes that are not reached stay zero, which is how
     * the "::" gap gets filled.
     */
    private static void parseReverseFromEnd(final byte[] value, final String[] parts) throws ParseException {
        int valuePos = 15;
        for (int i=parts.length-1; i>=0; i--) {
            final String part = parts[i];
            final int partVal = Integer.parseInt(part, 16);
            if (partVal > 0xFFFF) {
                throw new ParseException("Octet containing \"" + part + "\" exceeds the allowable value in IPv6 address octets.");
            }
            value[valuePos--] = (byte)(partVal & 0xFF);
            value[valuePos--] = (byte)((partVal >> 8) & 0xFF);
        }
    }

    private static byte[] parseZeroCompressedFormatString(final String s) throws ParseException {
        final byte[] value = new byte[ADDRESS_LENGTH];

        // The all-zero form returns the zero-filled array directly, without adding a cache entry.
        if (s.equals("::")) {
            return value;
        }

        // The regex allows only one "::", so its position decides whether groups are packed from
        // the end, from the start or from both sides.
        final int pos = s.indexOf("::");
        if (pos == 0) {
            // string starts w/ "::"
            final String endString = s.substring(pos + 2);
            final String[] parts = endString.split(":");
            parseReverseFromEnd(value, parts);
        } else if (pos == s.length() - 2) {
            // string ends w/ "::"
            final String startString = s.substring(0, pos);
            final String[] parts = startString.split(":");
            parseFromStart(value, parts);
        } else {
            // Example "1080::10:DC9A" splits into "1080" and "10:DC9A". The start side fills bytes
            // 0 and 1 with 10 80, and the end side fills bytes 12 to 15 with 00 10 DC 9A.
            final String[] splitParts = s.split("::");
            if (splitParts.length > 2) {
                throw new ParseException("\"" + s + "\" contains too many instances of \"::\".");
            } else {
                final String[] startParts = splitParts[0].split(":");
                final String[] endParts = splitParts[1].split(":");

                // there should be less than 8 octets if a zero compressed form is being used
                if ((startParts.length + endParts.length) >= 8) {
                    throw new ParseException("\"" + s + "\" contains too many octets to be a valid IPv6 zero compressed formatted string.");
                }

                // The size check above keeps the two sides from overlapping, so these writes never
                // overwrite each other.
                parseFromStart(value, startParts);
                parseReverseFromEnd(value, endParts);
            }
        }

        // The cache keeps the caller's original spelling, not a normalized form.
        intToNameCache.put(ByteBufferUtils.toImmutableByteBuffer(value), s);
        return value;
    }

    private static byte[] parseIpv4FormatString(final String s) throws ParseException {
        final byte[] value = new byte[ADDRESS_LENGTH];

        // The dotted IPv4 text is everything after the last colon; the regex already fixed the
        // prefix as zeros then FFFF.
        final int pos = s.lastIndexOf(':');
        final String part = s.substring(pos + 1);
        final int partValue = Ipv4Address.parseValue(part);

        // Bytes 0 to 9 stay zero and bytes 10 and 11 become 0xFF, giving the layout that
        // ipv4AddressCandidate recognises.
        value[10] = (byte) 0xFF;
        value[11] = (byte) 0xFF;
        value[12] = (byte) ((partValue >> 24) & 0xFF);
        value[13] = (byte) ((partValue >> 16) & 0xFF);
        value[14] = (byte) ((partValue >> 8) & 0xFF);
        value[15] = (byte) (partValue & 0xFF);

        intToNameCache.put(ByteBufferUtils.toImmutableByteBuffer(value), s);
        return value;
    }

    /**
     * Parses a string representing the 16 byte hexadecimal value of an IP version 6 address, that optionally may use
     * colons or :: to separate sets of octets.
     * @param s
     *      string to parse.
     * @return
     *      16 byte value representing IP version 6 address.
     * @throws ParseException
     *      if s doesn't contain a valid formatted string of an IPv6 address.
     */
    public static byte[] parseValue(final String s) throws ParseException {
        // Each lock is held only while matching; the chosen parser runs outside it. The order
        // matters: the short form is tried last because it is the only one built from two-digit
        // bytes.
        boolean matched = false;
        // Once the pattern is reset to s, matches() requires the whole string to fit, so partial
        // matches do not count.
        synchronized (FULL_FORMAT_PATTERN_MATCHER) {
            if (FULL_FORMAT_PATTERN_MATCHER.reset(s).matches()) {
                matched = true;
            }
        }
        if (matched) {
            return parseFullFormatString(s);
        }
        synchronized (ZERO_COMPRESSED_PATTERN_MATCHER) {
            if (ZERO_COMPRESSED_PATTERN_MATCHER.reset(s).matches()) {
                matched = true;
            }
        }
        if (matched) {
            return parseZeroCompressedFormatString(s);
        }
        synchronized (IPV4_PATTERN_MATCHER) {
            if (IPV4_PATTERN_MATCHER.reset(s).matches()) {
                matched = true;
            }
        }
        if (matched) {
            return parseIpv4FormatString(s);
        }
        synchronized (FULL_FORMAT_PATTERN_MATCHER_SHORT) {
            if (FULL_FORMAT_PATTERN_MATCHER_SHORT.reset(s).matches()) {
                matched = true;
            }
        }
        if (matched) {
            return parseFullFormatShortString(s);
        }
        // Reached when none of the four patterns accepts s.
        throw new ParseException("\""+s+"\" is not a valid IPv6 formatted string.");
    }

    /**
     * True only for the IPv4-mapped layout: ten zero bytes followed by 0xFF 0xFF. Other prefixes,
     * including all-zero ones, do not count.
     */
    private static boolean ipv4AddressCandidate(final byte[] data) {
        return data[0] == 0
                && data[1] == 0
                && data[2] == 0
                && data[3] == 0
                && data[4] == 0
                && data[5] == 0
                && data[6] == 0
                && data[7] == 0
                && data[8] == 0
                && data[9] == 0
                && data[10] == (byte) 0xFF
                && data[11] == (byte) 0xFF;
    }

    /**
     * Packs bytes 12 to 15 big-endian; the masks stop sign extension. For example C0 A8 00 01
     * gives 0xC0A80001.
     */
    static public int convertBytesToIPv4Int(final byte []d) {
        return ((d[12] & 0xFF) << 24) |
                ((d[13] & 0xFF) << 16) |
                ((d[14] & 0xFF) << 8) |
                (d[15] & 0xFF);

    }

    /**
     * Gets the value of this IP version 6 address.
     * @return
     *      16 byte binary representation of this IPv6 address.
     */
    public byte[] getValue() {
        // Returns a copy so callers cannot change this address's bytes.
        return Arrays.copyOf(value, value.length);
    }

    @Override
    public ImmutableByteBuffer getByteBuffer() {
        return ByteBufferUtils.toImmutableByteBuffer(value);
    }

    @Override
    public boolean isIpv4Compatible() {
        return mappedIPv4Address != null;
    }

    @Override
    public Ipv4Address getIpv4Address() {
        return mappedIPv4Address;
    }

    /**
     * Formats this IP version 6 address with the groups of zeros replaced by :: (where appropriate).
     * <p>Example: 1080::10:DC9A
     * @return
     *      formatted string of this address.
     */
    public String formatTruncated() {

        if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled()) {
            LOGGER.trace("request to format {} truncated", this);
        }

        // The lookup passes the raw byte array. A non-null entry is returned unchanged, and the
        // rest of the method runs only when it is null.
        final String cachedValue = intToNameCache.get(value);
        if (cachedValue != null) {
            if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled()) {
                LOGGER.trace("\tcontained in cache: {}", cachedValue);
            }
            return cachedValue;
        }

        final StringBuilder string = new StringBuilder();

        // marshall values into equivalent 4 octet representation
        int intValue[] = new int[8];
        int j = 0;
        for (int i = 0; i < intValue.length; i++) {
            // Joins byte pairs into eight unsigned 16-bit groups. For example bytes 0x10 0x80 give
            // 0x1080.
            intValue[i] =  (((value[j++] & 0xFF) << 8) |
                    ((value[j++] & 0xFF)));

            if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
                LOGGER.trace("\tinteger value: {}", intValue[i]);
        }

        // determine the longest, left-most sequence of zeros (and length)
        int longestZeroGroupStart = -1;
        int longestZeroGroupLength = 0;
        int currentZeroGroupStart = -1;
        int currentZeroGroupLength = 0;
        // Finds the longest run of zero groups. The strict greater-than keeps the leftmost run on
        // ties, and a run of one group also counts.
        for (int i = 0; i < intValue.length; i++) {
            if (intValue[i] == 0) {
                if (currentZeroGroupStart == -1) {
                    currentZeroGroupStart = i;
                }
                currentZeroGroupLength++;
            } else {
                if (currentZeroGroupLength > longestZeroGroupLength) {
                    longestZeroGroupStart = currentZeroGroupStart;
                    longestZeroGroupLength = currentZeroGroupLength;
                }

                currentZeroGroupStart = -1;
                currentZeroGroupLength = 0;
            }
        }
        // A run that reaches the last group is never closed by a non-zero group, so it is checked
        // here after the loop.
        if (currentZeroGroupLength > longestZeroGroupLength) {
            longestZeroGroupStart = currentZeroGroupStart;
            longestZeroGroupLength = currentZeroGroupLength;
        }

        if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
            LOGGER.trace("\tlongestZeroGroupStart:  {}, longestZeroGroupLength:  {}", longestZeroGroupStart, longestZeroGroupLength);

        // All eight groups are zero, which the loop below would not render by itself.
        if (longestZeroGroupLength == intValue.length) {
            return "::";
        }

        // construct formatted string using determined groups of zeros for truncation syntax
        boolean doubleColon = false;
        for (int i = 0; i < intValue.length; i++) {
            if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
                LOGGER.trace("\ti: {}; doubleColon: {}; current output: {}", i, doubleColon, string);

            // When no zero group exists the start stays -1, so this branch never fires and the
            // output has eight colon-separated groups.
            if (i == longestZeroGroupStart) {
                string.append("::");
                // Combined with the loop's own increment, this jumps past the whole run. For
                // 1080:0:0:0:0:0:10:DC9A, i goes from 1 to 6, and the result is 1080::10:DC9A.
                i += longestZeroGroupLength - 1;
                doubleColon = true;
                if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
                    LOGGER.trace("\t\tset doubleColon to true");
            } else {
                // A group that directly follows "::" already has its separator, so no extra colon
                // is added.
                if (i != 0 && !doubleColon) {
                    string.append(":");
                }
                doubleColon = false;
                if (mappedIPv4Address != null && i > 5) {
                    string.append(mappedIPv4Address.format());
                    break;
                } else {
                    string.append(Integer.toString(intValue[i], 16).toUpperCase());
                }
            }
        }

        if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
            LOGGER.trace("\tused string: {}", string);

        return string.toString();
    }

    private String format(final boolean noLeadingZeros) {

        if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled()) {
            LOGGER.trace("request to format {} (no leading zeroes?: {}", this, noLeadingZeros);
        }

        // Uses the same raw-array cache lookup as formatTruncated, and any hit wins whatever
        // noLeadingZeros asks for.
        final String cachedValue = intToNameCache.get(value);
        if (cachedValue != null) {
            if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled()) {
                LOGGER.trace("\tcontained in cache: {}", cachedValue);
            }
            return cachedValue;
        }

        final StringBuilder string = new StringBuilder();

        // marshall values into equivalent 4 octet representation
        int intValue[] = new int[8];
        int j = 0;
        for (int i = 0; i < intValue.length; i++) {
            intValue[i] =  (((value[j++] & 0xFF) << 8) |
                    ((value[j++] & 0xFF)));

            if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled()) {
                LOGGER.trace("\tinteger value: {}", intValue[i]);
            }
        }

        for (int i = 0; i < intValue.length; i++) {
            if (i != 0) {
                string.append(":");
            }
            // As in formatTruncated, the last two groups of a mapped address are written once in
            // dotted form and the loop stops.
            if (mappedIPv4Address != null && i > 5) {
                string.append(mappedIPv4Address.format());
                break;
            } else {
                final String hexNumber = Integer.toString(intValue[i], 16).toUpperCase();
                // Pads each group to four digits, so 0x10 becomes "0010". With noLeadingZeros it
                // stays "10".
                if (!noLeadingZeros) {
                    for (int j1 = 0; j1 < 4 - hexNumber.length(); j1++) {
                        string.append("0");
                    }
                }
                string.append(hexNumber);
            }
        }

        if (ENABLE_DEBUG_LOGGING && LOGGER.isTraceEnabled())
            LOGGER.trace("\tresult: {}", string);

        return string.toString();
    }

    @Override
    public String format() {
        return format(FormatStyle.FULL);
    }

    @Override
    public String format(final FormatStyle formatStyle) {
        // A null style or an enum constant with no case here fails with an
        // IllegalArgumentException rather than falling back to a default.
        if (formatStyle != null) {
            switch (formatStyle) {
                case FULL:
                    return format(false);
                case NO_LEADING_ZEROS:
                    return format(true);
                case COMPRESS_ZEROS:
                    return formatTruncated();
                case IPV4_AS_IPV4_FORMAT:
                    return formatIpv4();
                default:
                    throw new IllegalArgumentException(formatStyle + " is not a supported style");
            }
        } else {
            throw new IllegalArgumentException("formatStyle is null");
        }
    }

    /**
     * Only a mapped address gives the bare dotted form; any other address falls back to the FULL
     * style.
     */
    private String formatIpv4() {
        if (isIpv4Compatible()) {
            return mappedIPv4Address.format();
        } else {
            return format();
        }
    }

    @Override
    public String toString() {
        return "Ipv6Address[" + format() + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Equality depends only on the 16 bytes, matching hashCode; a non-IPv6 object is never
        // equal.
        return ((o instanceof Ipv6Address) && (Arrays.equals(((Ipv6Address)o).value, value)));

    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public int compareTo(final IpAddress o) {
        if (o == null) {
            throw new IllegalArgumentException("o is null");
        }
        // An IPv4 argument is compared through this address's mapped IPv4 form. An unmapped IPv6
        // address sorts after every IPv4 address.
        if ((o.getVersion() != IpAddressVersion.IPV6) && (o.getVersion() == IpAddressVersion.IPV4)) {
            if (isIpv4Compatible()) {
                return mappedIPv4Address.compareTo(o);
            } else {
                return 1;
            }
        }
        // Any argument that is not IPv4 is cast to Ipv6Address and compared byte by byte.
        final Ipv6Address addr = (Ipv6Address)o;
        for (int i = 0; i < ADDRESS_LENGTH; i++) {
            // The masks compare bytes unsigned, so 0x80 sorts above 0x7F. The first differing byte
            // decides, which gives the numeric order of the 128-bit values.
            if ((value[i] & 0xFF) < (addr.value[i] & 0xFF)) {
                return -1;
            }
            if ((value[i] & 0xFF) > (addr.value[i] & 0xFF)) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public IpAddress.IpAddressVersion getVersion() {
        return IpAddressVersion.IPV6;
    }

    @Override
    public short getMaxBits() {
        // 128 fits in a short, so the constant narrows without a cast.
        return ADDRESS_BIT_LENGTH;
    }

    @Override
    public int getBitCount() {
        // Masking stops a negative byte from contributing 24 sign-extended one bits to the count.
        int bitCount = 0;
        for (int i = 0; i < value.length; i++) {
            bitCount += Integer.bitCount(value[i] & 0xFF);
        }
        return bitCount;
    }

    @Override
    public int getNumberOfTrailingZeroes() {
        int count = 0;
        // Scans from the least significant byte. For an address ending in 0x10 0x00 the result is
        // 8 + 4 = 12, and the all-zero address gives 128.
        for (int i = value.length - 1; i >= 0; i--) {
            // merge leading FF to ensure that an all-zeros value does not cause high-order bits to be matched
            final int trailing = Integer.numberOfTrailingZeros(value[i] | 0xFFFFFF00);
            count += trailing;
            // stop at the first byte that contains a set bit
            if (trailing != 8) {
                break;
            }
        }
        return count;
    }

    @Override
    public int getNumberOfTrailingOnes() {
        int count = 0;
        // A byte of 0xFF contributes 8 and the scan goes on. An address ending in 0x07 gives 3.
        for (int i = value.length - 1; i >= 0; i--) {
            // inverting the unsigned byte turns its trailing ones into trailing zeros; the upper bits stay set
            final int trailing = Integer.numberOfTrailingZeros(~(value[i] & 0xFF));
            count += trailing;
            // stop at the first byte that contains a cleared bit
            if (trailing != 8) {
                break;
            }
        }
        return count;
    }

    @Override
    public boolean getBit(final int position) {
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        }

        // Bit 0 is the lowest bit of byte 15. For example position 9 maps to byte 14, bit 1, and
        // position 127 maps to byte 0, bit 7.
        final int byteIndex = value.length - position / 8 - 1;
        final int bytePosition = position % 8;
        return (value[byteIndex] & (1 << bytePosition)) != 0;
    }

    @Override
    public Ipv6Address setBit(final int position) {
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        }

        final int byteIndex = value.length - position / 8 - 1;
        final int bytePosition = position % 8;
        final byte newByte = (byte)((value[byteIndex] & 0xFF) | (1 << bytePosition));
        // When the bit is already set, the same instance is returned and no array is allocated.
        if (newByte == value[byteIndex]) {
            return this;
        }
        final byte[] newValue = Arrays.copyOf(value, value.length);
        newValue[byteIndex] = newByte;
        // The new instance recomputes its hash and IPv4 mapping, so setting bits can turn an
        // address into a mapped one or back.
        return new Ipv6Address(newValue);
    }

    @Override
    public Ipv6Address setBits(final List<Integer> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions is null");
        }
        if (positions.isEmpty()) {
            return this;
        }

        // All changes go to a copy, so an out-of-range position partway through the list throws
        // without altering anything. Duplicate positions are harmless.
        final byte[] newValue = Arrays.copyOf(value, value.length);
        for (int position: positions) {
            if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
                throw new IllegalArgumentException("position out of range; was " + position);
            }
            final int byteIndex = newValue.length - position / 8 - 1;
            final int bytePosition = position % 8;
            final byte newByte = (byte)((newValue[byteIndex] & 0xFF) | (1 << bytePosition));
            newValue[byteIndex] = newByte;
        }
        // Returns this when every listed bit was already set, matching setBit's no-change
        // behaviour.
        return Arrays.equals(newValue, this.value) ? this : new Ipv6Address(newValue);
    }

    @Override
    public Ipv6Address clearBit(final int position) {
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        }

        final int byteIndex = value.length - position / 8 - 1;
        final int bytePosition = position % 8;
        // The mask clears one bit; the result is compared to the stored byte so that an
        // already-clear bit returns this.
        final byte newByte = (byte)((value[byteIndex] & 0xFF) & ~(1 << bytePosition));
        if (newByte == value[byteIndex]) {
            return this;
        }
        final byte[] newValue = Arrays.copyOf(value, value.length);
        newValue[byteIndex] = newByte;
        return new Ipv6Address(newValue);
    }

    @Override
    public Ipv6Address clearBits(final List<Integer> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions is null");
        }
        if (positions.isEmpty()) {
            return this;
        }

        final byte[] newValue = Arrays.copyOf(value, value.length);
        for (int position: positions) {
            if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
                throw new IllegalArgumentException("position out of range; was " + position);
            }
            final int byteIndex = newValue.length - position / 8 - 1;
            final int bytePosition = position % 8;
            final byte newByte = (byte)((newValue[byteIndex] & 0xFF) & ~(1 << bytePosition));
            newValue[byteIndex] = newByte;
        }
        // Same rules as setBits: positions are checked as they are applied to the copy, and an
        // unchanged array returns this.
        return Arrays.equals(newValue, this.value) ? this : new Ipv6Address(newValue);
    }

}
