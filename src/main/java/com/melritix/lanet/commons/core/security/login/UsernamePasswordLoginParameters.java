/*
 * Carries a username and password together with the login type, which the LoginParameters
 * superclass keeps; both strings are held as given.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;

/**
 * Login with a username and password.
 */
public class UsernamePasswordLoginParameters extends LoginParameters {
    private final String username;
    private final String password;

    public UsernamePasswordLoginParameters(LoginType loginType, String username, String password) {
        super(loginType);
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(password);
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the password exactly as it was passed in.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password is left out.
        return getClass().getSimpleName() + "[loginType=" + getLoginType() + ", username=" + username + "]";
    }
}
