/*
 * Holds shared parser instances for system test input and a static helper that parses a string
 * through a long-based validator and narrows the result to an int.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.lanet.commons.core.netflow.filter.display.exception.OutOfBoundsException;
import com.melritix.lanet.commons.netflow.formats.LongTypeStringParserValidator;

public class IpSlaSystemTestParsers {

	/**
	 * Backs parseUnsignedShort; shared across threads as a static instance.
	 */
	private static final LongTypeStringParserValidator UNSIGNED_SHORT_PARSER_VALIDATOR =
			LongTypeStringParserValidator.newInstance(
					(byte) 16,
					false);

	public static final UnsignedShortParser UNSIGNED_SHORT_PARSER = new UnsignedShortParser(true);
	public static final UnsignedShortParser UNSIGNED_SHORT_PARSER_NO_ZERO = new UnsignedShortParser(false);
	public static final NonEmptyStringParser NON_EMPTY_STRING_PARSER = new NonEmptyStringParser();

	@SuppressWarnings("WeakerAccess")
	public static int parseUnsignedShort(String value) throws NumberFormatException, OutOfBoundsException {
		// Parse failures surface as NumberFormatException or OutOfBoundsException; the int cast
		// preserves the value only when it fits in an int.
		return (int)UNSIGNED_SHORT_PARSER_VALIDATOR.parseValue(value);
	}

}
