package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.util.ValidationUtils;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Shiro token for an OAuth2 client that logs in with its client credentials: the principal is the
 * client's name, the credential a one-off secret.
 */
public class ClientCredentialsAuthenticationToken implements AuthenticationToken {

    private final String clientName;
    private final String credential;

    public ClientCredentialsAuthenticationToken(String clientName, String credential) {
        ValidationUtils.checkEmptyString(clientName);
        ValidationUtils.checkEmptyString(credential);
        this.clientName = clientName;
        this.credential = credential;
    }

    @Override
    public Object getPrincipal() {
        return clientName;
    }

    @Override
    public Object getCredentials() {
        return credential;
    }
}
