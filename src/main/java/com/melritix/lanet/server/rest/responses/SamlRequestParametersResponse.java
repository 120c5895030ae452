/*
 * Immutable response holding a SAML request value and the identity provider SSO URL; both are
 * checked as non-empty strings and set once in the Jackson creator constructor.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class SamlRequestParametersResponse extends MetadataWrappedResponse{
    private final String identityProviderSsoUrl;
    private final String samlRequest;

    /**
     * Parameters are matched to JSON by their property names, while direct callers must pass the
     * SAML request first and the URL second.
     */
    @JsonCreator
    public SamlRequestParametersResponse(@JsonProperty("samlRequest") String samlRequest,
                 @JsonProperty("identityProviderSsoUrl") String identityProviderSsoUrl){
        ValidationUtils.checkEmptyString(samlRequest);
        ValidationUtils.checkEmptyString(identityProviderSsoUrl);

        this.samlRequest = samlRequest;
        this.identityProviderSsoUrl = identityProviderSsoUrl;
    }

    public String getSamlRequest() {
        return samlRequest;
    }

    public String getIdentityProviderSsoUrl() {
        return identityProviderSsoUrl;
    }
}
