/*
 * Stands in for a user manager that holds no users. Every mutating call and start does nothing,
 * and listeners are never stored, so none is ever notified. The queries report an empty directory.
 * None of the declared NoSuchUserException, UserExistsException or PropNodeStoreException is ever
 * thrown, so callers that rely on those to detect missing or duplicate users will not see them.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class DummyUserManager implements UserManager {
    @Override
    public void addUserManagerListener(UserManagerListener listener) {
        // do nothing
    }

    @Override
    public void removeUserManagerListener(UserManagerListener listener) {
        // do nothing
    }

    @Override
    public void syncListeners() {
        // do nothing
    }

    @Override
    public void addUser(String username, UserDirectory directory, Role role, String displayName, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws UserExistsException {
        // do nothing
    }

    @Override
    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        // do nothing
    }

    @Override
    public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        // do nothing
    }

    @Override
    public void removeUsers(List<LdapFoundUser> userList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        // do nothing
    }

    @Override
    public boolean hasUser(String username) {
        // Reports no user for any name, which matches addUser storing nothing.
        return false;
    }

    @Override
    public List<String> getUsers() {
        // A new mutable list is built on each call, so a caller that adds to it affects neither
        // this manager nor later results.
        return new ArrayList<>();
    }

    @Override
    public String getAdminUser() throws NoSuchUserException {
        // Lookups return null instead of throwing NoSuchUserException, so callers get null for the
        // admin, role, device access, directory and display name.
        return null;
    }

    @Override
    public Role getRole(String username) throws NoSuchUserException {
        return null;
    }

    @Override
    public void setRole(String username, Role role, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        // do nothing
    }

    @Override
    public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
        return null;
    }

    @Override
    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        // do nothing
    }

    @Override
    public UserDirectory getDirectory(String username) throws NoSuchUserException {
        return null;
    }

    /**
     * Ignores the LDAP flag and needs no prior call; every other method behaves the same before
     * and after it.
     */
    @Override
    public void start(boolean ldapEnabled) throws PropNodeStoreException {
        // do nothing
    }

    @Override
    public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
        // do nothing
    }

    @Override
    public String getDisplayName(String userName) throws NoSuchUserException {
        return null;
    }
}
