/*
 * Carries the LDAP server id, search base and role for a bulk user import, built by Jackson
 * through the annotated constructor. The object stores all three as required strings and exposes
 * them read-only.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class LdapUsersImportRequest {

    private final String ldapServerId;
    private final String searchBase;
    private final String role;

    @JsonCreator
    public LdapUsersImportRequest(
            @JsonProperty("ldapServerId") String ldapServerId,
            @JsonProperty("searchBase") String searchBase,
            @JsonProperty("role") String role
    ) {
        // These checks pass no message, unlike those in LdapUserRequest, so this code does not say
        // which of the three fields was blank.
        ValidationUtils.checkEmptyString(ldapServerId);
        ValidationUtils.checkEmptyString(searchBase);
        ValidationUtils.checkEmptyString(role);
        this.ldapServerId = ldapServerId;
        this.searchBase = searchBase;
        this.role = role;
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public String getSearchBase() {
        return searchBase;
    }

    public String getRole() {
        return role;
    }

}
