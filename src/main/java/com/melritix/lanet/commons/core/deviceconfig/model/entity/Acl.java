/*
 * Holds an access control list's identity as an immutable pair of id text and Type. Type records
 * whether the list is named and whether it takes extended rules, and isNamed and isExtended read
 * those flags. Equality and hashing use both id and type, so an Acl works as a map or set key.
 * setId gives a copy with a new id and the same type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The header of an access control list: its id (a number or a name) and its type. The rules and
 * remarks are held separately, keyed by the id.
 */
@Immutable
public final class Acl implements Serializable {

    /**
     * Nexus lists are always named and take extended rules.
     */
    public enum Type implements Labeled {
        /**
         * The two booleans are named, then extended: NUMBERED_STANDARD is neither,
         * NUMBERED_EXTENDED is extended only, NAMED_STANDARD is named only, and NAMED_EXTENDED and
         * the three NEXUS types are both.
         */
        NUMBERED_STANDARD("Numbered Standard", false, false),
        NUMBERED_EXTENDED("Numbered Extended", false, true),
        NAMED_STANDARD("Named Standard", true, false),
        NAMED_EXTENDED("Named Extended", true, true),
        NEXUS_IPv4("Nexus IPv4", true, true),
        NEXUS_IPv6("Nexus IPv6", true, true),
        NEXUS_MAC("Nexus MAC", true, true);

        /**
         * Returned by getDisplayName for Labeled, so NEXUS_IPv6 shows as "Nexus IPv6".
         */
        private final String displayName;
        private final boolean named;
        private final boolean extended;

        Type(String displayName, boolean named, boolean extended) {
            this.displayName = displayName;
            this.named = named;
            this.extended = extended;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public boolean isNamed() {
            return named;
        }

        public boolean isExtended() {
            return extended;
        }
    }

    private final String id;
    private final Type type;

    public Acl(String id, Type type) {
        // The id is not checked against the type, so a numbered type with a non-numeric id is not
        // refused here.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this when the id is unchanged.
     */
    public Acl setId(String id) {
        // Calling setId("101") on an Acl whose id is already "101" returns the same object. Any
        // other id, such as "102", builds a new Acl with the same type. A null id fails the equals
        // test and reaches checkNull in the constructor.
        if (this.id.equals(id)) {
            return this;
        }
        return new Acl(id, type);
    }

    public Type getType() {
        return type;
    }

    public boolean isNamed() {
        // There is no setter for type, so these answers change only by building an Acl with
        // another type.
        return type.isNamed();
    }

    public boolean isExtended() {
        return type.isExtended();
    }

    @Override
    public String toString() {
        return "Acl[id=" + id + ",type=" + type + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Acl)) {
            return false;
        }
        Acl other = (Acl) o;
        // Types are enum constants, so == suffices; id "ACL1" with NAMED_STANDARD does not equal
        // id "ACL1" with NAMED_EXTENDED.
        return id.equals(other.id) && type == other.type;
    }

    @Override
    public int hashCode() {
        // type has passed checkNull, so Objects.hashCode gives type.hashCode(). XOR with the id
        // hash keeps equal Acls at equal hashes.
        return id.hashCode() ^ Objects.hashCode(type);
    }
}
