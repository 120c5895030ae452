/*
 * Declares password-based authentication over stored credentials. It covers resetting and changing
 * passwords, checking a password against configurable PasswordConstraints, and checking a bounded
 * history of previous passwords. It also reports when a password last changed and authenticates a
 * username and password. Listeners can be registered for its events, and startupCleanup is
 * declared as in ApiTokenManager.
 */
package com.melritix.lanet.server.core.security.authc;

import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;

public interface StoredAuthenticationManager {

    void startupCleanup();

    void addStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener);

    void removeStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener);

    void resetPassword(String username, String password);

    /**
     * Besides the boolean result, a change can fail with any of three checked exceptions declared
     * here, which callers must handle.
     */
    boolean changePassword(String username, String oldPassword, String newPassword) throws PasswordConstraintsException, ReusedPasswordException, SameOldNewPasswordException;

    boolean isConformingPassword(String password);

    boolean isPreviousPassword(String username, String password);

    Long getLastPasswordChangedTime(String username);

    int getMaxStoredPreviousPasswords();

    void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords);

    PasswordConstraints getPasswordConstraints();

    void setPasswordConstraints(PasswordConstraints constraints);

    /**
     * May throw the checked PasswordChangeRequiredException instead of returning a result.
     */
    boolean authenticate(String username, String password) throws PasswordChangeRequiredException;

}
