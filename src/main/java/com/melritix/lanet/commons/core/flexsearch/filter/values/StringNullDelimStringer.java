/*
 * Cuts strings at the first NUL character in both directions. fromString can also strip
 * double-quote characters, as chosen by the constructor flag.
 */
package com.melritix.lanet.commons.core.flexsearch.filter.values;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stringer that truncates its input at the first null.
 */
public class StringNullDelimStringer implements Stringer<String> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * When true, fromString removes every double quote anywhere in the text, not just surrounding
	 * ones; e.g. "ab"cd becomes abcd.
	 */
	private final boolean unwrapQuotes;
	
	public StringNullDelimStringer(boolean unwrapQuotes) {
		super();
		this.unwrapQuotes = unwrapQuotes;
	}

	@Override
	public Class<String> getType() {
		return String.class;
	}

	@Override
	public String toString(String t) {
		ValidationUtils.checkNull(t);
		// indexOf(0) finds the character with code 0; e.g. "ab\0cd" gives index 2 and the result
		// "ab".
		final int nullindex = t.indexOf(0);
		if (nullindex < 0) {
			return t;
		}
		else {
			return t.substring(0, nullindex);
		}
	}

	@Override
	public String fromString(String string) throws ConversionException {
		ValidationUtils.checkNull(string);
		final int nullindex = string.indexOf(0);
		if (nullindex >= 0) {
			string = string.substring(0, nullindex);
		}
		// Quotes are stripped after truncation, so quotes after the NUL are already gone.
		if (unwrapQuotes){
			return string.replaceAll("\"", "");
		} else {
			return string;
		}
	}
}
