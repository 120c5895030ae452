/*
 * Carries an LDAP user change request read from JSON by Jackson through the annotated constructor.
 * The constructor checks six of the string fields, stores all nine values in final fields, and the
 * getters return them unchanged. The constructor is the only way to create an instance, so every
 * object has been through those checks.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public class LdapUserRequest {

    private final String oldUserName;
    private final String newUserName;
    private final String ldapServerId;
    private final String searchBase;
    private final String displayName;
    private final String userId;
    private final Set<String> emailAddresses;
    private final boolean autoAddUser;
    private final String roleOfAutoAddUser;

    @JsonCreator
    public LdapUserRequest(
            @JsonProperty("oldUserName") String oldUserName,
            @JsonProperty("newUserName") String newUserName,
            @JsonProperty("ldapServerId") String ldapServerId,
            @JsonProperty("searchBase") String searchBase,
            @JsonProperty("displayName") String displayName,
            @JsonProperty("userId") String userId,
            @JsonProperty("emailAddresses") Set<String> emailAddresses,
            @JsonProperty("autoAddUser") boolean autoAddUser,
            @JsonProperty("roleOfAutoAddUser") String roleOfAutoAddUser
    ) {
        // The checks run in field order, and each passes its own message naming the field it
        // guards; searchBase and ldapServerId are checked the same way as the user names.
        ValidationUtils.checkEmptyString(oldUserName, "oldUserName is null or empty");
        ValidationUtils.checkEmptyString(newUserName, "newUserName is null or empty");
        ValidationUtils.checkEmptyString(ldapServerId, "ldapServer Id is null or empty");
        ValidationUtils.checkEmptyString(searchBase, "searchBase is null or empty");
        ValidationUtils.checkEmptyString(displayName, "displayName is null or empty");
        ValidationUtils.checkEmptyString(userId, "userId is null or empty");
        this.oldUserName = oldUserName;
        this.newUserName = newUserName;
        this.ldapServerId = ldapServerId;
        this.searchBase = searchBase;
        this.displayName = displayName;
        this.userId = userId;
        // The caller's set is kept without a check or a copy, so it may be null, and later changes
        // to the passed set show through getEmailAddresses.
        this.emailAddresses = emailAddresses;
        // Because autoAddUser is a primitive, a body that omits it yields false under Jackson's
        // default settings; roleOfAutoAddUser is not checked and may be null whatever autoAddUser
        // holds.
        this.autoAddUser = autoAddUser;
        this.roleOfAutoAddUser = roleOfAutoAddUser;
    }

    public String getOldUserName() {
        return oldUserName;
    }

    public String getNewUserName() {
        return newUserName;
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getEmailAddresses() {
        return emailAddresses;
    }

    public boolean isAutoAddUser() {
        return autoAddUser;
    }

    public String getRoleOfAutoAddUser() {
        return roleOfAutoAddUser;
    }

}
