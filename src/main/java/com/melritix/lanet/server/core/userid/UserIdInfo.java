/*
 * Records one tracked user: id, display name, email addresses, lower-cased account name, DN and
 * the LDAP servers and search bases the user was found under. The constructor, which Jackson also
 * uses, normalises optional inputs so the getters never return null collections. withLdapSources
 * builds a changed copy through the same constructor rather than mutating. isFromLdapServer checks
 * the source set for a given server id, and equality covers all six fields, with LdapSource
 * supplying per-source equality.
 */
package com.melritix.lanet.server.core.userid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable class containing the relevant information about a user, i.e
 * information that should be tracked by the user id manager.
 */
@Immutable
public final class UserIdInfo {

    private final String id;
    private final String name;
    private final Set<String> emailAddresses;

    private final String accountName;
    private final String dn;
    /**
     * This is never null, because a null argument becomes an empty immutable set; the same holds
     * for emailAddresses.
     */
    private final Set<LdapSource> ldapSources;

    @JsonCreator
    public UserIdInfo(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("emailAddresses") Set<String> emailAddresses,
                      @JsonProperty("accountName") String accountName,
                      @JsonProperty("dn") String dn,
                      @JsonProperty("ldapSources") Set<LdapSource> ldapSources) {
        // Id, name and DN are the only required strings; emailAddresses, accountName and
        // ldapSources may be passed as null.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(dn);
        this.id = id;
        this.name = name;
        // Copying into an ImmutableSet makes the returned set read-only and independent of the
        // caller's set; Guava rejects null elements here.
        this.emailAddresses = (emailAddresses == null) ? ImmutableSet.of() : ImmutableSet.copyOf(emailAddresses);
        // Account names are stored in lower case using the root locale, so "JSmith" becomes
        // "jsmith". Two users that differ only in the case of the account name are equal. A null
        // account name becomes "".
        this.accountName = (accountName == null) ? "" : accountName.toLowerCase(Locale.ROOT);
        this.dn = dn;
        this.ldapSources = (ldapSources == null) ? ImmutableSet.of() : ImmutableSet.copyOf(ldapSources);
    }

    public String getId() {
        return id;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getName() {
        return name;
    }

    public Set<String> getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * Package-private; returns true when at least one address is held, and since the field is
     * never null this cannot fail.
     */
    boolean hasEmail() {
        return !emailAddresses.isEmpty();
    }

    public String getDn() {
        return dn;
    }

    public Set<LdapSource> getLdapSources() {
        return ldapSources;
    }

    /**
     * The stored account name is already lower-cased, so passing it back through the constructor
     * leaves it unchanged. Every other field is reused, so only the sources differ in the returned
     * copy, and a null argument yields an empty source set.
     */
    public UserIdInfo withLdapSources(Set<LdapSource> newLdapSources) {
        return new UserIdInfo(id, name, emailAddresses, accountName, dn, newLdapSources);
    }

    /**
     * Compares server ids exactly and case-sensitively, ignoring search bases. It returns false
     * when the user has no sources or when ldapServerId is null, since String.equals(null) is
     * false.
     */
    public boolean isFromLdapServer(String ldapServerId) {
        return ldapSources.stream()
                .anyMatch(s -> s.getLdapServerId().equals(ldapServerId));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, emailAddresses, accountName, dn, ldapSources);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserIdInfo other = (UserIdInfo) obj;
        return Objects.equals(this.id, other.id)
                && Objects.equals(this.name, other.name)
                && Objects.equals(this.emailAddresses, other.emailAddresses)
                && Objects.equals(this.accountName, other.accountName)
                && Objects.equals(this.dn, other.dn)
                && Objects.equals(this.ldapSources, other.ldapSources);
    }

    /**
     * Encapsulates the LDAP server an entry comes from, along with the relevant search base.
     */
    public static class LdapSource {
        private final String ldapServerId;
        private final String searchBase;

        @JsonCreator
        public LdapSource(@JsonProperty("ldapServerId") String ldapServerId,
                          @JsonProperty("searchBase") String searchBase) {
            // Both parts are required. Two sources with the same server but different search bases
            // are distinct set members, so one user can hold several sources for one server.
            ValidationUtils.checkEmptyString(ldapServerId);
            ValidationUtils.checkEmptyString(searchBase);
            this.ldapServerId = ldapServerId;
            this.searchBase = searchBase;
        }

        public String getLdapServerId() {
            return ldapServerId;
        }

        public String getSearchBase() {
            return searchBase;
        }

        @Override
        public int hashCode() {
            return Objects.hash(ldapServerId, searchBase);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final LdapSource other = (LdapSource) obj;
            return Objects.equals(this.ldapServerId, other.ldapServerId)
                    && Objects.equals(this.searchBase, other.searchBase);
        }

        @Override
        public String toString() {
            return "LdapSource{" +
                    "ldapServerId='" + ldapServerId + '\'' +
                    ", searchBase='" + searchBase + '\'' +
                    '}';
        }
    }
}
