package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Authenticates a Java client that logged in through single sign-on: the principal is the user
 * name and the credentials are the id of the session the sign-on created.
 */
public class JavaClientSsoAuthenticationToken implements AuthenticationToken {

    private final String userName;
    private final String sessionId;

    public JavaClientSsoAuthenticationToken(String userName, String sessionId) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(sessionId);
        this.userName = userName;
        this.sessionId = sessionId;
    }

    @Override
    public Object getPrincipal() {
        return userName;
    }

    @Override
    public Object getCredentials() {
        return sessionId;
    }
}
