/*
 * Summarises one LDAP server and search base as a count of users found and a count of users added.
 * Jackson builds it through the annotated constructor, where both string keys pass
 * checkEmptyString.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class UserIdSummaryRecordResponse extends MetadataWrappedResponse {

    private final String ldapServerId;
    private final String searchBase;
    /**
     * Both counts are ints, so under Jackson's default handling of primitives a missing count is
     * read as 0.
     */
    private final int userCount;
    private final int addedUserCount;

    @JsonCreator
    public UserIdSummaryRecordResponse(@JsonProperty("ldapServerId") String ldapServerId,
                                       @JsonProperty("searchBase") String searchBase,
                                       @JsonProperty("userCount") int userCount,
                                       @JsonProperty("addedUserCount") int addedUserCount) {
        ValidationUtils.checkEmptyString(ldapServerId);
        ValidationUtils.checkEmptyString(searchBase);
        this.ldapServerId = ldapServerId;
        this.searchBase = searchBase;
        // The counts are stored as given, and nothing checks that they are non-negative or that
        // addedUserCount stays at or below userCount.
        this.userCount = userCount;
        this.addedUserCount = addedUserCount;
    }

    public String getLdapServerId() {
        return this.ldapServerId;
    }

    public String getSearchBase() {
        return this.searchBase;
    }

    public int getUserCount() {
        return this.userCount;
    }

    public int getAddedUserCount() {
        return this.addedUserCount;
    }
}
