/*
 * Renders a value with its own toString, and renders null as the string given at construction.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

public class DefaultToStringParser<T> implements ToStringParser<T> {
	private final String nullValueString;

	public DefaultToStringParser(String nullValueString) {
		ValidationUtils.checkNull(nullValueString);

		this.nullValueString = nullValueString;
	}

	@Override
	public String getNullValueString() {
		return this.nullValueString;
	}

	@Override
	public String parse(T value) throws Exception {
		if (value == null) {
			return this.nullValueString;
		}
		return value.toString();
	}
}
