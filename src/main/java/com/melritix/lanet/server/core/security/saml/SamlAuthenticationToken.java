/*
 * Shiro authentication token that carries a SAML principal and credential as plain strings; both
 * are checked with checkEmptyString when the token is built and are handed back unchanged through
 * Shiro's getPrincipal and getCredentials.
 */
package com.melritix.lanet.server.core.security.saml;

import com.melritix.commons.util.ValidationUtils;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * {@link AuthenticationToken} for saml authentication.
 */
public class SamlAuthenticationToken implements AuthenticationToken {

    private final String principle;
    private final String credential;

    /**
     * Constructor for SamlAuthenticationToken class.
     */
    public SamlAuthenticationToken(String principle, String credential) {
        ValidationUtils.checkEmptyString(principle);
        ValidationUtils.checkEmptyString(credential);
        this.principle = principle;
        this.credential = credential;
    }

    @Override
    public Object getPrincipal() {
        // Shiro receives the stored string typed as Object, so callers cast it back to String.
        return principle;
    }

    @Override
    public Object getCredentials() {
        return credential;
    }
}
