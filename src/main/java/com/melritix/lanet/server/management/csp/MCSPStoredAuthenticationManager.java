/*
 * Presents StoredAuthenticationManager on the management console, forwarding only startup cleanup,
 * password reset and reading password constraints to a service proxy created in initServiceProxy.
 * Queries about individual user passwords are answered locally with fixed values of false, null or
 * 0 and never reach the server, while listener registration and the setters throw
 * UnsupportedOperationException. Callers therefore cannot use this class to verify, change or
 * inspect a user's password.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerListener;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import org.bushe.swing.event.EventService;

public class MCSPStoredAuthenticationManager extends ManagementClientSmartProxy implements StoredAuthenticationManager {

    /**
     * Server-side delegate; null until initServiceProxy, so the three forwarding methods must not
     * be called before it.
     */
    private StoredAuthenticationManager storedAuthenticationManager;

    public MCSPStoredAuthenticationManager(ConnectionController connectionController, EventService edtEventBus) {
        super(connectionController, edtEventBus);
    }

    @Override
    public void startupCleanup() {
        storedAuthenticationManager.startupCleanup();
    }

    @Override
    public void addStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void removeStoredAuthenticationManagerListener(StoredAuthenticationManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void resetPassword(String username, String password) {
        // Sets the password on the server with no local checks; any constraint handling is left to
        // the delegate.
        storedAuthenticationManager.resetPassword(username, password);
    }

    /**
     * Returns false without contacting the server and never throws the declared constraint
     * exceptions.
     */
    @Override
    public boolean changePassword(String username, String oldPassword, String newPassword)
            throws PasswordConstraintsException, ReusedPasswordException, SameOldNewPasswordException {
        // Impossible to change password from the Management Console.
        return false;
    }

    @Override
    public boolean isConformingPassword(String password) {
        // Management Console knows nothing about user passwords
        return false;
    }

    @Override
    public boolean isPreviousPassword(String username, String password) {
        // Management Console knows nothing about user passwords
        return false;
    }

    /**
     * The result is a boxed Long that is always null here, so callers must check for null before
     * unboxing.
     */
    @Override
    public Long getLastPasswordChangedTime(String username) {
        // Management Console knows nothing about user passwords
        return null;
    }

    @Override
    public int getMaxStoredPreviousPasswords() {
        // Management Console knows nothing about user passwords
        return 0;
    }

    @Override
    public void setMaxStoredPreviousPasswords(int maxStoredPreviousPasswords) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Only the read side of the constraints is forwarded; setPasswordConstraints throws, so
     * constraints can be viewed but not edited from here.
     */
    @Override
    public PasswordConstraints getPasswordConstraints() {
        return storedAuthenticationManager.getPasswordConstraints();
    }

    @Override
    public void setPasswordConstraints(PasswordConstraints passwordConstraints) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Always false, so PasswordChangeRequiredException is never raised from this class.
     */
    @Override
    public boolean authenticate(String username, String password) throws PasswordChangeRequiredException {
        // For Management we cannot authenticate a user
        return false;
    }

    @Override
    public void initServiceProxy() throws Exception {
        // Binds the delegate to the stored authentication manager route; calling it again replaces
        // the proxy.
        storedAuthenticationManager = createServiceProxy(ManagementRoutes.STORED_AUTHENTICATION_MANAGER_URL,
                StoredAuthenticationManager.class);
    }

}
