/*
 * Wraps another CapabilityAccessService and refuses both requestAccess overloads with an
 * AuthorizationException when the current user's role is DEMO_USER. Otherwise each call goes on to
 * the delegate unchanged. Release, listener and close calls go straight to the delegate with no
 * role check, and this class keeps no capability state of its own.
 */
package com.melritix.lanet.server.core.capability;

import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;

import java.util.List;
import java.util.Set;

public class CSPCapabilityAccessService implements CapabilityAccessService {

    /**
     * Receives every request that passes the demo check, and every other call unconditionally.
     */
    private final CapabilityAccessService delegate;
    private final CurrentUserManager currentUserManager;

    public CSPCapabilityAccessService(CapabilityAccessService delegate, CurrentUserManager currentUserManager) {
        this.delegate = delegate;
        this.currentUserManager = currentUserManager;
    }

    @Override
    public Set<Capability> requestAccess(List<Capability> requiredAccess) {
        // The role is read on each call rather than cached, and the check runs before the delegate
        // is called, so a demo user's request never reaches it.
        Role role = currentUserManager.getRole();
        if (Role.DEMO_USER.equals(role)) {
            throw new AuthorizationException("Demo user does not have access to these capabilities.");
        }
        return delegate.requestAccess(requiredAccess);
    }

    @Override
    public Set<Capability> requestAccess(Capability... requiredAccess) {
        // Repeats the guard of the List overload because the varargs form goes to the delegate's
        // varargs method and would otherwise skip the check.
        Role role = currentUserManager.getRole();
        if (Role.DEMO_USER.equals(role)) {
            throw new AuthorizationException("Demo user does not have access to these capabilities.");
        }
        return delegate.requestAccess(requiredAccess);
    }

    @Override
    public void releaseAccess(Set<Capability> access) {
        // Releasing needs no role check, so any role may release.
        delegate.releaseAccess(access);
    }

    @Override
    public void addCapabilityAccessListener(Capability capability, CapabilityAccessListener listener) {
        delegate.addCapabilityAccessListener(capability, listener);
    }

    @Override
    public void removeCapabilityAccessListener(Capability capability, CapabilityAccessListener listener) {
        delegate.removeCapabilityAccessListener(capability, listener);
    }

    @Override
    public void close() {
        delegate.close();
    }

}
