/*
 * Converts a NetFlow data-direction byte to and from text. toString looks the byte up in
 * NFDataDirection and returns the upper-cased display name. fromString accepts either an enum
 * constant name, in any case, or a plain byte number below the enum's constant count, and reports
 * anything else as a ConversionException.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;

/**
 * Stringer for data direction field (within Netflow 9)
 */
public class NFDataDirectionStringer implements Stringer<UnsignedByte> {
	@Override
	public Class<UnsignedByte> getType() {
		return UnsignedByte.class;
	}

	@Override
	public String toString(UnsignedByte object) {
		ValidationUtils.checkNull(object);
		// A byte with no matching direction gives an empty string, not an error.
		final NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(object.byteValue());
		return dataDirection != null ? dataDirection.getDisplayName().toUpperCase() : "";
	}

	@Override
	public UnsignedByte fromString(String string) throws ConversionException {
		ValidationUtils.checkNull(string);
		
		// The outer catch swallows the NumberFormatException from Byte.parseByte (e.g. for "300"
		// or "up"), so every failure ends in the single ConversionException at the end.
		try {
			NFDataDirection dataDirection;
			try {
				// Upper-casing lets "ingress" match the constant name; an unknown name leaves
				// dataDirection null so the numeric form is tried next.
				dataDirection = NFDataDirection.valueOf(string.toUpperCase());
			} catch (IllegalArgumentException e) {
				dataDirection = null;
			}
			
			if (dataDirection != null) {
				final byte dataDirectionByte = dataDirection.getFlowDataValue();
				return new UnsignedByte(dataDirectionByte);
			} else {	
				//if not an enum, maybe we have the expected index value
				final byte directionByte = Byte.parseByte(string);
				// The number is checked against the count of constants; e.g. with two constants
				// "1" passes and "2" falls through to the exception below.
				if (directionByte < NFDataDirection.values().length) {
					return new UnsignedByte(directionByte);
				} 
			}
		}
		catch (Exception e) {
			// ignore
		}

		throw new ConversionException("\"" + string + "\" is not a valid data direction value (INGRESS or EGRESS).");
	}

}
