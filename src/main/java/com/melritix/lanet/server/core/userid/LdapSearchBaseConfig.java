/*
 * Describes one LDAP search base: the base to search under, whether users found there are added
 * automatically, and the role those auto-added users receive. Jackson builds instances through the
 * annotated constructor, and equality covers all three fields.
 */
package com.melritix.lanet.server.core.userid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class LdapSearchBaseConfig {

    private final String searchBase;
    private final boolean autoAddUsers;
    private final String roleOfAutoAddUsers;

    @JsonCreator
    public LdapSearchBaseConfig(@JsonProperty("searchBase") String searchBase,
                                @JsonProperty("autoAddUsers") boolean autoAddUsers,
                                @JsonProperty("roleOfAutoAddUsers") String roleOfAutoAddUsers) {
        // Only the search base is validated, so roleOfAutoAddUsers may be null even when
        // autoAddUsers is true.
        ValidationUtils.checkEmptyString(searchBase);
        this.searchBase = searchBase;
        this.autoAddUsers = autoAddUsers;
        this.roleOfAutoAddUsers = roleOfAutoAddUsers;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public boolean getAutoAddUsers() {
        return autoAddUsers;
    }

    public String getRoleOfAutoAddUsers() {
        return roleOfAutoAddUsers;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal configs fall into the same
        // bucket of the ImmutableSet held by LdapProviderConfig.
        return Objects.hash(searchBase, autoAddUsers, roleOfAutoAddUsers);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LdapSearchBaseConfig other = (LdapSearchBaseConfig) obj;
        return Objects.equals(this.searchBase, other.getSearchBase())
                && Objects.equals(this.autoAddUsers, other.getAutoAddUsers())
                && Objects.equals(this.roleOfAutoAddUsers, other.getRoleOfAutoAddUsers());
    }
}
