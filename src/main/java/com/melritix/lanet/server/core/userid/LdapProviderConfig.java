/*
 * Holds the immutable settings for one LDAP provider: bind identity and credentials, provider URL,
 * search bases, user and group search strings, SSL flag and the attributes mapped to account and
 * display names. The constructor validates every field except credentials and sslEnabled. It then
 * copies the search bases into an immutable set, so the object cannot change after construction.
 * Equality and hashing use the connection and search settings but leave out id and name, so two
 * providers that differ only in those two fields compare equal.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * This class holds the data used to configure the connection
 * to the LDAP server for user and group details retrieval.
 */
@Immutable
public class LdapProviderConfig implements Serializable {

    private final String id;
    private final String name;
    private final String identity;
    private final String credentials;
    private final String providerUrl;
    /**
     * This is an immutable copy made in the constructor, and the getter returns it directly, so
     * callers cannot add or remove search bases.
     */
    private final Set<LdapSearchBaseConfig> ldapSearchBaseConfigs;
    private final String userSearchString;
    private final String groupSearchString;
    private final boolean sslEnabled;
    private final String accountNameMapping;
    private final String displayNameMapping;

    public LdapProviderConfig(String id, String name, String identity, String credentials,
                              String providerUrl, Set<LdapSearchBaseConfig> ldapSearchBaseConfigs, String userSearchString, String groupSearchString,
                              boolean sslEnabled, String accountNameMapping, String displayNameMapping) {
        // Credentials is the one string not checked here, so a config may carry null or empty
        // credentials.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(identity);
        ValidationUtils.checkEmptyString(providerUrl);
        ValidationUtils.checkNull(ldapSearchBaseConfigs);
        ValidationUtils.checkEmptyString(userSearchString);
        ValidationUtils.checkEmptyString(groupSearchString);
        ValidationUtils.checkEmptyString(accountNameMapping);
        ValidationUtils.checkEmptyString(displayNameMapping);
        this.id = id;
        this.name = name;
        this.identity = identity;
        this.credentials = credentials;
        this.providerUrl = providerUrl;
        // Copying detaches the field from the caller's set, so later changes to that set have no
        // effect; Guava's ImmutableSet.copyOf also rejects null elements with a
        // NullPointerException.
        this.ldapSearchBaseConfigs = ImmutableSet.copyOf(ldapSearchBaseConfigs);
        this.userSearchString = userSearchString;
        this.groupSearchString = groupSearchString;
        this.sslEnabled = sslEnabled;
        this.accountNameMapping = accountNameMapping;
        this.displayNameMapping = displayNameMapping;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIdentity() {
        return identity;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public Set<LdapSearchBaseConfig> getLdapSearchBaseConfigs() {
        return ldapSearchBaseConfigs;
    }

    public String getUserSearchString() {
        return userSearchString;
    }

    public String getGroupSearchString() {
        return groupSearchString;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public String getDisplayNameMapping() {
        return displayNameMapping;
    }

    public String getAccountNameMapping() {
        return accountNameMapping;
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, which keeps the two consistent; id and name are
        // left out of both.
        return Objects.hash(identity, credentials, providerUrl, userSearchString, groupSearchString, sslEnabled, accountNameMapping, displayNameMapping, ldapSearchBaseConfigs);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LdapProviderConfig other = (LdapProviderConfig) obj;
        // Set comparison ignores order, so two configs listing the same search bases in a
        // different order are equal.
        return Objects.equals(this.identity, other.getIdentity())
                && Objects.equals(this.credentials, other.getCredentials())
                && Objects.equals(this.providerUrl, other.getProviderUrl())
                && Objects.equals(this.userSearchString, other.getUserSearchString())
                && Objects.equals(this.groupSearchString, other.getGroupSearchString())
                && (this.sslEnabled == other.isSslEnabled())
                && Objects.equals(this.accountNameMapping, other.getAccountNameMapping())
                && Objects.equals(this.displayNameMapping, other.getDisplayNameMapping())
                && Objects.equals(this.ldapSearchBaseConfigs, other.getLdapSearchBaseConfigs());
    }
}
