/*
 * Wraps a non-null String so that equality and hashing ignore letter case, letting it act as a
 * case-insensitive key. equals also matches a plain String with the same letters.
 */
package com.melritix.lanet.netflow.filters.display;

import java.io.Serializable;
import java.util.Locale;

public class CaseInsensitiveString implements Serializable {

    private final String string;

    public CaseInsensitiveString(String string) {
        if (string == null) {
            throw new IllegalArgumentException("string is null");
        }
        this.string = string;
    }

    /**
     * A null argument returns -1, so this value orders before null. Otherwise the comparison
     * ignores case, so "abc" against "ABC" gives 0.
     */
    public int compareTo(String string) {
        if (string == null) {
            return -1;
        }
        return this.string.compareToIgnoreCase(string);
    }

    @Override
    public boolean equals(Object string) {
        if (string instanceof CaseInsensitiveString) {
            return this.string.equalsIgnoreCase(((CaseInsensitiveString) string).toString());
        } else if (string instanceof String) {
            return this.string.equalsIgnoreCase((String) string);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Upper-casing with Locale.ROOT makes equal-ignoring-case values hash alike. For example,
        // "abc" and "ABC" both give 41*5 plus the hash of "ABC".
        hash = 41 * hash + (this.string != null ? this.string.toUpperCase(Locale.ROOT).hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        return string;
    }

}
