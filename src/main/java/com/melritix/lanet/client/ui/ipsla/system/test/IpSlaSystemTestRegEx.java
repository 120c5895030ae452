/*
 * Regex fragments: a captured group of zero to five digits, and a pattern matching any characters.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

public class IpSlaSystemTestRegEx {

	public static final String UNSIGNED_SHORT_NUMBER_FORMAT = "([0-9]{0,5})";
	public static final String ALLOW_ANY_CHARACTERS = ".*";

}
