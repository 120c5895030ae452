/*
 * Holds the set of email addresses sent with a license expiry request, bound by Jackson through
 * the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public class LicenseExpiryRequest {

    private final Set<String> emailAddresses;

    @JsonCreator
    public LicenseExpiryRequest(@JsonProperty("emailAddresses") Set<String> emailAddresses) {
        // Only null is checked here; an empty set is accepted, and the caller's set is kept
        // without a copy.
        ValidationUtils.checkNull(emailAddresses);
        this.emailAddresses = emailAddresses;
    }

    public Set<String> getEmailAddresses() {
        return emailAddresses;
    }

}
