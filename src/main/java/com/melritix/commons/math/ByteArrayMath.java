package com.melritix.commons.math;

/**
 * This class provides static utility methods to perform unsigned arithmetic on byte arrays representing
 * unsigned integers.  These arrays can be thought of as BigEndian integers in that the most significant
 * byte is at array index 0 and the least significant byte is at array index (length-1).
 */
public class ByteArrayMath {
	
	/**
	 * Largest value an unsigned byte holds; a column sum above it carries 1 into the next more
	 * significant byte.
	 */
	private static final int MAX_UBYTE = 0xff;
	
	/**
	 * Simple unsigned integer addition.  If an overflow is detected, a {@link ByteArrayMathOverflowException} is
	 * thrown.  The two inputs must have the same length.
	 * @param ba1 the first byte array to add 
	 * @param ba2 the second byte array to add
	 * @return the new byte array
	 * @throws ByteArrayMathOverflowException if an overflow occurs during addition
	 */
	public static byte[] add(byte[] ba1, byte[] ba2) throws ByteArrayMathOverflowException {
		// The result takes ba1's length, and ba2 is indexed over that same range, so a shorter ba2
		// throws ArrayIndexOutOfBoundsException.
		byte[] ba3 = new byte[ba1.length];
		int carry = 0;
		
		// Walks from the last index (least significant) toward index 0 so the carry moves upward.
		// Example: {0x01,0xff} + {0x00,0x01}: index 1 sums to 0x100, stores 0x00 and carries 1,
		// then index 0 gives {0x02,0x00}.
		for (int i = ba1.length; --i >= 0; ) {
			// Masking with 0xff reads each byte as 0..255 instead of signed -128..127.
			final int sum = (0xff & ba1[i]) + (0xff & ba2[i]) + carry;
			carry = sum > MAX_UBYTE ? 1 : 0;
			// The cast keeps only the low 8 bits, e.g. 0x1fe is stored as 0xfe.
			ba3[i] = (byte) sum;
		}
		
		// A carry out of index 0 means the sum needs an extra byte, so the partial result is
		// dropped.
		if (carry > 0) {
			throw new ByteArrayMathOverflowException("Byte addition overflow detected while adding byte arrays");
		}
		
		return ba3;
	}
	
	/**
	 * Compares two unsigned byte arrays and returns the maximum.  For example
	 * comparing {0x80} and {0x7f} would return {@code {0x80}}.
	 * The two inputs must have the same length.
	 * @param ba1 the first byte array to compare
	 * @param ba2 the second byte array to compare
	 * @return the new byte array
	 */
	public static byte[] max(byte[] ba1, byte[] ba2) {
		// Equal or empty arrays leave diff at zero, and ba2 is returned.
		int diff = 0;
		for (int i = 0; i < ba1.length; i++) {
			// The first differing byte from the most significant end decides the order, as in a
			// numeric comparison.
			diff = (0xff & ba1[i]) - (0xff & ba2[i]);
			if (diff != 0) break;
		}
		// Returns one of the input arrays itself, not a new array.
		return (diff > 0 ? ba1 : ba2);
	}
	
	/**
	 * Compares two byte arrays.  For example comparing {0x80} and {0x7f} would return {@code {0x7f}}.
	 * The two inputs must have the same length.
	 * @param ba1 the first byte array to compare
	 * @param ba2 the second byte array to compare
	 * @return the new byte array
	 */
	public static byte[] min(byte[] ba1, byte[] ba2) {
		int diff = 0;
		for (int i = 0; i < ba1.length; i++) {
			diff = (0xff & ba1[i]) - (0xff & ba2[i]);
			if (diff != 0) break;
		}
		// On a tie ba2 is returned.
		return (diff < 0 ? ba1 : ba2);
	}
	
	/**
	 * Performs an addition on subset of the bytes of two input byte arrays for one or more ranges, storing
	 * the result in a third output byte array.
	 * @param ba1 the first byte array to operate on
	 * @param ba2 the second byte array to operate on
	 * @param ba3 an output array, where the result is stored; this will be overwritten
	 * @param msbPos the positions of the MSB of each byte array range
	 * @param lsbPos the positions of the LSB of each byte array range (inclusive)
	 * @throws ByteArrayMathOverflowException if an overflow occurs during addition
	 */
	public static void add(byte[] ba1, byte[] ba2, byte[] ba3, int[] msbPos, int[] lsbPos)
		throws ByteArrayMathOverflowException {
		
		// Each range is an independent addition of the inclusive bytes msbPos[i]..lsbPos[i]; any
		// carry out of a range throws, so every range starts with carry 0.
		for (int i = lsbPos.length, carry = 0; --i >= 0; ) {
			final int msbPosition = msbPos[i];
			final int lsbPosition = lsbPos[i];
			// j runs from lsbPosition down to msbPosition inclusive; msb 2 and lsb 3 visit indices
			// 3 then 2.
			for (int j = lsbPosition + 1; --j >= msbPosition; ) {
				final int sum = (0xff & ba1[j]) + (0xff & ba2[j]) + carry;
				carry = sum > MAX_UBYTE ? 1 : 0;
				ba3[j] = (byte) sum;
			}
			// Ranges are handled from last to first, so when this throws ba3 already holds the
			// sums of the ranges after this one.
			if (carry > 0) {
				throw new ByteArrayMathOverflowException(
					"Byte addition overflow detected while adding byte arrays."
				);
			}
		}
	}
	
	/**
	 * Compares two byte arrays over a one or more ranges and stores the maximum in a third byte array.
	 * For example comparing {0x80} and {0x7f} would return {@code {0x80}}.
	 * @param ba1 the first byte array to compare
	 * @param ba2 the second byte array to compare
	 * @param ba3 an output array, where the maximum is stored; this will be overwritten
	 * @param msbPos the positions of the MSB of each byte array range
	 * @param lsbPos the positions of the LSB of each byte array range (inclusive)
	 */
	public static void max(byte[] ba1, byte[] ba2, byte[] ba3, int[] msbPos, int[] lsbPos) {
		int diff = 0;
		// Each range gets its own comparison, so ba3 can take one range from ba1 and another from
		// ba2.
		for (int i = msbPos.length; --i >= 0; ) {
			final int msbPosition = msbPos[i];
			final int lsbPosition = lsbPos[i];
			// Compares from the most significant byte of the range and stops at the first
			// difference.
			for (int j = msbPosition; j <= lsbPosition; j++) {
				diff = (0xff & ba1[j]) - (0xff & ba2[j]);
				if (diff != 0) break;
			}
			// On a tie the bytes are copied from ba2.
			byte[] baTemp = (diff > 0 ? ba1 : ba2);
			// Only bytes inside the range are written; ba3 bytes outside every range keep their
			// old values.
			for (int j = lsbPosition + 1; --j >= msbPosition; ) {
				ba3[j] = baTemp[j];
			}
		}
	}
	
	/**
	 * Compares two byte arrays over a one or more ranges and stores the minimum in a third byte array.
	 * For example comparing {0x80} and {0x7f} would return {@code {0x7f}}.
	 * The two inputs must have the same length.
	 * @param ba1 the first byte array to compare
	 * @param ba2 the second byte array to compare
	 * @param ba3 an output array, where the minimum is stored; this will be overwritten
	 * @param msbPos the positions of the MSB of each byte array range
	 * @param lsbPos the positions of the LSB of each byte array range (inclusive)
	 */
	public static void min(byte[] ba1, byte[] ba2, byte[] ba3, int[] msbPos, int[] lsbPos) {
		int diff = 0;
		for (int i = msbPos.length; --i >= 0; ) {
			final int msbPosition = msbPos[i];
			final int lsbPosition = lsbPos[i];
			for (int j = msbPosition; j <= lsbPosition; j++) {
				diff = (0xff & ba1[j]) - (0xff & ba2[j]);
				if (diff != 0) break;
			}
			// On a tie the bytes are copied from ba2.
			byte[] baTemp = (diff < 0 ? ba1 : ba2);
			for (int j = lsbPosition + 1; --j >= msbPosition; ) {
				ba3[j] = baTemp[j];
			}
		}
	}
	
	/**
	 * Performs an addition on subset of the bytes of two input byte arrays for one or more ranges, storing
	 * the result in a third output byte array.  Then compares the two byte arrays over the other ranges provided
	 * and stores the maximum and minimum in the same output array.  For example comparing 
	 * {@code {0x80}} and {@code {0x7f}} would set a max range to {@code {0x80}} and a min range to
	 * {@code {0x7f}}.
	 * @param ba1 the first byte array to operate on
	 * @param ba2 the second byte array to operate on
	 * @param ba3 an output array, where the result is stored; this will be overwritten
	 * @param addMsbPos the MSB positions of the addition ranges
	 * @param addLsbPos the LSB positions of the addition ranges (inclusive)
	 * @param maxMsbPos the MSB positions of the maximum ranges
	 * @param maxLsbPos the LSB positions of the maximum ranges (inclusive)
	 * @param minMsbPos the MSB positions of the minimum ranges
	 * @param minLsbPos the LSB positions of the minimum ranges (inclusive)
	 * @throws ByteArrayMathOverflowException if an overflow occurs during addition
	 */
	// TODO: optimize this further; this is slow, cuz min, max, add all do their own loops
	public static void multiOper(
		byte[] ba1, byte[] ba2, byte[] ba3,
		int[] addMsbPos, int[] addLsbPos,
		int[] maxMsbPos, int[] maxLsbPos,
		int[] minMsbPos, int[] minLsbPos
	) throws ByteArrayMathOverflowException {
		// Runs add, then max, then min; where ranges overlap the later operation's bytes win, and
		// if add throws no max or min range is written.
		add(ba1, ba2, ba3, addMsbPos, addLsbPos);
		max(ba1, ba2, ba3, maxMsbPos, maxLsbPos);
		min(ba1, ba2, ba3, minMsbPos, minLsbPos);
	}
	
	/**
	 * Given an array of MSB byte positions, returns a string marking those positions with {@code "V"},
	 * prefixed by two spaces.
	 * @param msbPos an array of positions of the MSB of the byte array
	 * @param bArrLength the expected array length
	 * @return a String
	 */
	public static String debugMsb(int[] msbPos, int bArrLength) {
		final StringBuilder sb = new StringBuilder();
		sb.append("  ");
		// j advances only when i reaches msbPos[j], so msbPos must be non-empty and ascending.
		// Example: msbPos {0,2} with length 4 gives "  V   V   ".
		for (int i = 0, j = 0; i < bArrLength; i++) {
			final int msbPosition = msbPos[j];
			if (i == msbPosition) {
				// j stays on the last entry once reached.
				if (j < msbPos.length - 1) j++;
				sb.append("V ");
			} else {
				sb.append("  ");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a hex representation of the byte array.
	 * @param ba3 the byte array to convert to hex
	 * @return "0xHex"
	 */
	public static String hex(byte[] ba3) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ba3.length; i++) {
			// Formatter prints a negative byte as its unsigned value, so (byte) -1 becomes "ff";
			// {0x01,(byte)0xff} gives "0x01ff" and an empty array gives "0x".
			sb.append(String.format("%02x", ba3[i]));
		}
		return "0x" + sb.toString();
	}
}
