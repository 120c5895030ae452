/*
 * Records a user's login state as one read-only snapshot: activation, lockout, whether a password
 * change is due, failed-attempt count, and the times of the last attempt, last success and last
 * password change. No argument is validated, so zero, negative or null values are kept exactly as
 * given.
 */
package com.melritix.lanet.commons.core.user;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class UserLoginStats implements Serializable {

    private final boolean activated;
    private final boolean lockout;
    private final boolean shouldChangePassword;
    private final boolean lastLoginSuccessful;
    private final int numOfFailedAttempts;
    private final long lastLoginAttempt;
    private final Long lastPasswordChange;
    private final long lastSuccessfulLogin;
    private final boolean localOnly;

    /**
     * The parameter order differs from the field order: lastLoginAttempt comes before
     * lastLoginSuccessful, and lastSuccessfulLogin before lastPasswordChange, so callers must
     * follow this signature and not the field list.
     */
    public UserLoginStats(final boolean activated, final boolean lockout, final boolean shouldChangePassword,
            final int numOfFailedAttempts, final long lastLoginAttempt, final boolean lastLoginSuccessful,
            final long lastSuccessfulLogin, final Long lastPasswordChange, final boolean localOnly) {

        this.activated = activated;
        this.lockout = lockout;
        this.shouldChangePassword = shouldChangePassword;
        this.lastLoginSuccessful = lastLoginSuccessful;
        this.numOfFailedAttempts = numOfFailedAttempts;
        this.lastLoginAttempt = lastLoginAttempt;
        this.lastPasswordChange = lastPasswordChange;
        this.lastSuccessfulLogin = lastSuccessfulLogin;
        this.localOnly = localOnly;
    }

    public boolean isActivated() {
        return activated;
    }

    public long getLastLoginAttempt() {
        return lastLoginAttempt;
    }

    public boolean isLastLoginSuccessful() {
        return lastLoginSuccessful;
    }

    /**
     * This is a boxed Long that may be null, unlike the other times; unboxing a null result into a
     * long throws NullPointerException.
     */
    public Long getLastPasswordChange() {
        return lastPasswordChange;
    }

    public boolean isLockout() {
        return lockout;
    }

    public long getLastSuccessfulLogin() {
        return lastSuccessfulLogin;
    }

    public int getNumOfFailedAttempts() {
        return numOfFailedAttempts;
    }

    public boolean isShouldChangePassword() {
        return shouldChangePassword;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }
}
