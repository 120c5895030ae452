/*
 * Callback form of UserAccountManager: every synchronous method has a counterpart here that
 * returns void and takes a trailing AsyncCallback. The callback's type is the synchronous return
 * type, with Void for void methods. The checked exceptions of the synchronous methods are not
 * declared, except on getDirectory. This interface does not extend UserAccountManager, so changes
 * to one must be copied to the other by hand.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;

public interface UserAccountManagerAsync {

   /**
    * AsyncCallback<Void> only signals completion of the call.
    */
   public void addUserAccountManagerListener(UserAccountManagerListener listener, AsyncCallback<Void> callback);

   public void removeUserAccountManagerListener(UserAccountManagerListener listener, AsyncCallback<Void> callback);

   public void getUsers(AsyncCallback<List<String>> callback);

    /**
     * Same arguments, in the same order, as the synchronous addUser, followed by the callback.
     */
    public void addUser(
            String username,
            String password,
            UserDirectory directory,
            Role role,
            LdapAuthenticationUserProperties ldapUserProperties,
            String displayName,
            String aaaUserName,
            String ssoUserName,
            SessionInfo sessionInfo,
            UserActivitySource userActivitySource,
            AsyncCallback<Void> callback);

    public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    public void removeUser(String username,  SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    public void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    public void resetPassword(String username, String password,AsyncCallback<Void> callback);

    /**
     * The only method here that still declares NoSuchUserException, so callers must handle it at
     * the call site even though a result arrives through the callback.
     */
    public void getDirectory(String username,AsyncCallback<UserDirectory> callback) throws NoSuchUserException;

    public void getRole(String username,AsyncCallback<Role> callback);

    public void setRole(String username, Role role,  SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    /**
     * The boolean result is delivered boxed as Boolean.
     */
    public void isUserActivated(String username,AsyncCallback<Boolean> callback);

    public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    public void getUserDeviceAccess(String username,AsyncCallback<UserDeviceAccess> callback);

    /**
     * As in the synchronous form, no username is passed.
     */
    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource, AsyncCallback<Void> callback);

    public void getLdapUserProperties(String username,AsyncCallback<LdapAuthenticationUserProperties> callback);

    public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties,AsyncCallback<Void> callback);

   /**
    * Declared out of the synchronous interface's order; matching is by name and parameters, not
    * position.
    */
   public void getUserInfos(AsyncCallback<List<UserInfo>> callback);

    public void removeUsersByLdapServerId(String ldapServerId,AsyncCallback<Void> callback);

    public void findAllUsersOnLdapServer(AsyncCallback<LdapFoundUsers> callback);

    public void getDisplayName(String userName,AsyncCallback<String> callback);

    public void setDisplayName(String userName, String displayName, AsyncCallback<Void> callback);

   /**
    * Mirrors the synchronous hasUser, which declares no exception.
    */
   public void hasUser(String username, AsyncCallback<Boolean> callback);

    /**
     * Declared without the public modifier, but interface methods are public either way.
     */
    void updateUsers(List<LdapFoundUser> usersList, String ldapServerId, AsyncCallback<Void> callback);

}
