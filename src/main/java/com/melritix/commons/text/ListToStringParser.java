/*
 * Joins the string forms of a list's elements with a delimiter, optionally cutting the list at
 * maxElements and marking the cut with a trailing " ...". A null list gives an empty string.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListToStringParser<T> implements ToStringParser<List<T>> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final int maxElements;
	private final ToStringParser<T> listElementParser;
	private final String delimiter;

	public ListToStringParser(int maxElements, ToStringParser<T> listElementParser, String delimiter) {
		ValidationUtils.checkNegative(maxElements);
		ValidationUtils.checkNull(listElementParser);
		ValidationUtils.checkNull(delimiter);

		this.maxElements = maxElements;
		this.listElementParser = listElementParser;
		this.delimiter = delimiter;
	}

	@Override
	public String getNullValueString() {
		return "";
	}

	@Override
	public String parse(List<T> value) throws Exception {
		if (value == null) {
			return getNullValueString();
		}

		StringBuilder string = new StringBuilder();
		// Zero means no limit. Example: limit 2, delimiter ", " and list [a, b, c] give maxIndex
		// 2, so "a, b" is built and then " ..." is appended.
		final int maxIndex = (this.maxElements == 0) ? value.size() : Math.min(value.size(), this.maxElements);
		for (int i = 0; i < maxIndex; i++) {
			T listElement = value.get(i);
			try {
				string.append(this.listElementParser.parse(listElement));
				if (i < maxIndex - 1) {
					string.append(this.delimiter);
				}
			} catch (Exception e) {
				LOGGER.warn("Unable to parse list element " + listElement);
			}
		}
		if (this.maxElements > 0 && this.maxElements < value.size()) {
			string.append(" ...");
		}
		return string.toString();
	}
}
