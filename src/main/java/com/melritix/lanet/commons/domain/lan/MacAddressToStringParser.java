/*
 * Turns a MacAddress into text in one MacAddress.Format fixed at construction (dash, colon or
 * dot), so one parser instance always produces the same layout.
 */
package com.melritix.lanet.commons.domain.lan;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

public class MacAddressToStringParser implements ToStringParser<MacAddress> {

	private final MacAddress.Format format;
	private final String nullValueString;

	public MacAddressToStringParser(MacAddress.Format format, String nullValueString) {

		ValidationUtils.checkNull(format);
		ValidationUtils.checkNull(nullValueString);

		this.format = format;
		this.nullValueString = nullValueString;
	}

	public String getNullValueString() {
		return nullValueString;
	}

	@Override
	public String parse(MacAddress value) throws Exception {

		// Null input fails with the checked ParseException rather than producing the stored
		// null-value string; a caller that wants a placeholder reads it from getNullValueString.
		if (value == null) {
			throw new ParseException("value is null");
		}

		return value.format(format);
	}
}
