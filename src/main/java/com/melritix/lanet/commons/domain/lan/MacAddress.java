package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MaskFormatter;

import net.jcip.annotations.Immutable;

/**
 * An immutable value representing a 48 bit MAC address.
 */
@Immutable
public final class MacAddress implements Comparable<MacAddress>, Labeled, Serializable {

	/**
	 * The various formats in which MAC Addresses can be displayed.
	 */
	public static enum Format {

		/** Six hexadecimal octets separated by dashes, e.g. 00-00-00-00-00-00. */
		DASH("%02x-%02x-%02x-%02x-%02x-%02x", "**-**-**-**-**-**",
				"([0-9a-fA-F]{1,2})-([0-9a-fA-F]{1,2})-([0-9a-fA-F]{1,2})-"
						+ "([0-9a-fA-F]{1,2})-([0-9a-fA-F]{1,2})-([0-9a-fA-F]{1,2})"),

		/** Six hexadecimal octets separated by colons, e.g. 00:00:00:00:00:00. */
		COLON("%02x:%02x:%02x:%02x:%02x:%02x", "**:**:**:**:**:**",
				"([0-9a-fA-F]{1,2}):([0-9a-fA-F]{1,2}):([0-9a-fA-F]{1,2}):"
						+ "([0-9a-fA-F]{1,2}):([0-9a-fA-F]{1,2}):([0-9a-fA-F]{1,2})"),

		/** Three groups of four hexadecimal digits separated by dots, e.g. 0000.0000.0000. */
		DOT("%02x%02x.%02x%02x.%02x%02x", "****.****.****",
				"([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\.([0-9a-fA-F]{2})([0-9a-fA-F]{2})\\."
						+ "([0-9a-fA-F]{2})([0-9a-fA-F]{2})");

		private final String formatString;
		private final String maskString;
		private final Pattern pattern;

		private Format(String formatString, String maskString, String regexString) {

			this.formatString = formatString;

			this.maskString = maskString;

			this.pattern = Pattern.compile(regexString);
		}

		/**
		 * Indicates whether a string could be a valid macAddress string in this format.
		 *
		 * @param s The <code>macAddress</code> String.
		 * @return <code>True</code> if the string is valid.
		 */
		public boolean matches(String s) {

			if (s == null) {
				throw new IllegalArgumentException("s is null");
			}

			return this.pattern.matcher(s).matches();
		}

		/**
		 * Parses the <code>s</code> into a macAddress.
		 *
		 * @param s The <code>macAddress</code> to parse.
		 * @return The macAddress parsed from the <code>macAddress</code>.
		 * @throws ParseException Parsing failed.
		 */
		public MacAddress parse(String s) throws ParseException {

			return new MacAddress(parseValue(s));
		}

		/**
		 * Parses the <code>s</code> into a MacAddress value.
		 *
		 * @param s The <code>macAddress</code> to parse.
		 * @return The long macAddress parsed from the <code>s</code>.
		 * @throws ParseException parsing failed.
		 */
		public long parseValue(String s) throws ParseException {

			if (s == null) {
				throw new IllegalArgumentException("s is null");
			}

			Matcher m = this.pattern.matcher(s);

			if (m.matches()) {

				long value = 0L;

				// Groups are read first to last, and each pass shifts the earlier octets up 8
				// bits, so the first group ends up in bits 47-40. For example, "00-1a-2b-3c-4d-5e"
				// gives 0x001A2B3C4D5E.
				for (int i = 1; i <= 6; ++i) {

					String octetString = m.group(i);

					value <<= 8;

					// The pattern allows at most two hex digits per group, so each parsed octet is
					// 0..255 and never spills into the neighbouring octet.
					value |= Long.parseLong(octetString, 16);
				}

				return value;
			}

			throw new ParseException("failed to parse MAC address: " + s);
		}

		/**
		 * Formats the <code>macAddress</code> using the formatter.
		 *
		 * @param macAddress The <code>MacAddress</code> to format.
		 * @return The formatted MAC address.
		 */
		public String format(MacAddress macAddress) {

			long value = macAddress.getValue();

			int[] bytes = new int[6];

			for (int i = 0; i < 6; ++i) {
				// bytes[0] holds the least significant octet, so the arguments below are passed in
				// reverse to print the most significant octet first.
				bytes[i] = (int) ((value >> (8 * i)) & 0xFF);
			}

			// we always use US_locale when formatting MAC addresses

			return String.format(Locale.US, this.formatString,
					bytes[5], bytes[4], bytes[3], bytes[2], bytes[1], bytes[0]);
		}

		/**
		 * Creates a mask formatter for this format.
		 *
		 * @return The mask formatter.
		 */
		public MaskFormatter createMaskFormatter() {

			try {

				// The mask strings are the enum's own constants, so the checked
				// java.text.ParseException is rethrown unchecked.
				MaskFormatter formatter = new MaskFormatter(this.maskString);

				formatter.setValidCharacters("0123456789abcdefABCDEF");

				// Positions not yet typed read as '0', so a partly entered value still fills the
				// whole mask.
				formatter.setPlaceholderCharacter('0');

				formatter.setOverwriteMode(true);

				formatter.setCommitsOnValidEdit(true);

				return formatter;
			}

			catch (java.text.ParseException pe) {
				throw new RuntimeException("failed to create formatter", pe);
			}
		}
	}

	/**
	 * The 48 bits of this address in the low-order bits of a <code>long</code> value.
	 */
	private final long value;

	/**
	 * Lazily filled by getByteArray. It is volatile so that an array stored by one thread is seen
	 * by others; two threads filling it at once store equal contents.
	 */
	private volatile byte[] byteArray = null;

	public static MacAddress parse(Format format, String s) throws ParseException {
		return new MacAddress(parseValue(format, s));
	}

	public static MacAddress parse(String s) throws ParseException {
		return new MacAddress(parseValue(s));
	}

	public static long parseValue(Format format, String s) throws ParseException {

		try {
			return format.parseValue(s);
		} catch (ParseException pe) {
			throw new ParseException("failed to parse MAC address: " + s);
		}
	}

	public static long parseValue(String s) throws ParseException {

		if (s != null && !s.isEmpty()) {

			// first check for a 6 byte value
			if (s.length() == 6) {

				long value = 0;

				for (char character : s.toCharArray()) {
					value = (value << 8) | (0xFF & character);
				}

				return value;
			}

			// Formats are tried in declaration order and the first match wins. A null or empty
			// string skips straight to the throw.
			for (Format format : Format.values()) {

				try {
					return format.parseValue(s);
				} catch (ParseException pe) {
				}
			}
		}

		throw new ParseException("failed to parse MAC address: " + s);
	}

	/**
	 * Constructor.
	 *
	 * @param value The MAC address.
	 */
	public MacAddress(long value) {

		// Any bit above bit 47 is rejected. This includes every negative value, because its sign
		// bit is set.
		if ((value & ~0xFFFFFFFFFFFFL) != 0L) {
			throw new IllegalArgumentException("value exceeds 48 bits");
		}
		this.value = Long.valueOf(value);
	}

	/**
	 * Constructor.
	 *
	 * @param byteArray The MAC address.
	 */
	public MacAddress(byte[] byteArray) {

		if (byteArray.length != 6) {
			throw new IllegalArgumentException(
					String.format("value is not a 48 bit value; was %,d bits", byteArray.length * 8));
		}

		// convert to long value

		long value = 0;

		// byteArray[0] lands in the top octet (i = 5, shift 40), which is the same order
		// getByteArray returns.
		for (int i = 5; i >= 0; --i) {

			long byteValue = (255 & byteArray[5 - i]);

			value |= (byteValue << (i * 8));
		}

		this.value = value;

		// The array is copied, so later writes to the caller's array cannot change this instance's
		// cached bytes.
		this.byteArray = Arrays.copyOf(byteArray, 6);
	}

	/**
	 * Constructor.
	 *
	 * @param s the String representing the MAC address.
	 */
	public MacAddress(String s) {
		try {
			value = parseValue(s);
		} catch (ParseException pe) {
			throw new IllegalArgumentException(pe);
		}
	}

	/**
	 * Returns the 48 bits in the low-order bits of a <code>long</code>.
	 *
	 * @return The value.
	 */
	public long getValue() {
		return value;
	}

	/**
	 * Returns the macAddress as a byte array, with the most significant octet first
	 *
	 * @return The value.
	 */
	public byte[] getByteArray() {

		// The returned array is the cached instance itself, and every caller receives that same
		// array.
		if (byteArray == null) {

			byte[] newByteArray = new byte[6];

			for (int i = 0; i < 6; ++i) {

				newByteArray[5 - i] = (byte) ((0xFF & (value >> (8 * i))));
			}

			byteArray = newByteArray;
		}

		return byteArray;
	}

	/**
	 * Formats this macAddress using the specified format.
	 *
	 * @param format The format.
	 * @return The formatted MAC address.
	 */
	public String format(Format format) {
		return format.format(this);
	}

	/**
	 * Returns a string representation of this object for debugging.
	 * This method always returns the value in dashNotation.
	 *
	 * @return The string.
	 */
	@Override
	public String toString() {
		return "MacAddress[" + format(Format.DASH) + "]";
	}

	/**
	 * Equality test based on the underlying value..
	 *
	 * @return True if equal.
	 */
	@Override
	public boolean equals(Object o) {

		if (this == o) {
			return true;
		}

		return (o instanceof MacAddress) && (((MacAddress) o).value == value);
	}

	/**
	 * Hash code based on the underlying value..
	 */
	@Override
	public int hashCode() {
		// XOR folds the upper 16 bits of the 48-bit value into the low 32 bits.
		return (int) value ^ (int) (value >> 32);
	}

	@Override
	public int compareTo(MacAddress o) {

		// A non-null address compared with null returns 1, so null sorts before every address.
		if (o != null) {

			long otherValue = o.getValue();

			if (getValue() == otherValue) {
				return 0;
			}

			if (getValue() < otherValue) {
				return -1;
			}

			return 1;
		}

		return 1;
	}

	@Override
	public String getDisplayName() {
		return format(Format.DASH);
	}
}
