package com.melritix.commons.validator;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A regular expression validator will only validate values that match the given regular expression.
 */
public class RegexValidator implements Validator<String> {

    private final Pattern pattern;
    private final boolean allowNull;

    /**
     * Simple constructor.
     * @param patternStr the regular expression
     * @throws java.util.regex.PatternSyntaxException if the regex is invalid
     */
    public RegexValidator(final String patternStr) throws PatternSyntaxException {
        // Compiling here makes a bad pattern fail at construction rather than in validate.
        pattern = Pattern.compile(patternStr);
        allowNull = false;
    }


    /**
     * Simple constructor.
     * @param patternStr the regular expression
     * @param allowNull true a null value is allowed; else false
     * @throws java.util.regex.PatternSyntaxException if the regex is invalid
     */
    public RegexValidator(final String patternStr, final boolean allowNull) throws PatternSyntaxException {
        pattern = Pattern.compile(patternStr);
        this.allowNull = allowNull;
    }

    @Override
    public boolean validate(String s) {
        if (s == null) {
            // Null returns before Pattern.matcher, which throws on a null input.
            return allowNull;
        }
        // matches() needs the whole string to match, not a substring. Pattern "a+" rejects "ba".
        return pattern.matcher(s).matches();
    }

    @Override
    public String toString() {
        return "RegexValidator[pattern=\"" + pattern.pattern() + "\", allowNull= " + allowNull + "]";
    }
}
