/*
 * Represents an IPv4 address as one 32-bit int and converts it to and from dotted-decimal text.
 * parse, parseValue and the String constructor all use the hand-written scanner parse1.
 * checkIsFormatted and parse0 share one static regex Matcher and lock it on every use. format()
 * renders through format3 and caches the text on the instance; format0, format1 and format2
 * produce the same text and are called only from runBenchmarks. Comparison, hashing and the bit
 * operations all work on the packed int, and the bit setters return new instances instead of
 * changing this one.
 */
package com.melritix.lanet.common.domain.ip;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public class Ipv4Address extends IpAddress {

    // ===============
    // === Statics ===
    // ===============

    private static final Logger LOGGER = LogManager.getLogger();

    public static final int ADDRESS_BYTE_LENGTH = 4;
    private static final int ADDRESS_BIT_LENGTH = ADDRESS_BYTE_LENGTH * 8;


    private static final String FORMAT_STRING = "%d.%d.%d.%d";


    /**
     * A Swing mask of four three-character groups. createMaskFormatter limits the accepted
     * characters to digits, so the field shows fixed-width octets such as 010.000.000.001.
     */
    private static final String MASK_STRING = "***.***.***.***";


    /**
     * One Matcher is reused through reset instead of creating one per call. Matcher is not
     * thread-safe, so checkIsFormatted and parse0 both synchronize on it. The regex only requires
     * one to three digits per group, so values above 255 are rejected afterwards.
     */
    @GuardedBy("itself")
    private static final Matcher PATTERN_MATCHER = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})").matcher("");


    /**
     * Used only by runBenchmarks, as the count of consecutive values (0 through 4999)
     * round-tripped through format and parseValue.
     */
    private static final int DEFAULT_MAX_ENTRIES = 5000;

    private static final Validator<String> IP_ADDRESS_VALIDATOR = new Validator<String>() {

        @Override
        public boolean validate(String s) {
            if (s.isEmpty()) {
                return false;
            }

            return checkIsFormatted(s);
        }
    };

    public static Validator<String> getStringValidator() {
        return IP_ADDRESS_VALIDATOR;
    }

    /**
     * @param s the address string
     * @return the parsed IPv4 address
     * @throws ParseException if the IPv4 address string cannot be parsed
     */
    public static Ipv4Address parse(String s) throws ParseException {
        return new Ipv4Address(parseValue(s));
    }

    /**
     * Catches every exception and returns null instead, including the IllegalArgumentException
     * that parseValue throws for null. Callers must check the result.
     */
    public static Ipv4Address tryParse(final String s) {
        try {
            return parse(s);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * @param checkAddress the address string
     * @return true if the address string is formatted
     */
    public static boolean checkIsFormatted(final String checkAddress) {
        if ((checkAddress == null) || checkAddress.equals("")) {
            return false;
        }

        synchronized (Ipv4Address.PATTERN_MATCHER) {
            if (Ipv4Address.PATTERN_MATCHER.reset(checkAddress).matches()) {
                int value = 0;

                for (int i = 1; i <= ADDRESS_BYTE_LENGTH; i++) {
                    int octet = Integer.parseInt(Ipv4Address.PATTERN_MATCHER.group(i));
                    if ((octet & ~0xff) != 0) {
                        return false;
                    }
                    value = (value << 8) | octet;
                }
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * @param s the address string
     * @return the parsed IPv4 address value
     * @throws ParseException if the IPv4 address string cannot be parsed
     */
    public static int parseValue(final String s) throws ParseException {
        // Null is reported as IllegalArgumentException, not ParseException, so a caller that
        // catches only ParseException will not see it.
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }
        return parse1(s);
    }


    /**
     * Regex-based parse, called only from runBenchmarks. It packs octets the same way as parse1,
     * shifting the running value left eight bits per group.
     */
    private static int parse0(final String s) throws ParseException {
        synchronized (Ipv4Address.PATTERN_MATCHER) {
            if (!Ipv4Address.PATTERN_MATCHER.reset(s).matches()) {
                throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"", s));
            }

            int value = 0;

            for (int g = 1; g <= ADDRESS_BYTE_LENGTH; g++) {
                int octet = Integer.parseInt(Ipv4Address.PATTERN_MATCHER.group(g));
                if ((octet & ~0xff) != 0) {
                    throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"", s));
                }

                value = (value << 8) | octet;
            }

            return value;
        }
    }


    /**
     * Makes a single pass over the characters. Digits build currentOctet, each dot range-checks it
     * and shifts it into value, and the fourth octet is added after the loop. currentOctet is -1
     * while a group has no digit yet. An empty group, as in "1..2.3", therefore fails at the dot
     * check, and a trailing dot fails the final check.
     */
    private static int parse1(final String s) throws ParseException {
        final int length = s.length();

        int value = 0;
        int parsedOctets = 0;
        int currentOctet = -1;
        int digits = 0;

        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);

            if (c == '.') {
                if ((currentOctet < 0) || (currentOctet > 255)) {
                    throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"", s));
                }

                value = (value << 8) | currentOctet;
                currentOctet = -1;
                digits = 0;
                parsedOctets++;
            } else if ((c < '0') || (c > '9')) {
                throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"; offending char '%s' (%s)", s, c, (int)c));
            } else {
                // A fourth digit in one group fails here, before any range check, so "1000" is
                // rejected. "001" is accepted and reads as 1.
                if (++digits > 3) {
                    throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"", s));
                }

                if (currentOctet == -1) {
                    currentOctet = (c - '0');
                } else {
                    currentOctet = currentOctet*10 + (c - '0');
                }
            }
        }

        // Exactly three dots are required. "1.2.3" ends with parsedOctets 2, "1.2.3.4.5" with 4
        // and the empty string with 0, and all three are rejected.
        if ((parsedOctets != 3) || (currentOctet < 0) || (currentOctet > 255)) {
            throw new ParseException(String.format("failed to parse IPv4 address: \"%s\"", s));
        }

        value = (value << 8) | currentOctet;
        return value;
    }


    /**
     * Builds a Swing formatter for typing an address in the fixed MASK_STRING layout. Empty
     * positions are filled with '0', and typing overwrites them.
     */
    public static MaskFormatter createMaskFormatter() {
        try {
            MaskFormatter formatter = new MaskFormatter(MASK_STRING);
            formatter.setValidCharacters("0123456789");
            formatter.setPlaceholderCharacter('0');
            formatter.setOverwriteMode(true);
            formatter.setCommitsOnValidEdit(true);
            return formatter;
        } catch (final java.text.ParseException pe) {
            // MaskFormatter reports a malformed mask with java.text.ParseException. The mask here
            // is a constant, so the exception is rethrown unchecked rather than declared.
            throw new RuntimeException("failed to create formatter", pe);
        }
    }


    // =======================
    // === Member Variable ===
    // =======================

    private final int value;

    /**
     * Filled in lazily by format(). It is transient, so it stays out of any serialized form and is
     * rebuilt on the next format() call.
     */
    private transient volatile String ipString;


    // ======================
    // === Constructor(s) ===
    // ======================

    /**
     * @param value
     */
    public Ipv4Address(int value) {
        this.value = value;
    }

    /**
     * @param s the address string
     */
    public Ipv4Address(String s) {
        try {
            this.value = parseValue(s);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }
    }

    /**
     * @param octets
     */
    public Ipv4Address(byte[] octets) {
        if (octets == null) {
            throw new IllegalArgumentException("octets is null");
        }
        if (octets.length != ADDRESS_BYTE_LENGTH) {
            throw new IllegalArgumentException("octets must have length " + ADDRESS_BYTE_LENGTH);
        }

        // octets[0] is sign-extended, but the three left shifts of 8 push the extra bits out. The
        // later bytes are masked with 0xFF because a byte such as (byte)168, which is -88, would
        // otherwise OR 0xFFFFFFA8 over the higher octets.
        int value = octets[0];
        for (int i = 1; i < ADDRESS_BYTE_LENGTH; i++) {
            value = (value << 8) | (octets[i] & 0xFF);
        }

        this.value = value;
    }



    // ======================
    // === Public Methods ===
    // ======================

    public int getValue() {
        return this.value;
    }

    @Override
    public ImmutableByteBuffer getByteBuffer() {
        final ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(ADDRESS_BYTE_LENGTH);
        buffer.putInt(0, this.getValue());

        return buffer.freeze();
    }


    @Override
    public String format() {
        // Two threads may both see null and each store the same text. volatile makes the stored
        // string visible to other threads.
        if (this.ipString == null) {
            this.ipString = format3(this.value);
        }

        return this.ipString;
    }


    private static String format0(final int value) {
        final int[] bytes = new int[Ipv4Address.ADDRESS_BYTE_LENGTH];

        for (int i = 0; i < Ipv4Address.ADDRESS_BYTE_LENGTH; i++) {
            // bytes[0] receives the lowest octet, so the format call lists the array in reverse to
            // print the first octet first.
            bytes[i] = (value >> (8 * i)) & 0xff;
        }

        // Locale.US keeps %d on ASCII digits whatever the default locale is.
        return String.format(Locale.US, Ipv4Address.FORMAT_STRING, bytes[3], bytes[2], bytes[1], bytes[0]);
    }


    private static String format1(final int value) {
        StringBuilder buf = new StringBuilder(15);
        buf.append((value >> 24) & 0xff);
        buf.append('.');
        buf.append((value >> 16) & 0xff);
        buf.append('.');
        buf.append((value >> 8) & 0xff);
        buf.append('.');
        buf.append(value & 0xff);

        return buf.toString();
    }


    private static String format2(final int value) {
        final int[] octets = new int[Ipv4Address.ADDRESS_BYTE_LENGTH];
        int length = Ipv4Address.ADDRESS_BYTE_LENGTH - 1;

        int shift = 0;
        for (int i = 0; i < Ipv4Address.ADDRESS_BYTE_LENGTH; i++) {
            int octet = (value >> shift) & 0xff;
            octets[i] = octet;

            length += octet >= 100 ? 3 : octet >= 10 ? 2 : 1;
            shift += 8;
        }

        final char[] chars = new char[length];
        int p = 0;

        for (int i = Ipv4Address.ADDRESS_BYTE_LENGTH-1; i >= 0; i--) {
            int octet = octets[i];
            boolean started = false;

            if (octet >= 100) {
                chars[p++] = (char)('0' + (octet / 100));
                octet %= 100;
                started = true;
            }

            // started forces a tens digit after a hundreds digit, so 105 prints as "105" and not
            // "15".
            if (started || (octet >= 10)) {
                chars[p++] = (char)('0' + (octet / 10));
                octet %= 10;
            }

            chars[p++] = (char)('0' + octet);

            if (i != 0) {
                chars[p++] = '.';
            }
        }

        return new String(chars);
    }


    /**
     * Unrolled form of format2, and the one format() uses. It extracts the four octets once,
     * computes the exact length up front, and writes each octet with the same hundreds, tens and
     * units steps, separated by dots.
     */
    private static String format3(final int value) {
        final int octet0 = (value >> 24) & 0xff;
        final int octet1 = (value >> 16) & 0xff;
        final int octet2 = (value >> 8) & 0xff;
        final int octet3 = value & 0xff;

        final int length = (Ipv4Address.ADDRESS_BYTE_LENGTH - 1) +
                           (octet0 >= 100 ? 3 : octet0 >= 10 ? 2 : 1) +
                           (octet1 >= 100 ? 3 : octet1 >= 10 ? 2 : 1) +
                           (octet2 >= 100 ? 3 : octet2 >= 10 ? 2 : 1) +
                           (octet3 >= 100 ? 3 : octet3 >= 10 ? 2 : 1);

        final char[] chars = new char[length];
        int p = 0;

        boolean started = false;
        int octet = octet0;

        if (octet >= 100) {
            chars[p++] = (char)('0' + (octet / 100));
            octet %= 100;
            started = true;
        }

        if (started || (octet >= 10)) {
            chars[p++] = (char)('0' + (octet / 10));
            octet %= 10;
        }

        chars[p++] = (char)('0' + octet);
        chars[p++] = '.';
        // started is reset before each octet so that a hundreds digit in one octet does not force
        // a tens digit into the next. The array length leaves no room for such an extra character.
        started = false;
        octet = octet1;

        if (octet >= 100) {
            chars[p++] = (char)('0' + (octet / 100));
            octet %= 100;
            started = true;
        }

        if (started || (octet >= 10)) {
            chars[p++] = (char)('0' + (octet / 10));
            octet %= 10;
        }

        chars[p++] = (char)('0' + octet);
        chars[p++] = '.';
        started = false;
        octet = octet2;

        if (octet >= 100) {
            chars[p++] = (char)('0' + (octet / 100));
            octet %= 100;
            started = true;
        }

        if (started || (octet >= 10)) {
            chars[p++] = (char)('0' + (octet / 10));
            octet %= 10;
        }

        chars[p++] = (char)('0' + octet);
        chars[p++] = '.';
        started = false;
        octet = octet3;

        if (octet >= 100) {
            chars[p++] = (char)('0' + (octet / 100));
            octet %= 100;
            started = true;
        }

        if (started || (octet >= 10)) {
            chars[p++] = (char)('0' + (octet / 10));
            octet %= 10;
        }

        chars[p++] = (char)('0' + octet);
        return new String(chars);
    }


    @Override
    public String toString() {
        return "Ipv4Address[" + format() + "]";
    }


    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Only another Ipv4Address can be equal. An IPv4-compatible Ipv6Address is never equal
        // here, even when compareTo returns 0 for it.
        return (o instanceof Ipv4Address) && (((Ipv4Address)o).value == this.value);
    }


    @Override
    public int hashCode() {
        // The packed int serves directly as the hash, and equal addresses have equal values.
        return this.value;
    }


    @Override
    public int compareTo(final IpAddress ipAddress) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("o is null");
        }

        int v2;
        // Other address types sort after this one. -1 is returned for other versions and for IPv6
        // addresses that are not IPv4-compatible. Compatible IPv6 addresses are compared through
        // their embedded IPv4 value.
        if (ipAddress.getVersion() != IpAddressVersion.IPV4) {
            if (ipAddress.getVersion() != IpAddressVersion.IPV6) {
                return -1;
            } else if (ipAddress.isIpv4Compatible()) {
                v2 = ((Ipv6Address)ipAddress).getIpv4Address().getValue();
            } else {
                return -1;
            }
        } else {
            v2 = ((Ipv4Address)ipAddress).getValue();
        }

        int v1 = this.value;
        int vh1 = v1 >>> 16;
        int vh2 = v2 >>> 16;
        int result = vh1 - vh2;

        if (result == 0) {
            int vl1 = v1 & 0xffff;
            int vl2 = v2 & 0xffff;

            result = vl1 - vl2;
        }

        return result;
    }


    @Override
    public IpAddressVersion getVersion() {
        return IpAddressVersion.IPV4;
    }


    @Override
    public boolean isIpv4Compatible() {
        return true;
    }


    @Override
    public short getMaxBits() {
        return ADDRESS_BIT_LENGTH;
    }


    @Override
    public int getBitCount() {
        return Integer.bitCount(this.value);
    }


    @Override
    public int getNumberOfTrailingZeroes() {
        return Integer.numberOfTrailingZeros(this.value);
    }


    @Override
    public int getNumberOfTrailingOnes() {
        return Integer.numberOfTrailingZeros(~this.value);
    }


    @Override
    public boolean getBit(final int position) {
        // Position 0 is the least significant bit, the low bit of the last octet. Position 31 is
        // the top bit of the first octet.
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        } else {
            return ((this.value & (1 << position)) != 0);
        }
    }


    @Override
    public Ipv4Address setBit(final int position) {
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        } else {
            final int newValue = (this.value | (1 << position));
            // Returns this when the bit was already set, avoiding an allocation. Callers cannot
            // count on getting a distinct object.
            return (newValue == this.value) ? this : new Ipv4Address(newValue);
        }
    }


    @Override
    public Ipv4Address setBits(final List<Integer> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions is null");
        } else if (positions.isEmpty()) {
            return this;
        } else {
            int newValue = this.value;

            // Each position is checked as it is applied, and an invalid one throws before anything
            // is returned. Duplicate positions change nothing further, since OR is idempotent.
            for (int position : positions) {
                if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
                    throw new IllegalArgumentException("position out of range; was " + position);
                }

                newValue |= (1 << position);
            }

            return (newValue == this.value) ? this : new Ipv4Address(newValue);
        }
    }


    @Override
    public Ipv4Address clearBit(final int position) {
        if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
            throw new IllegalArgumentException("position out of range; was " + position);
        } else {
            final int newValue = (this.value & ~(1 << position));
            return (newValue == this.value) ? this : new Ipv4Address(newValue);
        }
    }


    @Override
    public Ipv4Address clearBits(final List<Integer> positions) {
        if (positions == null) {
            throw new IllegalArgumentException("positions is null");
        } else if (positions.isEmpty()) {
            return this;
        } else {
            int newValue = this.value;

            for (int position : positions) {
                if ((position < 0) || (position >= ADDRESS_BIT_LENGTH)) {
                    throw new IllegalArgumentException("position out of range; was " + position);
                }

                newValue &= ~(1 << position);
            }

            return (newValue == this.value) ? this : new Ipv4Address(newValue);
        }
    }


    // =============
    // === Main ====
    // =============

    public static void main(final String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        Ipv4Address.runBenchmarks();
    }


    private static void runBenchmarks() throws Exception {
        for (int i = 0; i < Ipv4Address.DEFAULT_MAX_ENTRIES; i++) {
            Ipv4Address.parseValue(new Ipv4Address(i).format());
        }

        final int iters = 10_000_000;

        LOGGER.info("Warming up...");

        {
            final String warmupAddressString = "0.0.0.0";
            final Ipv4Address warmupAddress = Ipv4Address.parse(warmupAddressString);
            final int warmupValue = 0;

            // Ten million calls of every variant on the shortest address let the JIT compile them
            // before any timing starts.
            for (int i = 0; i < iters; i++) {
                parse0(warmupAddressString);
                parse1(warmupAddressString);
                format0(warmupValue);
                format1(warmupValue);
                format2(warmupValue);
                format3(warmupValue);
                warmupAddress.format();
            }
        }

        for (String addressString : Arrays.asList("0.0.0.0", "79.79.79.79", "255.255.255.255")) {
            final Ipv4Address address = new Ipv4Address(addressString);
            final int addressValue = address.getValue();

            LOGGER.info("");
            LOGGER.info("Benchmarking parsing address: " + address);

            long start = System.nanoTime();
            for (int i = 0; i < iters; i++) {
                parse0(addressString);
            }
            long elapsed = System.nanoTime() - start;
            // Dividing elapsed nanoseconds by the iteration count gives the mean cost per call.
            // The results of the timed calls are discarded.
            String logString = String.format("parse0 (regex) elapsed time: %.1fns", (double)elapsed/iters);
            LOGGER.info(logString);


            start = System.nanoTime();
            for (int i = 0; i < iters; i++) {
                parse1(addressString);
            }
            elapsed = System.nanoTime() - start;
            logString = String.format("parse1 (manual) elapsed time: %.1fns", (double)elapsed/iters);
            LOGGER.info(logString);

            LOGGER.info("");
            LOGGER.info("Benchmarking formatting address: " + address);

            start = System.nanoTime();

            for (int i = 0; i < iters; i++) {
                format0(addressValue);
            }

            elapsed = System.nanoTime() - start;
            LOGGER.info(String.format("format0 (string format) elapsed time: %.1fns", (double)elapsed/iters));

            start = System.nanoTime();

            for (int i = 0; i < iters; i++) {
                format1(addressValue);
            }

            elapsed = System.nanoTime() - start;
            LOGGER.info(String.format("format1 (string buffer) elapsed time: %.1fns", (double)elapsed/iters));

            start = System.nanoTime();

            for (int i = 0; i < iters; i++) {
                format2(addressValue);
            }

            elapsed = System.nanoTime() - start;
            LOGGER.info(String.format("format2 (manual) elapsed time: %.1fns", (double)elapsed/iters));

            start = System.nanoTime();

            for (int i = 0; i < iters; i++) {
                format3(addressValue);
            }

            elapsed = System.nanoTime() - start;
            LOGGER.info(String.format("format3 (manual, unrolled) elapsed time: %.1fns", (double)elapsed/iters));

            start = System.nanoTime();

            for (int i = 0; i < iters; i++) {
                // The address was already formatted when it was logged above, so this loop times
                // only the cached path of format().
                address.format();
            }

            elapsed = System.nanoTime() - start;
            LOGGER.info(String.format("format (format() method with cache) elapsed time: %.1fns", (double)elapsed/iters));
        }
    }

}
