/*
 * Match clause naming an ACL by its name string, stored with the fixed type ACL_NAME and a match
 * flag held in MatchStatement. Equality covers the name and the flag.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AccessGroupNameMatch extends MatchStatement {
    private final String aclName;

    public AccessGroupNameMatch(boolean match, String aclName) {
        // The type is fixed to ACL_NAME here, which is why equals need not compare types.
        super(Type.ACL_NAME, match);

        if (aclName == null)
            throw new IllegalArgumentException("aclName is null");

        this.aclName = aclName;
    }

    public String getAclName() {
        return aclName;
    }

    @Override
    public String toString() {
        return "AccessGroupNameMatch[Type=" + getType() + ",match=" + isMatch() + ",name=" + aclName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccessGroupNameMatch)) {
            return false;
        }
        AccessGroupNameMatch i = (AccessGroupNameMatch)o;
        // aclName is never null after construction, so calling equals on it cannot fail.
        return aclName.equals(i.aclName) && this.isMatch() == i.isMatch();
    }

    @Override
    public int hashCode() {
        // XOR combines the parts, so toggling the match flag flips only the lowest bit of the
        // hash.
        return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ Objects.hashCode(aclName);
    }
}
