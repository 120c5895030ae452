package com.melritix.lanet.commons.web.security;

import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;

/**
 * Checks and changes the passwords of the local accounts of a node's web interface. User names are
 * not case sensitive.
 */
public interface AuthenticationManager {

    /**
     * True when the user has a password and the given password is it.
     */
    boolean authenticate(String username, String password);

    /**
     * @throws InvalidPasswordException     if the old password is not the user's password
     * @throws SameOldNewPasswordException  if the new password is the old one
     * @throws PasswordConstraintsException if the new password does not meet the password
     *                                      constraints
     */
    void changePassword(String username, String oldPassword, String newPassword)
            throws InvalidPasswordException, SameOldNewPasswordException, PasswordConstraintsException, PropNodeStoreException;

    /**
     * Sets the password of the administrator account, whatever it was; used from the node
     * console, where the operator of the machine is trusted.
     *
     * @throws PasswordConstraintsException if the password does not meet the password constraints
     */
    void resetAdminPassword(String username, String password) throws PasswordConstraintsException, PropNodeStoreException;
}
