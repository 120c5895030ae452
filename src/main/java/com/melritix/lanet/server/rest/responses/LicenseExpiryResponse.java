/*
 * Carries the set of email addresses for license-expiry notices; unlike the other responses here,
 * it does not extend MetadataWrappedResponse.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public class LicenseExpiryResponse {
    private final Set<String> emailAddresses;

    @JsonCreator
    public LicenseExpiryResponse(@JsonProperty("emailAddresses") final Set<String> emailAddresses) {
        ValidationUtils.checkNull(emailAddresses);
        // The set is stored by reference with no copy, so the caller keeps the ability to change
        // what getEmailAddresses returns.
        this.emailAddresses = emailAddresses;
    }

    public Set<String> getEmailAddresses() { return emailAddresses; }
}
