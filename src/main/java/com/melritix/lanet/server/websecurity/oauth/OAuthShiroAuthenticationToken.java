package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.util.ValidationUtils;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Shiro token for a request authenticated by an OAuth2 bearer access token. The access token is
 * both principal and credential until the realm resolves it to its user.
 */
public class OAuthShiroAuthenticationToken implements AuthenticationToken {

    private final String token;

    public OAuthShiroAuthenticationToken(String token) {
        ValidationUtils.checkEmptyString(token);
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return token;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
