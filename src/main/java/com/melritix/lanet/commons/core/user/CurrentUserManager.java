/*
 * Declares the synchronous view of the current user: identity, API key, role, capability checks,
 * device access, LDAP and password state, and session info. Listeners registered here implement
 * CurrentUserManagerListener, whose only method takes a CurrentUserManagerEvent.
 * CurrentUserManagerAsync declares a callback-based counterpart for every method.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;
import java.util.Set;

public interface CurrentUserManager {
    void addCurrentUserManagerListener(CurrentUserManagerListener listener);

    void removeCurrentUserManagerListener(CurrentUserManagerListener listener);

    String getUsername();

    String getApiKey();

    Role getRole();

    Set<Capability> getCapabilities();

    /**
     * The two overloads take the same capabilities either as varargs or as a List;
     * hasAnyCapabilities below has the same pair.
     */
    boolean hasCapabilities(Capability... capabilities);

    boolean hasCapabilities(List<Capability> capabilities);

    boolean hasAnyCapabilities(Capability... capabilities);

    boolean hasAnyCapabilities(List<Capability> capabilities);

    UserDeviceAccess getDeviceAccess();

    boolean isUsingLdap();

    boolean isPasswordChangeSuspended();

    /**
     * Reports failures through four checked exceptions as well as its boolean result;
     * CurrentUserManagerAsync.changePassword declares none of them.
     */
    boolean changePassword(String oldPassword, String newPassword) throws PasswordConstraintsException, ReusedPasswordException,
            PasswordChangeSuspendedException, SameOldNewPasswordException;

    boolean generateApiKey();

    boolean removeApiKey();

    boolean isRestApiEnabled();

    SessionInfo getSessionInfo();
}
