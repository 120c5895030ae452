package com.melritix.lanet.commons.text;

import java.util.regex.Pattern;

/**
 * Compiled regular expressions shared across the product.
 */
public final class CommonRegexPatterns {

    /**
     * A whole string of decimal digits, e.g. "10".
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * A string whose first word is a decimal number, e.g. "10" or "10 (trunk)"; leading whitespace
     * is allowed.
     */
    public static final Pattern FIRST_NUMBER_PATTERN = Pattern.compile("\\s*\\d+(\\s.*)?", Pattern.DOTALL);

    /**
     * One character that XML 1.0 does not allow in a document: any character other than tab, line
     * feed, carriage return and the ranges #x20-#xD7FF, #xE000-#xFFFD and #x10000-#x10FFFF.
     */
    public static final Pattern INVALID_XML_1_0_CHARACTER_CLASS_PATTERN =
            Pattern.compile("[^\\u0009\\u000A\\u000D\\u0020-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]");

    private CommonRegexPatterns() {
    }
}
