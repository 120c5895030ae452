/*
 * Value holder pairing two KeyData entries, with equality, hashing and toString over both of them.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.Objects;

public class KeyPairsData {

    private KeyData key1;
    private KeyData key2;

    public KeyPairsData() {

    }

    /**
     * Keeps the argument order: item1 becomes key1 and item2 becomes key2.
     */
    public KeyPairsData(KeyData item1, KeyData item2) {
        this.key1 = item1;
        this.key2 = item2;
    }

    public KeyData getKey1() {
        return key1;
    }

    public KeyData getKey2() {
        return key2;
    }

    @Override
    public int hashCode() {
        // Seed 5 with multiplier 47: with both keys null the hash is 5*47*47 = 11045.
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.key1);
        hash = 47 * hash + Objects.hashCode(this.key2);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity shortcut returns true without comparing the fields.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KeyPairsData other = (KeyPairsData) obj;
        // Position-sensitive: key1 is compared only with key1 and key2 only with key2, so the pair
        // is not treated as unordered.
        if (!Objects.equals(this.key1, other.key1)) {
            return false;
        }
        if (!Objects.equals(this.key2, other.key2)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[key1=" + key1 + ", key2=" + key2 + "]";
    }

}
