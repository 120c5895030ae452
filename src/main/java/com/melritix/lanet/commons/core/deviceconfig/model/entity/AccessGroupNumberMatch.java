/*
 * Match clause naming an ACL by number, with the fixed type ACL_NUMBER and a match flag from
 * MatchStatement. Numbers are limited to a fixed range at construction.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class AccessGroupNumberMatch extends MatchStatement {

    private final int aclNumber;

    public AccessGroupNumberMatch(boolean match, int aclNumber) {
        super(Type.ACL_NUMBER, match);

        // Accepts 0 through 2699 inclusive; for example 2699 passes, while -1 or 2700 throw
        // IllegalArgumentException.
        if (aclNumber < 0 || aclNumber > 2699)
            throw new IllegalArgumentException("aclNumber is not in range");

        this.aclNumber = aclNumber;
    }

    public int getAclNumber() {
        return aclNumber;
    }

    @Override
    public String toString() {
        return "AccessGroupNumberMatch[Type=" + getType() + ",match=" + isMatch() + ",aclNumber=" + aclNumber + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessGroupNumberMatch)) {
            return false;
        }
        AccessGroupNumberMatch i = (AccessGroupNumberMatch)o;
        return aclNumber == i.aclNumber && this.isMatch() == i.isMatch();
    }

    @Override
    public int hashCode() {
        // The flag and number share the low bit, so match true with number 1 hashes like match
        // false with number 0 (1 XOR 1 = 0); equals still tells them apart.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ aclNumber;
    }

}
