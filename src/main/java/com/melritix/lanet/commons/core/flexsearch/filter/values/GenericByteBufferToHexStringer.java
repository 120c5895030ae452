package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;

import java.math.BigInteger;

/**
 * Stringer for binary data expressed as a hex string
 */
public class GenericByteBufferToHexStringer implements Stringer<ByteBuffer> {
	@Override
	public Class<ByteBuffer> getType() {
		return ByteBuffer.class;
	}

	/**
	 * Makes hexString exactly byteCount bytes long and expects an even digit count. Short input
	 * gets "00" pairs in front: "ff" with 3 bytes gives "0000ff". Long input loses its leading
	 * bytes: "00ff" with 1 byte gives "ff".
	 */
	private String getPaddedHexString(String hexString, int byteCount) {
		int hexStringByteCount = hexString.length() / 2;
		
		if (hexStringByteCount < byteCount) {
			int diff = byteCount - hexStringByteCount;
			StringBuilder paddedHexString = new StringBuilder(hexString);
			
			for (int i = 0; i < diff; i++) {
				paddedHexString.insert(0, "00");
			}
			
			return paddedHexString.toString();
		} else if (hexStringByteCount > byteCount) {
			int diff = hexStringByteCount - byteCount;
			return hexString.substring(diff * 2);
		}
		return hexString;
	}

	@Override
	public String toString(ByteBuffer t) {
		ValidationUtils.checkNull(t);
		// byteCount fixes the output width, so leading zero bytes that BigInteger drops come back
		// through padding: {0x00, 0x01} gives "1", then "01", then "0x0001".
		byte[] byteArray = t.toByteArray();
		int byteCount = byteArray.length;
		// treat the bytes as unsigned so no minus sign appears in the hex output
		BigInteger bigInteger = new BigInteger(1, byteArray);
		String hexString = bigInteger.toString(16);
		// keep whole bytes (two hex digits each)
		if (hexString.length() % 2 != 0) {
			hexString = "0" + hexString;
		}
		// An empty buffer gives BigInteger zero and the string "00". That is trimmed to zero
		// bytes, so the result is just "0x".
		hexString = getPaddedHexString(hexString, byteCount);
		return "0x" + hexString;
	}

	@Override
	public ByteBuffer fromString(String string) throws ConversionException {
		ValidationUtils.checkNull(string);
		string = string.trim();

		// Only a lowercase "0x" prefix is accepted, after trimming.
		if (string.startsWith("0x")) {
			string = string.substring(2);

			// Number of bytes the hex digits represent (an odd digit count is rounded up, e.g. abc -> 0x0abc).
			// BigInteger.toByteArray() may return a different number of bytes, so the result is resized.
			int byteCount = (string.length() + 1) / 2;
			if (byteCount == 0) {
				return new FixedByteBuffer(new byte[0]);
			}
			BigInteger bigInteger;
			try {
				bigInteger = new BigInteger(string, 16);
			} catch (NumberFormatException e) {
				throw new ConversionException("\"" + string + "\" is not a valid hexadecimal value.");
			}
			byte[] byteArray = bigInteger.toByteArray();

			if (byteArray.length != byteCount) {
				byte[] modifiedByteArray = new byte[byteCount];

				// Copies from the end so the low-order bytes are kept. "0xff" gives {0x00, 0xff}
				// with a sign byte, which becomes {0xff}. "0x0001" gives {0x01}, which becomes
				// {0x00, 0x01}.
				for (int i = 1; i <= byteArray.length && i <= byteCount; i++) {
					modifiedByteArray[modifiedByteArray.length - i] = byteArray[byteArray.length - i];
				}

				byteArray = modifiedByteArray;
			}

			return new FixedByteBuffer(byteArray);
		} else {
			throw new ConversionException("\"" + string + "\" is not a valid hexadecimal value (should be prefaced with \"0x\").");
		}
	}
}
