/*
 * Synchronous login contract. login takes parameters plus an application name and a client id, and
 * returns a LoginResult or throws LoginException. changePassword takes the new password twice and
 * reports rule failures through four checked exception types.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;

public interface LoginService {
    LoginResult login(LoginParameters loginParameters, String applicationName, String clientId) throws LoginException;

    void logout();

    boolean changePassword(String oldPassword, char[] newPassword, char[] newRepeatedPassword) throws PasswordConstraintsException, ReusedPasswordException, PasswordChangeSuspendedException, SameOldNewPasswordException;
}
