/*
 * Describes one configured LDAP server for the REST layer: identity, credentials, provider URL,
 * search bases, search strings, attribute mappings and a list of duplicate users. The Jackson
 * creator constructor validates name, identity and providerUrl, and normalizes the search-base
 * set. The fields name, identity, providerUrl, sslEnabled and the search-base set are final. The
 * other fields can be replaced afterwards through setters that do no checking.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.userid.LdapSearchBaseConfig;
import com.melritix.lanet.server.core.userid.UserIdInfo;

import java.util.List;
import java.util.Set;

public class LdapServerResponse extends MetadataWrappedResponse {
    /**
     * Not validated in the constructor and settable later, so it may be null, for example before
     * the server has been assigned an id.
     */
    private String id;
    private final String name;
    private final String identity;
    private String credentials;
    private final String providerUrl;
    private final Set<LdapSearchBaseConfig> ldapSearchBaseConfigs;
    private String userSearchString;
    private String groupSearchString;
    private final boolean sslEnabled;
    private String accountNameMapping;
    private String displayNameMapping;
    private List<UserIdInfo> duplicateUsersList;

    /**
     * Several JSON property names differ from the Java names: "searchBases" fills
     * ldapSearchBaseConfigs and "duplicateUsers" fills duplicateUsersList.
     */
    @JsonCreator
    public LdapServerResponse(
        @JsonProperty("id") final String id,
        @JsonProperty("name") final String name,
        @JsonProperty("identity") final String identity,
        @JsonProperty("credentials") String credentials,
        @JsonProperty("providerUrl") final String providerUrl,
        @JsonProperty("searchBases") final Set<LdapSearchBaseConfig> ldapSearchBaseConfigs,
        @JsonProperty("userSearchString") final String userSearchString,
        @JsonProperty("groupSearchString") String groupSearchString,
        @JsonProperty("sslEnabled") final boolean sslEnabled,
        @JsonProperty("accountNameMapping") String accountNameMapping,
        @JsonProperty("displayNameMapping") String displayNameMapping,
        @JsonProperty("duplicateUsers") List<UserIdInfo> duplicateUsersList) {

        // Only these three are checked; id, credentials, the search strings, the mappings and the
        // duplicate list are accepted even when null or empty.
        ValidationUtils.checkEmptyString(name);
        ValidationUtils.checkEmptyString(identity);
        ValidationUtils.checkEmptyString(providerUrl);

        this.id = id;
        this.name = name;
        this.identity = identity;
        this.credentials = credentials;
        this.providerUrl = providerUrl;
        // A missing "searchBases" property becomes an empty ImmutableSet rather than null, so
        // getLdapSearchBaseConfigs never returns null; a given set is copied, so later changes to
        // the caller's set are not seen.
        this.ldapSearchBaseConfigs = ldapSearchBaseConfigs == null ? ImmutableSet.of() : ImmutableSet.copyOf(ldapSearchBaseConfigs);
        this.userSearchString = userSearchString;
        this.groupSearchString = groupSearchString;
        this.sslEnabled = sslEnabled;
        this.accountNameMapping = accountNameMapping;
        this.displayNameMapping = displayNameMapping;
        // The list reference is stored without copying, so changes the caller makes to that list
        // afterwards show through getDuplicateUsersList.
        this.duplicateUsersList = duplicateUsersList;
    }

    public String getId() {
        return id;
    }
    public void setId(final String id) {
        this.id = id;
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
    public void setCredentials(final String credentials) {
        this.credentials = credentials;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    /**
     * Returns the immutable set built in the constructor; callers that try to add or remove
     * elements get UnsupportedOperationException from Guava.
     */
    public Set<LdapSearchBaseConfig> getLdapSearchBaseConfigs() {
        return ldapSearchBaseConfigs;
    }

    public String getUserSearchString() {
        return userSearchString;
    }
    public void setUserSearchString(final String userSearchString) {
        this.userSearchString = userSearchString;
    }

    public String getGroupSearchString() {
        return groupSearchString;
    }
    public void setGroupSearchString(final String groupSearchString) {
        this.groupSearchString = groupSearchString;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public String getAccountNameMapping() {
        return accountNameMapping;
    }
    public void setAccountNameMapping(final String accountNameMapping) {
        this.accountNameMapping = accountNameMapping;
    }

    public String getDisplayNameMapping() {
        return displayNameMapping;
    }
    public void setDisplayNameMapping(final String displayNameMapping) {
        this.displayNameMapping = displayNameMapping;
    }

    public List<UserIdInfo> getDuplicateUsersList() {
        return duplicateUsersList;
    }

    public void setDuplicateUsersList(final List<UserIdInfo> duplicateUsersList) {
        this.duplicateUsersList = duplicateUsersList;
    }
}
