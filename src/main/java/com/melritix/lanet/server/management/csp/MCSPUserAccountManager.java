/*
 * Presents UserAccountManager on the management console by forwarding a subset of user operations
 * to a service proxy created in initServiceProxy. Adding users singly or from LDAP results,
 * updating LDAP users, resetting passwords, reading directory and role, and changing activation go
 * to the server unchanged. Listener registration, removing users, and setting role, device access,
 * display name or LDAP properties throw UnsupportedOperationException, while several lookups
 * return fixed local answers without contacting the server. Any forwarded call made before
 * initServiceProxy meets a null delegate.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.server.management.controller.ConnectionController;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import java.util.List;

import org.bushe.swing.event.EventService;

public class MCSPUserAccountManager extends ManagementClientSmartProxy implements UserAccountManager {
    /**
     * Delegate for ManagementRoutes.USER_ACCOUNT_MANAGER_URL, assigned only in initServiceProxy.
     */
    private UserAccountManager userAccountManager;

    public MCSPUserAccountManager(ConnectionController connectionController, EventService edtEventBus) {
        super(connectionController, edtEventBus);
    }

    /**
     * Neither listener method is supported, so user changes cannot be observed through this class.
     */
    @Override
    public void addUserAccountManagerListener(UserAccountManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void removeUserAccountManagerListener(UserAccountManagerListener listener) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public List<String> getUsers() {
        return userAccountManager.getUsers();
    }

    @Override
    public List<UserInfo> getUserInfos() {
        // TODO: add support for other userManagement data - the Management Console does not support editing users
        // but we may need to see the list of displayed users...
        return null;
    }

    public void removeUsersByLdapServerId(String ldapServerId) {
        throw new UnsupportedOperationException("not implemented");

    }

    /**
     * All ten arguments, including session info and activity source, pass through unchanged;
     * UserExistsException and PasswordConstraintsException come from the delegate, since nothing
     * is validated locally.
     */
    @Override
    public void addUser(String username, String password, UserDirectory directory, Role role,
            LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName,
            SessionInfo sessionInfo, UserActivitySource userActivitySource) throws UserExistsException, PasswordConstraintsException {
        userAccountManager.addUser(username, password, directory, role, ldapUserProperties, displayName, aaaUserName,
                ssoUserName, sessionInfo, userActivitySource);
    }

    /**
     * Bulk add from LDAP search results, with one role and one LDAP server id applied to the whole
     * list in a single forwarded call.
     */
    @Override
    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) {
        userAccountManager.addUsers(usersList, role, ldapServerId, sessionInfo, userActivitySource);
    }

    public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
        throw new UnsupportedOperationException("not implemented");
    }

    public void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public void resetPassword(String username, String password) {
        userAccountManager.resetPassword(username, password);
    }

    @Override
    public UserDirectory getDirectory(String username) throws NoSuchUserException {
        return userAccountManager.getDirectory(username);
    }

    @Override
    public Role getRole(String username) throws NoSuchUserException {
        return userAccountManager.getRole(username);
    }

    public void setRole(String username, Role role, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) throws NoSuchUserException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Answers false for every user without asking the server, even though setUserActivated below
     * changes the flag on the server; reading back after a set still gives false.
     */
    @Override
    public boolean isUserActivated(String username) throws NoSuchUserException {
        // The Management Console cannot login, so we don't care about an isActive login manager situation
        return false;
    }

    @Override
    public void setUserActivated(String username, boolean active, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) throws NoSuchUserException {
        userAccountManager.setUserActivated(username, active, sessionInfo, userActivitySource);
    }

    /**
     * Like getLdapUserProperties, findAllUsersOnLdapServer and getDisplayName below, returns null
     * without contacting the server, so callers must handle a null result.
     */
    @Override
    public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
        return null;
    }

    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo,
            UserActivitySource userActivitySource) throws NoSuchUserException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {
        return null;
    }

    /**
     * The setter throws, so together with the null getter LDAP user properties cannot be read or
     * written from the console.
     */
    @Override
    public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {
        throw new UnsupportedOperationException("not implemented");
    }

    @Override
    public LdapFoundUsers findAllUsersOnLdapServer() {
        return null;
    }

    public String getDisplayName(String username) throws NoSuchUserException {
        return null;
    }

    public void setDisplayName(String username, String displayName) throws NoSuchUserException {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * The false answer holds even for a user just added through addUser, because no server call is
     * made.
     */
    @Override
    public boolean hasUser(String username) {
        // It's impossible to log into the Management Console,
        // so we can always return false here
        return false;
    }

    /**
     * Forwarded unchanged with the given LDAP server id.
     */
    @Override
    public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) {
        userAccountManager.updateUsers(usersList, ldapServerId);
    }

    /**
     * Binds the delegate; calling it again replaces the proxy used by every forwarding method.
     */
    @Override
    public void initServiceProxy() throws Exception {
        userAccountManager = createServiceProxy(ManagementRoutes.USER_ACCOUNT_MANAGER_URL, UserAccountManager.class);
    }

}
