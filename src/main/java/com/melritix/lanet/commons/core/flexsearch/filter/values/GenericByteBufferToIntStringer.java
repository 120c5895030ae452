package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;

import java.math.BigInteger;

/**
 * Stringer for binary data expressed as an integer value.
 * This stringer will process data on the understanding that
 * the data contains arbitrary number of bytes, and will return
 * a ByteBuffer of arbitrary size, depending on the value of the
 * input string.
 */
public class GenericByteBufferToIntStringer implements Stringer<ByteBuffer> {
	@Override
	public Class<ByteBuffer> getType() {
		return ByteBuffer.class;
	}

	@Override
	public String toString(ByteBuffer t) {
		ValidationUtils.checkNull(t);
		byte[] byteArray = t.toByteArray();
		// Bytes are read as big-endian two's complement, so {0xff} prints "-1". The hex stringer
		// reads the same bytes as unsigned.
		BigInteger bigInteger = new BigInteger(byteArray);
		return bigInteger.toString();
	}

	@Override
	public ByteBuffer fromString(String string) throws ConversionException {
		ValidationUtils.checkNull(string);
		string = string.trim();
		BigInteger bigInteger;
		try {
			bigInteger = new BigInteger(string);
		} catch (NumberFormatException e) {
			throw new ConversionException("Invalid integer value: " + string);
		}
		// toByteArray returns the shortest two's complement form, so "255" gives {0x00, 0xff} and
		// "-1" gives {0xff}. The length depends only on the value.
		byte[] byteArray = bigInteger.toByteArray();
		return new FixedByteBuffer(byteArray);
	}
}
