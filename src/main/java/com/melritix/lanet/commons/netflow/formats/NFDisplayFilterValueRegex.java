/*
 * Holds regular expressions that check display-filter input. The *_TEXT_FIELD_CHARACTERS patterns
 * only limit which characters a field may contain. The *_RANGES_VALUE_STRING patterns and the IPv4
 * pattern describe whole values: runs of single numbers or dash-joined ranges separated by
 * whitespace. The number formats limit digit count, not numeric value, so 99999 still matches the
 * short format.
 */
package com.melritix.lanet.commons.netflow.formats;

import java.util.regex.Pattern;

@SuppressWarnings("checkstyle:MultipleVariableDeclarations")
public class NFDisplayFilterValueRegex {

    // IPv4
    public static final String OPTIONAL_WHITESPACE = "(\\s{0,})";
    public static final String WHITESPACE = "(\\s{1,})";
    public static final Pattern IPV4_VALUE_STRING_PATTERN = Pattern.compile(
            "((\\A|(\\s{0,})\\b)\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}((([\\-]{1})\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(\\b(\\s{0,})|\\z))"
                    + "|(\\/{1}\\d{1,2}\\b(\\s{0,}))|(\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(\\b(\\s{0,})|\\z))|(\\b(\\s{0,}))|\\z))+?"
    );
    /**
     * The outer class unions digits with whitespace, dash, dot and slash; {0,} lets the empty
     * string match.
     */
    public static final Pattern IPV4_TEXT_FIELD_CHARACTERS = Pattern.compile("[[0-9]\\s\\-\\.\\/]{0,}");
    public static final Pattern IPV6_TEXT_FIELD_CHARACTERS = Pattern.compile("[[0-9a-fA-F]\\s\\-\\.\\:\\/]{0,}");
    public static final Pattern MAC_ADDRESS_TEXT_FIELD_CHARACTERS = Pattern.compile("[[0-9a-fA-F]\\s\\-\\.\\:]{0,}");
    public static final String UNSIGNED_SHORT_NUMBER_FORMAT = "([0-9]{1,5})";
    /**
     * Each token is one to five digits, optionally followed by a dash and another one to five
     * digits, as in "80 443 1000-2000".
     */
    public static final Pattern UNSIGNED_SHORT_RANGES_VALUE_STRING_FORMAT = Pattern.compile(
            "((((\\A|(\\s{0,})\\b)([0-9]{1,5})){1})(((([\\-]{1})([0-9]{1,5})){1}(\\b(\\s{0,})|\\z))|\\b(\\s{0,})|\\z))+?"
    );
    public static final String SIGNED_SHORT_NUMBER_FORMAT = "[-]{0,1}[0-9]{1,5}";
    /**
     * Signed variant: either bound may carry a leading minus, so "-5--1" reads as -5 to -1.
     */
    public static final Pattern SIGNED_SHORT_RANGES_VALUE_STRING_FORMAT = Pattern.compile(
            "((((\\A|(\\s{0,})\\b)[-]{0,1}[0-9]{1,5}){1})(((([\\-]{1})[-]{0,1}[0-9]{1,5}){1}(\\b(\\s{0,})|\\z))|\\b(\\s{0,})|\\z))+?"
    );
    public static final String UNSIGNED_INTEGER_NUMBER_FORMAT = "([0-9]{1,10})";
    public static final Pattern UNSIGNED_INTEGER_RANGES_VALUE_STRING_FORMAT = Pattern.compile(
            "((((\\A|(\\s{0,})\\b)([0-9]{1,10})){1})(((([\\-]{1})([0-9]{1,10})){1}(\\b(\\s{0,})|\\z))|\\b(\\s{0,})|\\z))+?"
    );
    public static final String SIGNED_INTEGER_NUMBER_FORMAT = "[-]{0,1}[0-9]{1,10}";
    public static final Pattern SIGNED_INTEGER_RANGES_VALUE_STRING_FORMAT = Pattern.compile(
            "((((\\A|(\\s{0,})\\b)[-]{0,1}[0-9]{1,10}){1})(((([\\-]{1})[-]{0,1}[0-9]{1,10}){1}(\\b(\\s{0,})|\\z))|\\b(\\s{0,})|\\z))+?"
    );
    /**
     * Unlike the other number formats this one is compiled, and it allows up to 19 digits, the
     * length of Long.MAX_VALUE.
     */
    public static final Pattern UNSIGNED_LONG_NUMBER_FORMAT = Pattern.compile("([0-9]{1,19})");
    public static final Pattern NUMERIC_RANGE_TEXT_FIELD_CHARACTERS = Pattern.compile("([[0-9]\\s\\-]{0,})");
    public static final Pattern ALPHA_TEXT_FIELD_CHARACTERS = Pattern.compile("[[a-zA-Z]\\s]{0,}");
    /**
     * Any whitespace or non-whitespace character repeated, so any text, including empty, matches.
     */
    public static final Pattern USER_NAME_TEXT_FIELD_CHARACTERS = Pattern.compile("[\\S\\s]{0,}");
}
