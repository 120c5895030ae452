/*
 * Synchronous contract for user administration: listeners, user lists, adding and removing users
 * singly or from LDAP search results, and per-user role, activation, device access, LDAP
 * properties, display name and password. Lookups of a single user declare NoSuchUserException for
 * an unknown name. Mutating calls that are audited take a SessionInfo and a UserActivitySource.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;

public interface UserAccountManager {

    /**
     * ReplicatedUserAccountManager rejects a null listener with IllegalArgumentException.
     */
    void addUserAccountManagerListener(UserAccountManagerListener listener);

    void removeUserAccountManagerListener(UserAccountManagerListener listener);

    /**
     * ReplicatedUserAccountManager returns a new list each call.
     */
    List<String> getUsers();

    List<UserInfo> getUserInfos();

    void removeUsersByLdapServerId(String ldapServerId);

    /**
     * The only method that declares UserExistsException or PasswordConstraintsException.
     */
    void addUser(String username, String password, UserDirectory directory, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName,  SessionInfo sessionInfo, UserActivitySource userActivitySource) throws UserExistsException, PasswordConstraintsException;

    /**
     * Every user in the list is given the same role and tagged with one LDAP server id.
     */
    void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource);

    void removeUser(String username,  SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

    void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource);

    void resetPassword(String username, String password);

    UserDirectory getDirectory(String username) throws NoSuchUserException;

    Role getRole(String username) throws NoSuchUserException;

    void setRole(String username, Role role,  SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

    boolean isUserActivated(String username) throws NoSuchUserException;

    void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

    UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException;

    /**
     * Takes no username argument; only the UserDeviceAccess value and the session and audit
     * context are passed.
     */
    void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

    LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException;

    /**
     * Unlike the other setters, this takes no session or audit arguments.
     */
    void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException;

    LdapFoundUsers findAllUsersOnLdapServer();

    String getDisplayName(String userName) throws NoSuchUserException;

    void setDisplayName(String userName, String displayName) throws NoSuchUserException;

    /**
     * Declares no exception: an unknown name yields a boolean instead of NoSuchUserException.
     */
    boolean hasUser(String username);

    /**
     * Takes no session or audit arguments.
     */
    void updateUsers(List<LdapFoundUser> usersList, String ldapServerId);

}
