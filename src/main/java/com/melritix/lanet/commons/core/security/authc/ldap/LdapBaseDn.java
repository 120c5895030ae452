/*
 * Names one directory location to search for users and whether the search covers the whole subtree
 * below it. Instances are immutable. The set methods return this when the value is unchanged and a
 * new instance otherwise. The Jackson creator builds instances from JSON properties named baseDn
 * and subtreeSearch.
 */
package com.melritix.lanet.commons.core.security.authc.ldap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class LdapBaseDn implements Serializable {

    private final String baseDn;
    private final boolean subtreeSearch;

    @JsonCreator
    public LdapBaseDn(@JsonProperty("baseDn") String baseDn,
                      @JsonProperty("subtreeSearch") boolean subtreeSearch) {
        if (baseDn == null) {
            throw new IllegalArgumentException("baseDn is null");
        }
        this.baseDn = baseDn;
        this.subtreeSearch = subtreeSearch;
    }

    public String getBaseDn() {
        return this.baseDn;
    }

    /**
     * An equal DN returns this and skips a copy. A null DN still throws, as it does in the
     * constructor.
     */
    public LdapBaseDn setBaseDn(String baseDn) {
        if (baseDn == null) {
            throw new IllegalArgumentException("baseDn is null");
        }
        if (baseDn.equals(this.baseDn)) {
            return this;
        }
        return new LdapBaseDn(baseDn, this.subtreeSearch);
    }

    public boolean isSubtreeSearch() {
        return this.subtreeSearch;
    }

    public LdapBaseDn setSubtreeSearch(boolean subtreeSearch) {
        if (subtreeSearch == this.subtreeSearch) {
            return this;
        }
        return new LdapBaseDn(this.baseDn, subtreeSearch);
    }

    @Override
    public boolean equals(Object obj) {
        if (! (obj instanceof LdapBaseDn)) {
            return false;
        }
        LdapBaseDn lbd = (LdapBaseDn) obj;
        return Objects.equals(this.baseDn, lbd.baseDn) &&
                this.subtreeSearch == lbd.subtreeSearch;
    }

    @Override
    public int hashCode() {
        // For the same DN string with hash h, subtreeSearch true gives h^1 and false gives h.
        return Objects.hashCode(this.baseDn) ^
                (this.subtreeSearch ? 1 : 0);
    }
}
