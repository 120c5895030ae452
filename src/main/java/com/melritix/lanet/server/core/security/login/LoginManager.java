package com.melritix.lanet.server.core.security.login;

import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.GenericLoginException;
import com.melritix.lanet.commons.core.security.authc.LockedAccountException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserLoginStats;

/**
 * A manager of web login settings.
 *
 */
public interface LoginManager {
  /**
   * Adds a listener of login settings events.
   */
  void addLoginManagerListener(LoginManagerListener listener);

  /**
   * Removes a listener of login settings events.
   */
  void removeLoginManagerListener(LoginManagerListener listener);


  /**
   * Gets the system-wide banner text, if any.
   *
   * @return the banner text, or null.
   */
  String getBanner();


  /**
   * Sets the system-wide banner text.
   *
   * @param banner
   *          the banner HTML text, or null.
   */
  void setBanner(String banner);


  /**
   * Gets the system-wide login settings.
   *
   * @return the login settings.
   */
  LoginSettings getLoginSettings();


  /**
   * Sets the system-wide login settings.
   *
   * @param loginSettings
   *          the login settings to set.
   */
  void setLoginSettings(LoginSettings loginSettings);


  /**
   * Checks if the login with the specified username is enabled.
   * <p>
   * <i>NOTE</i>: Even though the login is activated, the connection could still be rejected if the user is locked.
   *
   * @param username
   *          the name of the user.
   * @return true if the login is activated.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  boolean isUserActivated(String username) throws NoSuchUserException;


  /**
   * Sets the activation of the login of the user with the specified username.
   *
   * @param username
   *          the name of the user.
   * @param activated
   *          true to activate.
   * @param sessionInfo
   *          the session information of the user performing the action.
   * @param userActivitySource
   *          the source of the User Activity to be logged.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;


  /**
   * Checks if the login of the user with the specified username is locked.
   *
   * @param username
   *          the name of the user.
   * @return true if the user is locked.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  boolean isUserLockedOut(String username) throws NoSuchUserException;


  /**
   * Sets the lockout state of the user with the specified username.
   *
   * @param username
   *          the name of the user.
   * @param lock
   *          true to lock the user out.
   * @param sessionInfo
   *          the session information of the user performing the action.
   * @param userActivitySource
   *          the source of the User Activity to be logged.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  void setUserLockedOut(String username, boolean lock, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException;

  /**
   * Checks if the user should change his password on next login.
   *
   * @param username
   *          the name of the user.
   * @return true if the user should change his password.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  boolean isUserShouldChangePassword(String username) throws NoSuchUserException;


  /**
   * Sets the next login state of the user with the specified username.
   */
  void setUserShouldChangePassword(String username, boolean change) throws NoSuchUserException;


  /**
   * Checks if a user is able to login with the supplied login credentials.
   *
   * @param username
   *          the name of the user.
   * @param password
   *          the user password.
   * @return true if the user is able to log in, or false otherwise.
   * @throws LockedAccountException
   * @throws UserDeActivatedException
   * @throws PasswordChangeRequiredException
   */
  boolean authenticate(String username, String password) throws LockedAccountException, UserDeActivatedException, PasswordChangeRequiredException, GenericLoginException;


  /**
   * Gets login statistics for the user with the specified username.
   *
   * @param username
   *          the name of the user.
   * @return the user statistics.
   * @throws NoSuchUserException
   *           if the user does not exist.
   */
  UserLoginStats getUserStats(String username) throws NoSuchUserException;


  /**
   * Clean up on startup.
   */
  void startupCleanup();
}
