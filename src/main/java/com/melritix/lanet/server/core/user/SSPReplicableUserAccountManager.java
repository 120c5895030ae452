/*
 * Wraps a user-account manager, passing every account, role, password, directory and LDAP call to
 * it unchanged, and serves listeners by push over client streams. The constructor creates two
 * recipient lists, one for account-manager events and one for out-of-band replicable state, and at
 * once registers a forwarding proxy from each on the wrapped manager. Adding or removing a client
 * listener only adds or removes a stream id on the matching list. That id is built from the
 * caller's session id and the listener's collection size. Unlike the current-user wrapper, the
 * lists are not split by username.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccount;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;

/**
 * {@link SSPReplicableUserAccountManager} is a OobUserAccountManager SSP implementation of ReplicableUserAccountManager<br>
 * <br>
 * When listeners are added, they are registered as recipients of recipient lists which are themselves
 * registered on the wrapped manager.<br>
 * <br>
 * SSP : Single Session Push<br>
 * OOB : Out Of Band<br>
 */
public class SSPReplicableUserAccountManager implements OobReplicableUserAccountManager {

  private final OobReplicableUserAccountManager userAccountManager;

  /**
   * One shared recipient list for all UserAccountManagerListener streams. Its proxy is the only
   * account-manager listener this class adds to the wrapped manager.
   */
  private final ClientStreamSender.RecipientList userAccountManagerListeners;
  /**
   * Recipient list for out-of-band replicable listeners. It is filled both by
   * addOobReplicableListener and by the getOobReplicableState overload that takes a listener.
   */
  private final ClientStreamSender.RecipientList oobStateListeners;

  /**
   * A null argument is rejected with IllegalArgumentException before anything is registered. The
   * sender is used only here, to create the two lists, and is not stored.
   */
  public SSPReplicableUserAccountManager(OobReplicableUserAccountManager userAccountManager, ClientStreamSender sender) {
    if (userAccountManager == null) {
      throw new IllegalArgumentException("userAccountManager is null");
    }
    if (sender == null) {
      throw new IllegalArgumentException("sender is null");
    }
    this.userAccountManager = userAccountManager;

    this.userAccountManagerListeners = sender.createRecipientList();
    this.oobStateListeners = sender.createRecipientList();

    // Each proxy is registered once for the life of this wrapper, so the wrapped manager holds two
    // listeners from it however many clients subscribe.
    userAccountManager.addUserAccountManagerListener(userAccountManagerListeners.getBeanInvocationSender(UserAccountManagerListener.class));
    userAccountManager.addOobReplicableListener(oobStateListeners.getBeanInvocationSender(ReplicableListener.class));
  }

  /**
   * Builds the client stream id from the current session id and the size of the given client stream object.<br>
   * The client stream object is expected to be a {@link Collection}.<br>
   *
   * @param clientStreamObject the client stream object to get the clientStreamID from
   * @return a {@link ClientStreamId}
   */
  private static ClientStreamId getClientStreamId(Object clientStreamObject) {
    // The Shiro session id is cast to String, so an id of any other type throws ClassCastException
    // here.
    String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
    // The listener must be a Collection, or this cast throws. Its size is the stream number: 2
    // elements in session S gives stream 2 of S.
    int streamId = ((Collection<?>) clientStreamObject).size();
    return new ClientStreamId(sessionId, streamId);
  }

  @Override
  public void addUserAccountManagerListener(UserAccountManagerListener userAccountManagerListener) {
    // The stream joins the shared list whatever the caller's username.
    userAccountManagerListeners.addRecipient(getClientStreamId(userAccountManagerListener));
  }

  @Override
  public void removeUserAccountManagerListener(UserAccountManagerListener userAccountManagerListener) {
    // The id is computed again here, so removal only matches when the session and the listener's
    // size are the same as when it was added.
    userAccountManagerListeners.removeRecipient(getClientStreamId(userAccountManagerListener));
  }

  @Override
  public List<String> getUsers() {
    // From here on, reads and account changes are delegated directly, and the wrapped manager's
    // exceptions pass through unchanged.
    return this.userAccountManager.getUsers();
  }

  @Override
  public void removeUsersByLdapServerId(String ldapServerId) {
    // The only delegating method that checks its argument: a null server id throws
    // IllegalArgumentException before the wrapped manager is called.
    if (ldapServerId == null) {
      throw new IllegalArgumentException("ldapServerId is null");
    }
    userAccountManager.removeUsersByLdapServerId(ldapServerId);
  }

  @Override
  public List<UserInfo> getUserInfos() {
    return userAccountManager.getUserInfos();
  }

  @Override
  public void addUser(String username,
                      String password,
                      UserDirectory directory,
                      Role role,
                      LdapAuthenticationUserProperties ldapUserProperties,
                      String displayName,
                      String aaaUserName,
                      String ssoUserName,
                      SessionInfo sessionInfo,
                      UserActivitySource userActivitySource) throws UserExistsException, PasswordConstraintsException {
    userAccountManager.addUser(username, password, directory, role, ldapUserProperties, displayName, aaaUserName, ssoUserName, sessionInfo,
        userActivitySource);
  }

  @Override
  public void addUsers(List<LdapFoundUser> usersList,
                       Role defaultRole,
                       String ldapServerId,
                       SessionInfo sessionInfo,
                       UserActivitySource userActivitySource) {
    userAccountManager.addUsers(usersList, defaultRole, ldapServerId, sessionInfo, userActivitySource);
  }

  @Override
  public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
    userAccountManager.removeUser(username, sessionInfo, userActivitySource);
  }

  @Override
  public void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
    userAccountManager.removeUsers(usersList, sessionInfo, userActivitySource);
  }

  // Password operations
  @Override
  public void resetPassword(String username, String newPassword) {
    userAccountManager.resetPassword(username, newPassword);
  }

  @Override
  public UserDirectory getDirectory(String username) throws NoSuchUserException {
    return userAccountManager.getDirectory(username);
  }

  // Role operations
  @Override
  public Role getRole(String username) throws NoSuchUserException {
    return userAccountManager.getRole(username);
  }

  @Override
  public void setRole(String username, Role role, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
    userAccountManager.setRole(username, role, sessionInfo, userActivitySource);
  }

  // User activation status operations
  @Override
  public boolean isUserActivated(String username) throws NoSuchUserException {
    return userAccountManager.isUserActivated(username);
  }

  @Override
  public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {
    userAccountManager.setUserActivated(username, activated, sessionInfo, userActivitySource);
  }

  // Device access
  @Override
  public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException {
    return userAccountManager.getUserDeviceAccess(username);
  }

  @Override
  public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource)
      throws NoSuchUserException {
    userAccountManager.setUserDeviceAccess(userDeviceAccess, sessionInfo, userActivitySource);
  }

  // LDAP user properties
  @Override
  public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException {
    return userAccountManager.getLdapUserProperties(username);
  }

  @Override
  public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {
    userAccountManager.setLdapUserProperties(username, userProperties);
  }

  @Override
  public void addOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
    // Uses the same list that getOobReplicableState(listener) fills, so either call subscribes the
    // stream to replicable state events.
    this.oobStateListeners.addRecipient(getClientStreamId(listener));
  }

  @Override
  public void removeOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
    // Removes the stream from the replicable-state list only; the account-manager event list is
    // not touched.
    this.oobStateListeners.removeRecipient(getClientStreamId(listener));
  }

  @Override
  public ReplicableState<List<UserAccount>> getOobReplicableState() {
    // Returns the wrapped state without subscribing the caller.
    return this.userAccountManager.getOobReplicableState();
  }

  @Override
  public ReplicableState<List<UserAccount>> getOobReplicableState(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> listener) {
    // The stream is added before the state is read. A change made after subscription is therefore
    // pushed, not lost between the two steps; at worst it is both pushed and included in the
    // returned state.
    this.oobStateListeners.addRecipient(getClientStreamId(listener));
    return this.userAccountManager.getOobReplicableState();
  }

  @Override
  public LdapFoundUsers findAllUsersOnLdapServer() {
    // LDAP lookups, display names and user updates below are passed to the wrapped manager
    // unchanged.
    return this.userAccountManager.findAllUsersOnLdapServer();
  }

  @Override
  public String getDisplayName(String userName) throws NoSuchUserException {
    return this.userAccountManager.getDisplayName(userName);
  }

  @Override
  public void setDisplayName(String userName, String displayName) throws NoSuchUserException {
    this.userAccountManager.setDisplayName(userName, displayName);
  }

  @Override
  public boolean hasUser(String username) {
    return this.userAccountManager.hasUser(username);
  }

  @Override
  public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) {
    this.userAccountManager.updateUsers(usersList, ldapServerId);
  }
}
