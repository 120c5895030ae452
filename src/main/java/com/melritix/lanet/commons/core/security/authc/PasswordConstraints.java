/*
 * Immutable, serializable value that holds five password requirements: counts of uppercase,
 * lowercase, numeric and non-alphanumeric characters, plus a minimum length. A constructor sets
 * the values once and getters only read them. equals and hashCode both use all five fields, so
 * instances with equal values can stand in for each other, including as hash keys.
 */
package com.melritix.lanet.commons.core.security.authc;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class PasswordConstraints implements Serializable {

    private final int requiredUpperCase;
    private final int requiredLowerCase;
    private final int requiredNumeric;
    private final int requiredNonAlphaNumeric;
    private final int minimumRequiredLength;

    /**
     * The defaults set every character-class count to -1 and the minimum length to 5. A character
     * count is never below 0, so a -1 requirement can never fail the strict less-than checks in
     * PasswordValidator.
     */
    public PasswordConstraints() {
        this.requiredUpperCase = -1;
        this.requiredLowerCase = -1;
        this.requiredNumeric = -1;
        this.requiredNonAlphaNumeric = -1;
        this.minimumRequiredLength = 5;
    }

    /**
     * Values are stored as given, with no range check. The minimum length is not compared with the
     * sum of the class counts either.
     */
    public PasswordConstraints(int requiredUpperCase,
                               int requiredLowerCase, int requiredNumeric,
                               int requiredNonAlphaNumeric, int minimumRequiredLength) {
        this.requiredUpperCase = requiredUpperCase;
        this.requiredLowerCase = requiredLowerCase;
        this.requiredNumeric = requiredNumeric;
        this.requiredNonAlphaNumeric = requiredNonAlphaNumeric;
        this.minimumRequiredLength = minimumRequiredLength;
    }

    /**
     * @return the minimumRequiredLength
     */
    public int getRequiredMinimumLength() {
        return this.minimumRequiredLength;
    }

    /**
     * @return the requiredLowerCase
     */
    public int getRequiredLowerCase() {
        return this.requiredLowerCase;
    }

    /**
     * @return the requiredNonAlphaNumeric
     */
    public int getRequiredNonAlphaNumeric() {
        return this.requiredNonAlphaNumeric;
    }

    /**
     * @return the requiredNumeric
     */
    public int getRequiredNumeric() {
        return this.requiredNumeric;
    }

    /**
     * @return the requiredUpperCase
     */
    public int getRequiredUpperCase() {
        return this.requiredUpperCase;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null. Because the class is final, no subclass can make
        // equals asymmetric.
        if (!(o instanceof PasswordConstraints)) {
            return false;
        }
        PasswordConstraints pc = (PasswordConstraints) o;
        return (this.requiredUpperCase == pc.requiredUpperCase &&
                this.requiredLowerCase == pc.requiredLowerCase &&
                this.requiredNumeric == pc.requiredNumeric &&
                this.requiredNonAlphaNumeric == pc.requiredNonAlphaNumeric &&
                this.minimumRequiredLength == pc.minimumRequiredLength);
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order equals compares them. Int overflow just wraps, which
        // is harmless for a hash.
        int hash = 5;
        hash = 97 * hash + this.requiredUpperCase;
        hash = 97 * hash + this.requiredLowerCase;
        hash = 97 * hash + this.requiredNumeric;
        hash = 97 * hash + this.requiredNonAlphaNumeric;
        hash = 97 * hash + this.minimumRequiredLength;
        return hash;
    }

}
