/*
 * Presents one directory user record: its id, name, email addresses, account name, dn, the LDAP
 * sources it came from, and whether an account has been added for it. The annotated constructor
 * used by Jackson validates the input and replaces missing values with defaults. The two
 * UserIdInfo constructors instead copy the values straight from a UserIdInfo.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.userid.UserIdInfo;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class UserIdRecordResponse extends MetadataWrappedResponse {

    private final String id;
    private final String name;
    private final Set<String> emailAddresses;
    private final String accountName;
    private final String dn;
    private final Set<UserIdInfo.LdapSource> ldapSources;
    private final boolean isAccountAdded;

    /**
     * The flag is read from the JSON property accountAdded, the same name Jackson derives from the
     * isAccountAdded getter, so output from this class can be read back in.
     */
    @JsonCreator
    public UserIdRecordResponse(@JsonProperty("id") String id,
                                @JsonProperty("name") String name,
                                @JsonProperty("emailAddresses") Set<String> emailAddresses,
                                @JsonProperty("accountName") String accountName,
                                @JsonProperty("dn") String dn,
                                @JsonProperty("ldapSources") Set<UserIdInfo.LdapSource> ldapSources,
                                @JsonProperty("accountAdded") boolean isAccountAdded) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(name);

        this.id = id;
        this.name = name;
        // Null email and source sets become empty ImmutableSets and a null accountName becomes an
        // empty string, while a missing dn stays null.
        this.emailAddresses = emailAddresses == null ? ImmutableSet.of() : ImmutableSet.copyOf(emailAddresses);
        this.accountName = accountName == null ? "" : accountName;
        this.dn = dn;
        this.ldapSources = ldapSources == null ? ImmutableSet.of() : ImmutableSet.copyOf(ldapSources);
        this.isAccountAdded = isAccountAdded;
    }

    /**
     * Only userIdInfo itself is checked. Its values are stored as returned, without the
     * empty-string checks or the null-to-empty defaults of the JSON constructor, and the
     * account-added flag is always false.
     */
    public UserIdRecordResponse(UserIdInfo userIdInfo) {
        ValidationUtils.checkNull(userIdInfo, "userIdInfo cannot be null");
        this.id = userIdInfo.getId();
        this.name = userIdInfo.getName();
        this.emailAddresses = userIdInfo.getEmailAddresses();
        this.accountName = userIdInfo.getAccountName();
        this.dn = userIdInfo.getDn();
        this.ldapSources = userIdInfo.getLdapSources();
        this.isAccountAdded = false;
    }

    /**
     * Copies the same fields as the one-argument constructor, but takes the account-added flag
     * from the caller.
     */
    public UserIdRecordResponse(UserIdInfo userIdInfo, boolean isAccountAdded) {
        ValidationUtils.checkNull(userIdInfo, "userIdInfo cannot be null");
        this.id = userIdInfo.getId();
        this.name = userIdInfo.getName();
        this.emailAddresses = userIdInfo.getEmailAddresses();
        this.accountName = userIdInfo.getAccountName();
        this.dn = userIdInfo.getDn();
        this.ldapSources = userIdInfo.getLdapSources();
        this.isAccountAdded = isAccountAdded;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAccountName() {
        return accountName;
    }

    public Set<String> getEmailAddresses() {
        return emailAddresses;
    }

    public String getDn() {
        return dn;
    }

    public Set<UserIdInfo.LdapSource> getLdapSources() {
        return ldapSources;
    }

    public boolean isAccountAdded() {
        return isAccountAdded;
    }
}
