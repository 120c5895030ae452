package com.melritix.lanet.commons.util.ip;

import java.util.regex.Pattern;

/**
 * Checks host and domain names (RFC 1123): letters, digits and hyphens in labels separated by
 * dots, e.g. "www.example.com".
 */
public final class DomainNameParser {

    private static final Pattern VALID_CHARS = Pattern.compile("[A-Za-z0-9.\\-]*");
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9\\-]{0,61}[A-Za-z0-9])?");
    private static final int MAX_NAME_LENGTH = 253;

    private DomainNameParser() {
    }

    /**
     * True when the text holds only characters a domain name may hold, whether or not it is a
     * complete name yet; for checking a name while it is typed.
     *
     * @param allowEmpty whether empty (or null) text passes
     */
    public static boolean validateDomainNameChars(String text, boolean allowEmpty) {
        if (text == null || text.isEmpty()) {
            return allowEmpty;
        }
        return VALID_CHARS.matcher(text).matches();
    }

    /**
     * True when the text is a complete domain name: one or more labels of 1 to 63 letters, digits
     * and hyphens, not starting or ending with a hyphen, separated by dots, with an optional
     * trailing dot and at most 253 characters.
     *
     * @param allowEmpty whether empty (or null) text passes
     */
    public static boolean validateDomainName(String text, boolean allowEmpty) {
        if (text == null || text.isEmpty()) {
            return allowEmpty;
        }
        final String name = text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
        if (name.isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        for (String label : name.split("\\.", -1)) {
            if (!LABEL.matcher(label).matches()) {
                return false;
            }
        }
        return true;
    }
}
