package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * 64-bit unsigned integer used to identify a switch. A bridge id consists of 2 fields:
 *
 * <ul>
 *   <li>a 16-bit priority value
 *   <li>a 48-bit MAC address
 * </ul>
 *
 */
@Immutable
public class BridgeId implements Comparable<BridgeId>, Serializable {
    /**
     * Shared instance with value 0. isEmptyInstance tests the value, so any BridgeId built from 0
     * also counts as empty.
     */
    private static final BridgeId emptyBridgeId = new BridgeId(0L);
    private final long value;
    private volatile byte[] byteArray = null;
    private final int hashCode;

    public BridgeId(long value) {
        if ((value & 0x0L) != 0) {
            throw new IllegalArgumentException("value exceeds 64 bits");
        }

        this.value = value;
        // Folds the high and low 32 bits, the same result as Long.hashCode(value).
        this.hashCode = (int) this.value ^ (int) (this.value >> 32);
    }

    /**
     * Bytes are big-endian: byteArray[0] becomes the top byte. {0x80,0,0,0x11,0x22,0x33,0x44,0x55}
     * gives 0x8000001122334455, which is priority 32768 with MAC 00-11-22-33-44-55.
     */
    public BridgeId(byte[] byteArray) {
        if (byteArray.length != 8) {
            throw new IllegalArgumentException("value is not a 64-bit value");
        }

        long longValue = 0l;
        for (int i = 7; i >= 0; i--) {
            // The mask stops a negative byte such as 0x80 from sign-extending across the higher
            // bytes.
            long byteValue = (0xFF & byteArray[7 - i]);
            longValue |= (byteValue << (i * 8));
        }
        this.value = longValue;
        // Copied so later changes to the caller's array cannot reach this instance.
        this.byteArray = Arrays.copyOf(byteArray, 8);
        this.hashCode = (int) this.value ^ (int) (this.value >> 32);
    }

    public BridgeId(int stpPriorityValue, long macAddressValue) {
        // The priority fills the top 16 bits. 32768 with MAC 0x001122334455 gives
        // 0x8000001122334455.
        if ((stpPriorityValue & ~0xFFFFL) != 0) {
            throw new IllegalArgumentException("stpPriorityValue exceeds 16 bits");
        }
        if ((macAddressValue & ~0xFFFFFFFFFFFFL) != 0) {
            throw new IllegalArgumentException("macAddressValue exceeds 48 bits");
        }

        this.value = ((long) stpPriorityValue << 48) | (macAddressValue);
        this.hashCode = (int) this.value ^ (int) (this.value >> 32);
    }

    /**
     * Tries every Format in declaration order. A ParseException is rethrown unchecked.
     */
    public BridgeId(String s) {
        try {
            this.value = BridgeId.parseValue(s);
            this.hashCode = (int) this.value ^ (int) (this.value >> 32);
        } catch (ParseException pe) {
            throw new IllegalArgumentException(pe);
        }
    }

    public static BridgeId getEmptyInstance() {
        return emptyBridgeId;
    }

    public boolean isEmptyInstance() {
        return this.value == 0;
    }

    /**
     * Obtains a Bridge ID from a String representation in one of the supported formats.
     *
     * @param format the format of the input string
     * @param s      a String representation of a Bridge ID in the specified format
     * @return instance of BridgeId represented by the String
     */
    public static BridgeId parse(Format format, String s) throws ParseException {
        return new BridgeId(BridgeId.parseValue(format, s));
    }

    public static BridgeId parse(String s) throws ParseException {
        return new BridgeId(BridgeId.parseValue(s));
    }

    public static long parseValue(Format format, String s) throws ParseException {
        ValidationUtils.checkNull(format);
        ValidationUtils.checkNull(s);

        try {
            Matcher m = format.getPattern().matcher(s);
            if (!m.matches())
                // does not match expected format
                throw new ParseException("failed to parse bridge ID: " + s);

            // parseValue branches on this count. Decimal-priority patterns have 7 groups (priority
            // plus six MAC bytes), and hex-priority patterns have 8 groups.
            if (m.groupCount() == 7) {
                // decimal priority followed by six MAC address bytes
                long value = 0;

                // At most five digits, so the number always fits a long. Values above 65535, such
                // as 70000, are rejected here.
                long priority = Long.parseLong(m.group(1));
                if ((priority & 0xFFFF) != priority) {
                    throw new ParseException("failed to parse bridge ID: " + s);
                }

                value = priority;

                for (int i = 2; i <= 7; ++i) {
                    // Every group is exactly two hex digits, so each step shifts by one byte.
                    value = (value << 8) | Long.parseLong(m.group(i), 16);
                }

                return value;
            }

            // eight hex bytes
            long value = 0;
            for (int i = 1; i <= 8; ++i) {
                value = (value << 8) | Long.parseLong(m.group(i), 16);
            }

            return value;
        } catch (NumberFormatException nfee) {
            throw new ParseException("failed to parse bridge ID: " + s);
        }
    }

    public static long parseValue(String s) throws ParseException {
        // The first matching format wins. "8000.0011.2233.4455" matches both DOT and
        // HEX_PRIORITY_DOT. DOT is declared first, so the priority is read as decimal 8000, not
        // 0x8000.
        for (Format format : Format.values()) {
            try {
                return BridgeId.parseValue(format, s);
            } catch (ParseException pe) {
                // try the next format
            }
        }
        // did not match any formats
        throw new ParseException("failed to parse bridge ID: " + s);
    }

    /**
     * Gets the 64-bit value for this Bridge ID.
     *
     * @return the value for this Bridge ID
     */
    public long getValue() {
        return value;
    }

    /**
     * Gets the VLAN index for this Bridge ID.
     *
     * @return the VLAN index
     */
    public short getVlanIndex() {
        // Low 12 bits of the priority field. Priority 0x8001 gives 1.
        return (short) ((value >> 48) & 0xFFFL);
    }

    /**
     * Gets the priority for this Bridge ID.
     *
     * @return the priority
     */
    public int getPriority() {
        // For 0x8000001122334455 this is 32768.
        return (int) ((value >> 48) & 0xFFFFL);
    }

    /**
     * Returns the upper 4 bits of the 16-bit priority field, left in place.
     *
     * @see #getPriority()
     *
     * @return the priority as a integer.
     */
    public int getRawPriority() {
        // Priority 0x8001 gives 0x8000, which is 32768.
        return (int) ((value >> 48) & 0xF000L);
    }

    /**
     * Gets the MAC address for this Bridge ID.
     *
     * @return the MAC address
     */
    public MacAddress getMacAddress() {
        return new MacAddress(value & 0xffffffffffffL);
    }

    /**
     * Gets the Bridge ID as an array of bytes. The array will be 8 bytes in length.
     *
     * @return the array of bytes
     */
    public byte[] getByteArray() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; ++i) {
            // Big-endian, the inverse of the byte[] constructor. A new array is built on every
            // call.
            bytes[7 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    private String toTwoDigitHexString(byte byteValue) {
        // The mask keeps 0x80 to 0xFF positive. Output is lowercase and zero-padded, e.g. 0x0A
        // gives "0a".
        int integer = 0xFF & byteValue;
        String hexString = Integer.toString(integer, 16);
        if (hexString.length() < 2) {
            hexString = "0" + hexString;
        }
        return hexString;
    }

    /**
     * Gets the Bridge ID as a formatted String.
     *
     * @param format the format of the output string
     * @return a String
     */
    public String format(Format format) {
        ValidationUtils.checkNull(format);

        byte[] bytes = getByteArray();
        if (format == BridgeId.Format.DOT || format == BridgeId.Format.HEX_PRIORITY_DOT) {

            // dotted formats group the bytes in pairs
            if (format.isUseHexPriority()) {
                // HEX_PRIORITY_DOT gives "8000.0011.2233.4455". DOT gives "32768.0011.2233.4455"
                // for the same value.
                return toTwoDigitHexString(bytes[0])
                    + toTwoDigitHexString(bytes[1])
                    + format.getDelimiter()
                    + toTwoDigitHexString(bytes[2])
                    + toTwoDigitHexString(bytes[3])
                    + format.getDelimiter()
                    + toTwoDigitHexString(bytes[4])
                    + toTwoDigitHexString(bytes[5])
                    + format.getDelimiter()
                    + toTwoDigitHexString(bytes[6])
                    + toTwoDigitHexString(bytes[7]);
            }
            // Shift binds tighter than XOR, and the two bytes do not overlap, so this is the
            // 16-bit priority.
            int highPriority = (0xFF & bytes[0]) << 8 ^ (0xFF & bytes[1]);
            return Integer.toString(highPriority)
                + format.getDelimiter()
                + toTwoDigitHexString(bytes[2])
                + toTwoDigitHexString(bytes[3])
                + format.getDelimiter()
                + toTwoDigitHexString(bytes[4])
                + toTwoDigitHexString(bytes[5])
                + format.getDelimiter()
                + toTwoDigitHexString(bytes[6])
                + toTwoDigitHexString(bytes[7]);

        } else {
            // all other formats separate every byte
            if (format.isUseHexPriority()) {
                return toTwoDigitHexString(bytes[0]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[1]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[2]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[3]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[4]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[5]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[6]) +
                    format.getDelimiter() +
                    toTwoDigitHexString(bytes[7]);
            }
            // decimal priority, then the MAC address
            int highPriority = (0xFF & bytes[0]) << 8 ^ (0xFF & bytes[1]);
            // The priority is always followed by ".", which matches the DASH and COLON patterns.
            // An example is "32768.00-11-22-33-44-55".
            return Integer.toString(highPriority) +
                "." +
                toTwoDigitHexString(bytes[2]) +
                format.getDelimiter() +
                toTwoDigitHexString(bytes[3]) +
                format.getDelimiter() +
                toTwoDigitHexString(bytes[4]) +
                format.getDelimiter() +
                toTwoDigitHexString(bytes[5]) +
                format.getDelimiter() +
                toTwoDigitHexString(bytes[6]) +
                format.getDelimiter() +
                toTwoDigitHexString(bytes[7]);
        }
    }

    @Override
    public String toString() {
        return "BridgeId[" + format(Format.DASH) + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality uses only the 64-bit value. Instances built from bytes, a string or a long
        // compare equal when the values match.
        return o instanceof BridgeId && ((BridgeId) o).value == value;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public int compareTo(BridgeId o) {
        // A null argument sorts first.
        if (o != null) {
            if (this.getValue() == o.getValue()) {
                return 0;
            } else if ((this.getValue() ^ Long.MIN_VALUE) < (o.getValue() ^ Long.MIN_VALUE)) {
                return -1;
            }
        }
        return 1;
    }

    /**
     * Each pattern must have exactly 7 groups (decimal priority) or 8 groups (hex priority),
     * because parseValue branches on groupCount. The delimiter is used only by format.
     */
    public enum Format {
        DASH("-", "([0-9]{1,5})\\.([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})", false),
        HEX_PRIORITY_DASH("-", "([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})-([0-9a-fA-F]{2})", true),
        COLON(":", "([0-9]{1,5})\\.([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2})", false),
        HEX_PRIORITY_COLON(":", "([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2})", true),
        DOT(".", "([0-9]{1,5})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})", false),
        HEX_PRIORITY_DOT(".", "([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})", true);
        private final String delimiter;
        private final Pattern pattern;
        private final boolean useHexPriority;

        private Format(String delimiter, String regexString, boolean useHexPriority) {
            this.delimiter = delimiter;
            // Compiled once per constant. A Pattern can be shared across threads, and each parse
            // creates its own Matcher.
            pattern = Pattern.compile(regexString);
            this.useHexPriority = useHexPriority;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public boolean isUseHexPriority() {
            return useHexPriority;
        }
    } // enum Format

}
