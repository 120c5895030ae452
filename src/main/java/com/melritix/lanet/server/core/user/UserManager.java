package com.melritix.lanet.server.core.user;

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

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementations must accept calls from several threads at once.
 */
@ThreadSafe
public interface UserManager {
  /**
   * Registered listeners receive user add, remove and change events.
   */
  void addUserManagerListener(UserManagerListener userManagerListener);

  void removeUserManagerListener(UserManagerListener userManagerListener);

  /**
   * Synchronizes the listeners.
   */
  void syncListeners();

  /**
   * Add a user.
   *
   * @param username           the username
   * @param userDirectory      the user's directory
   * @param role               the user's role
   * @param displayName        the user's display name
   * @param serverSessionInfo  the session information corresponding to the request
   * @param userActivitySource the activity source
   * @throws UserExistsException if the user already exists
   */
  void addUser(String username, UserDirectory userDirectory, Role role, String displayName, SessionInfo serverSessionInfo, UserActivitySource userActivitySource)
      throws UserExistsException;

  /**
   * Bulk form of addUser for users found in LDAP, all given the same role; unlike addUser it
   * declares no UserExistsException.
   */
  void addUsers(List<LdapFoundUser> ldapFoundUserList, Role role, String username, SessionInfo serverSessionInfo, UserActivitySource userActivitySource);

  /**
   * Remove a user.
   *
   * @param username           the username
   * @param serverSessionInfo  the session information corresponding to the request
   * @param userActivitySource the activity source
   * @throws NoSuchUserException if the user doesn't exist
   */
  void removeUser(String username, SessionInfo serverSessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

  /**
   * Bulk form of removeUser for LDAP-found users; unlike removeUser it declares no
   * NoSuchUserException.
   */
  void removeUsers(List<LdapFoundUser> ldapFoundUserList, SessionInfo serverSessionInfo, UserActivitySource userActivitySource);

  /**
   * Returns whether the given username is a managed user.
   */
  boolean hasUser(String user);

  /**
   * Returns the list of managed users.
   */
  List<String> getUsers();

  /**
   * Returns the admin user.
   */
  String getAdminUser() throws NoSuchUserException;

  /**
   * Returns a user's role.
   *
   * @param user the username
   * @throws NoSuchUserException if the user does not exist
   */
  Role getRole(String user) throws NoSuchUserException;

  /**
   * Sets a user's role.
   *
   * @param username           the username
   * @param role               the role
   * @param serverSessionInfo  the session information corresponding to the request
   * @param userActivitySource the activity source
   * @throws NoSuchUserException if the user does not exist
   */
  void setRole(String username, Role role, SessionInfo serverSessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

  /**
   * Returns a user's device access.
   *
   * @param username the username
   * @throws NoSuchUserException if the user does not exist
   */
  UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException;

  /**
   * Sets a user's device access.
   *
   * @param userDeviceAccess   the user's device access
   * @param serverSessionInfo  the session information corresponding to the request
   * @param userActivitySource the activity source
   * @throws NoSuchUserException if the user does not exist
   */
  void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo serverSessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

  /**
   * Returns a user's directory.
   *
   * @param username the username
   * @throws NoSuchUserException if the user does not exist
   */
  UserDirectory getDirectory(String username) throws NoSuchUserException;

  /**
   * Sets a user's display name.
   *
   * @param username    the username
   * @param displayName the display name
   * @throws NoSuchUserException if the user does not exist
   */
  void setDisplayName(String username, String displayName) throws NoSuchUserException;

  /**
   * Returns a user's display name.
   *
   * @param username the username
   * @throws NoSuchUserException if the user does not exist
   */
  String getDisplayName(String username) throws NoSuchUserException;


  /**
   * Start the user manager.
   */
  void start(boolean useNewPasswordIfNotExist) throws PropNodeStoreException;
}
