/*
 * Checks a password against a PasswordConstraints and keeps statistics about the most recent scan
 * in mutable fields. scanPasswordForValidity resets every counter and flag, counts characters by
 * class, then compares the counts and the length with the constraints. getScanResults and the
 * getters report only that most recent scan. Before any scan they return the initial values:
 * valid, with zero counts. Nothing is synchronized, so scans on one instance from several threads
 * overwrite each other's results.
 */
package com.melritix.lanet.commons.core.security.authc;

public class PasswordValidator {

    /**
     * Fixed at construction; every scan compares against these values.
     */
    private PasswordConstraints passwordConstraints;
    private int upCaseCharsCount = 0;
    private int lowCaseCharsCount = 0;
    private int digitCount = 0;
    private int nonAlphaNumCount = 0;
    /**
     * Starts true. Any failed requirement or invalid character sets it to false, and only
     * resetStats sets it back.
     */
    private boolean passwordValid = true;
    private boolean lowerCaseValidationPassed = true;
    private boolean upperCaseValidationPassed = true;
    private boolean numericValidationPassed = true;
    private boolean nonAlphaNumericValidationPassed = true;
    private boolean lengthValidationPassed = true;
    /**
     * Set when a character is neither a letter, nor a digit, nor one of the listed symbols.
     */
    private boolean containsInvalidCharacters = false;

    public PasswordValidator(PasswordConstraints passwordConstraints) {
        if (passwordConstraints == null) {
            throw new IllegalArgumentException("passwordConstraints is null");
        }
        this.passwordConstraints = passwordConstraints;
    }

    /**
     * A null password throws NullPointerException at password.length(), after the stats have
     * already been reset.
     */
    public boolean scanPasswordForValidity(final String password) {
        // Resetting first keeps counts and flags from an earlier scan from leaking into this one.
        resetStats();
        for (int i = 0; i < password.length(); i++) {
            // Works per char and is Unicode-aware. For example, 'é' counts as lowercase. A letter
            // with no case passes this test but falls into no counter and is not flagged. A
            // surrogate half fails it and reaches the default case below.
            if (Character.isLetterOrDigit(password.charAt(i))) {
                if (Character.isLowerCase(password.charAt(i))) {
                    lowCaseCharsCount++;
                } else if (Character.isUpperCase(password.charAt(i))) {
                    upCaseCharsCount++;
                } else if (Character.isDigit(password.charAt(i))) {
                    digitCount++;
                }
            } else {
                // Any other character counts as non-alphanumeric only if it is a space or one of
                // the printable ASCII symbols listed below.
                switch (password.charAt(i)) {
                    case ' ':
                    case '!':
                    case '"':
                    case '#':
                    case '$':
                    case '%':
                    case '&':
                    case '\'':
                    case '(':
                    case ')':
                    case '*':
                    case '+':
                    case ',':
                    case '-':
                    case '.':
                    case '/':
                    case ':':
                    case ';':
                    case '<':
                    case '=':
                    case '>':
                    case '?':
                    case '@':
                    case '[':
                    case '\\':
                    case ']':
                    case '^':
                    case '_':
                    case '`':
                    case '{':
                    case '|':
                    case '}':
                    case '~':
                        nonAlphaNumCount++;
                        break;
                    // Anything else, such as a tab or '€', makes the password invalid. The loop
                    // keeps going so the remaining counts stay complete.
                    default:
                        containsInvalidCharacters = true;
                        passwordValid = false;
                        break;
                }
            }
        }
        // Each requirement is a strict lower bound. With a required value of 0 or less it can
        // never fail: with -1 required and 0 uppercase letters, 0 < -1 is false.
        if (upCaseCharsCount < passwordConstraints.getRequiredUpperCase()) {
            passwordValid = false;
            upperCaseValidationPassed = false;
        }
        if (lowCaseCharsCount < passwordConstraints.getRequiredLowerCase()) {
            passwordValid = false;
            lowerCaseValidationPassed = false;
        }
        if (digitCount < passwordConstraints.getRequiredNumeric()) {
            passwordValid = false;
            numericValidationPassed = false;
        }
        if (nonAlphaNumCount < passwordConstraints.getRequiredNonAlphaNumeric()) {
            passwordValid = false;
            nonAlphaNumericValidationPassed = false;
        }
        // Length counts UTF-16 chars, so a supplementary character adds 2.
        if (password.length() < passwordConstraints.getRequiredMinimumLength()) {
            passwordValid = false;
            lengthValidationPassed = false;
        }
        return passwordValid;
    }

    private void resetStats() {
        upCaseCharsCount = 0;
        lowCaseCharsCount = 0;
        digitCount = 0;
        nonAlphaNumCount = 0;
        passwordValid = true;
        lowerCaseValidationPassed = true;
        upperCaseValidationPassed = true;
        numericValidationPassed = true;
        nonAlphaNumericValidationPassed = true;
        lengthValidationPassed = true;
        containsInvalidCharacters = false;
    }

    /**
     * Builds a readable report of the most recent scan. Each failed requirement with a positive
     * required count gets a line giving the required number and then the actual count, for example
     * "2 Uppercase Characters (1)". Lines come in this order: uppercase, lowercase,
     * non-alphanumeric, numeric, length, invalid characters.
     */
    public String getScanResults() {
        StringBuilder resultString = new StringBuilder();
        if (passwordValid) {
            resultString.append("Password Valid");
        } else {
            resultString.append("Password is required to have:\n");
            if (passwordConstraints.getRequiredUpperCase() > 0) {
                if (!upperCaseValidationPassed) {
                    resultString.append(passwordConstraints.getRequiredUpperCase())
                            .append(" Uppercase Characters (").append(upCaseCharsCount).append(")\n");
                }
            }
            if (passwordConstraints.getRequiredLowerCase() > 0) {
                if (!lowerCaseValidationPassed) {
                    resultString.append(passwordConstraints.getRequiredLowerCase())
                            .append(" Lowercase Characters (").append(lowCaseCharsCount).append(")\n");
                }
            }
            if (passwordConstraints.getRequiredNonAlphaNumeric() > 0) {
                if (!nonAlphaNumericValidationPassed) {
                    resultString.append(passwordConstraints.getRequiredNonAlphaNumeric())
                            .append(" Non Alpha Numeric Characters (").append(nonAlphaNumCount).append(")\n");
                }
            }
            if (passwordConstraints.getRequiredNumeric() > 0) {
                if (!numericValidationPassed) {
                    resultString.append(passwordConstraints.getRequiredNumeric())
                            .append(" Numeric Characters (").append(digitCount).append(")\n");
                }
            }
            // No positive-value guard is needed here, because a minimum of 0 or less can never
            // fail the length check.
            if (!lengthValidationPassed) {
                resultString.append("A minimum length of ")
                        .append(passwordConstraints.getRequiredMinimumLength()).append(" characters\n");
            }
            // Appended last, with no trailing newline.
            if (containsInvalidCharacters) {
                resultString.append("Contains invalid character(s)");
            }
        }
        return resultString.toString();
    }

    /**
     * This getter and the ones below return the most recent scan's statistics, which stay
     * unchanged until the next scan.
     */
    public int getDigitCount() {
        return digitCount;
    }

    public boolean isLengthValidationPassed() {
        return lengthValidationPassed;
    }

    public int getLowCaseCharsCount() {
        return lowCaseCharsCount;
    }

    public boolean isLowerCaseValidationPassed() {
        return lowerCaseValidationPassed;
    }

    public int getNonAlphaNumCount() {
        return nonAlphaNumCount;
    }

    public boolean isNonAlphaNumericValidationPassed() {
        return nonAlphaNumericValidationPassed;
    }

    public boolean isNumericValidationPassed() {
        return numericValidationPassed;
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }

    public int getUpCaseCharsCount() {
        return upCaseCharsCount;
    }

    public boolean isUpperCaseValidationPassed() {
        return upperCaseValidationPassed;
    }

    public boolean containsInvalidCharacters() {
        return containsInvalidCharacters;
    }

}
