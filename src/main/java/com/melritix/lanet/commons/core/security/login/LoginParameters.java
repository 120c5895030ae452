/*
 * Abstract serializable base for login inputs; it records whether the login is traditional or SSO,
 * and subclasses add their own data.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class LoginParameters implements Serializable {
    public enum LoginType implements Serializable {
        TRADITIONAL, SSO
    }

    private final LoginType loginType;

    /**
     * loginType goes through ValidationUtils.checkNull before it is stored.
     */
    public LoginParameters(LoginType loginType) {
        ValidationUtils.checkNull(loginType);
        this.loginType = loginType;
    }

    public LoginType getLoginType() {
        return loginType;
    }
}
