/*
 * Converts an IP protocol number held in an UnsignedByte to text and back, preferring
 * StandardIpProtocol display names. toString gives the display name when the value is known and
 * the numeric string otherwise. fromString tries a display-name lookup first, then a decimal
 * number.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stringer for protocol index.
 */
public class ProtocolIndexStringer implements Stringer<UnsignedByte> {
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Class<UnsignedByte> getType() {
		return UnsignedByte.class;
	}

	@Override
	public String toString(UnsignedByte t) {
		ValidationUtils.checkNull(t);
		StandardIpProtocol standardIpProtocol = StandardIpProtocol.getEnumOrNullForValue(t.intValue());

		if (standardIpProtocol != null) {
			return standardIpProtocol.getDisplayName();
		} else {
			return t.toString();
		}
	}

	@Override
	public UnsignedByte fromString(String string) throws ConversionException {
		ValidationUtils.checkNull(string);

		// A recognised display name wins over numeric parsing, so a name is never read as a
		// number.
		StandardIpProtocol standardIpProtocol = StandardIpProtocol.getEnumOrNullForDisplayName(string, true);

		if (standardIpProtocol != null) {
			return new UnsignedByte((byte) standardIpProtocol.getValue());
		}

		// Catching parse failures here lets non-numeric text such as "foo" reach the single
		// ConversionException below.
		try {
			int protocolIndex = Integer.parseInt(string);
			// Only 0 to 255 fit in an unsigned byte; other numbers fall through to the error below.
			if (protocolIndex >= 0 && protocolIndex <= 255) {
				// The cast keeps the low eight bits; e.g. 200 becomes the signed byte -56.
				return new UnsignedByte((byte) protocolIndex);
			}
		} catch (Exception e) {
			// ignore
		}

		throw new ConversionException("\"" + string + "\" is not a valid protocol name or number.");
	}
}
