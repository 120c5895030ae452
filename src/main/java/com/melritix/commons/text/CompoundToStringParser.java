/*
 * Turns any value into text by picking a parser for its exact class. Unmapped classes fall back to
 * toString and null falls back to the null-value string. Any exception on the way is logged as a
 * warning and replaced by the null-value string.
 */
package com.melritix.commons.text;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompoundToStringParser implements ToStringParser<Object> {
	private static final Logger LOGGER = LogManager.getLogger();

	private final Map<Class<?>, ToStringParser<?>> parserMap;
	private final String nullValueString;

	public CompoundToStringParser(Map<Class<?>, ToStringParser<?>> parserMap, String nullValueString) {
		ValidationUtils.checkNull(parserMap);
		ValidationUtils.checkNull(nullValueString);

		// Copying the map keeps later changes to the caller's map from affecting lookups.
		Map<Class<?>, ToStringParser<?>> parserMapCopy = new HashMap<>(parserMap);
		this.parserMap = Collections.unmodifiableMap(parserMapCopy);
		this.nullValueString = nullValueString;
	}

	@Override
	public String getNullValueString() {
		return this.nullValueString;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String parse(Object value) throws Exception {
		Class<?> valueClass = value != null ? value.getClass() : null;
		// For a null value the lookup uses a null key, which HashMap allows, so a parser
		// registered under null would handle nulls.
		ToStringParser<Object> parser = (ToStringParser<Object>) this.parserMap.get(valueClass);
		try {
			if (parser != null) {
				return parser.parse(value);
			}
			if (value != null) {
				return value.toString();
			}
			return getNullValueString();
		} catch (Exception e) {
			LOGGER.warn("Unable to parse a " + valueClass + " value--using " + getNullValueString(), e);
			return getNullValueString();
		}
	}
}
