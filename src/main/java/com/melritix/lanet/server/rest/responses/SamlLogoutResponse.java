/*
 * Response carrying a SAML logout response value and the identity provider SSO URL, both checked
 * as non-empty strings and built by Jackson or directly through the annotated constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class SamlLogoutResponse extends MetadataWrappedResponse {
    private final String identityProviderSsoUrl;
    private final String logoutResponse;

    /**
     * Jackson binds arguments by property name, so the parameter order, logout response first and
     * URL second, matters only to direct Java callers.
     */
    @JsonCreator
    public SamlLogoutResponse(@JsonProperty("logoutResponse") String logoutResponse,
                                               @JsonProperty("identityProviderSsoUrl") String identityProviderSsoUrl) {
        ValidationUtils.checkEmptyString(logoutResponse);
        ValidationUtils.checkEmptyString(identityProviderSsoUrl);

        this.logoutResponse = logoutResponse;
        this.identityProviderSsoUrl = identityProviderSsoUrl;
    }

    public String getLogoutResponse() {
        return logoutResponse;
    }

    public String getIdentityProviderSsoUrl() {
        return identityProviderSsoUrl;
    }
}
