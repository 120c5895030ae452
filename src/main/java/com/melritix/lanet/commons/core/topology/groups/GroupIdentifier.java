/*
 * Wraps a UUID as a group's identity, either freshly random or parsed from its string form. The
 * string form and the hash code are computed lazily and cached in volatile fields, and equality
 * depends only on the UUID.
 */
package com.melritix.lanet.commons.core.topology.groups;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * This is a unique identifier for a Group.
 */
@Immutable
public final class GroupIdentifier implements Serializable {
    private final UUID groupId;
    private volatile String idString;
    private volatile int hashCode = 0;

    public GroupIdentifier() {
        this.groupId = UUID.randomUUID();
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a malformed string and
     * NullPointerException for null.
     */
    public GroupIdentifier(String uuidString) {
        this.groupId = UUID.fromString(uuidString);
    }

    public String getIdString() {
        if (idString == null) {
            idString = groupId.toString();
        }
        return idString;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (!(obj instanceof GroupIdentifier))) {
            return false;
        }
        GroupIdentifier other = (GroupIdentifier) obj;
        return groupId.equals(other.groupId);
    }

    @Override
    public int hashCode() {
        // Zero doubles as "not yet computed", so a hash that genuinely came out 0 would simply be
        // recomputed on each call with the same result.
        if (hashCode == 0) {
            int hash = 3;
            hash = 53 * hash + Objects.hashCode(this.groupId);
            hashCode = hash;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return "GroupIdentifier[groupId=" + getIdString() + "]";
    }
}
