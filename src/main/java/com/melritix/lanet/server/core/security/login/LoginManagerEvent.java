package com.melritix.lanet.server.core.security.login;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.LoginSettings;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * An event that has occurred with respect to login settings.
 *
 */
@Immutable
public final class LoginManagerEvent implements Serializable {
  /**
   * The type decides which constructor arguments must be non-null; the fields not tied to that
   * type may still be null.
   */
  public enum Type {
    /**
     * The system-wide banner has changed.
     */
    BANNER_CHANGED,

    /**
     * The system-wide login settings have changed.
     */
    LOGIN_SETTINGS_CHANGED,


    /**
     * A user has been activated.
     */
    USER_ACTIVATED,


    /**
     * A user has been deactivated.
     */
    USER_DEACTIVATED,


    /**
     * A user has been locked out.
     */
    USER_LOCKED_OUT,


    /**
     * A user has had his lockout state cleared.
     */
    USER_UNLOCKED_OUT
  }

  private final Type type;

  private final String banner;

  private final LoginSettings loginSettings;

  private final String username;

  private final SessionInfo sessionInfo;

  private final UserActivitySource userActivitySource;

  /**
   * Creates a new <code>LoginManagerEvent</code> instance.
   *
   * @param type
   *          the event type.
   * @param banner
   *          the new system-wide banner text.
   * @param loginSettings
   *          the new login settings.
   * @param username
   *          the login name of the affected user.
   * @param sessionInfo
   *          the session information of the user who caused this event if any.
   * @param userActivitySource
   *          the source of the User Activity to be logged.
   */
  public LoginManagerEvent(Type type, String banner, LoginSettings loginSettings, String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) {
    // A null type is rejected before the switch, since switching on a null enum would throw
    // NullPointerException.
    ValidationUtils.checkNull(type, "type is null");

    switch (type) {
    // Only the field matching the type is checked here; any other arguments are stored as given.
    case BANNER_CHANGED:
      ValidationUtils.checkNull(banner, "banner is null");
      break;
    case LOGIN_SETTINGS_CHANGED:
      ValidationUtils.checkNull(loginSettings, "loginSettings is null");
      break;
    // All four user events need a username and an activity source; sessionInfo may be null when no
    // authenticated user caused the event.
    case USER_ACTIVATED:
    case USER_DEACTIVATED:
    case USER_LOCKED_OUT:
    case USER_UNLOCKED_OUT:
      ValidationUtils.checkNull(username, "username is null");
      ValidationUtils.checkNull(userActivitySource, "userActivitySource is null");
      break;
    // This branch is reached only by a type constant not listed above, and such a type gets no
    // argument checks.
    default:
      break;
    }

    this.type = type;
    this.banner = banner;
    this.loginSettings = loginSettings;
    this.username = username;
    this.sessionInfo = sessionInfo;
    this.userActivitySource = userActivitySource;
  }


  /**
   * Gets the type of this event.
   *
   * @return the event type.
   */
  public Type getType() {
    return type;
  }


  /**
   * Gets the new system-wide banner text.
   *
   * @return the banner text if the type is {@link Type#BANNER_CHANGED BANNER_CHANGED}, or <code>null</code> otherwise.
   */
  public String getBanner() {
    return banner;
  }


  /**
   * Gets the new system-wide login settings.
   *
   * @return the login settings if the type is {@link Type#LOGIN_SETTINGS_CHANGED LOGIN_SETTINGS_CHANGED}, or <code>null</code> otherwise.
   */
  public LoginSettings getLoginSettings() {
    return loginSettings;
  }


  /**
   * Gets the login name of the affected user.
   *
   * @return the username if the type is <code>...USER...</code>, or <code>null</code> otherwise.
   */
  public String getUsername() {
    return username;
  }


  /**
   * Gets information about the session of the user who caused this event.
   *
   * @return the <code>SessionInfo</code>, or <code>null</code> if this event has not been caused by an authenticated user.
   */
  public SessionInfo getSessionInfo() {
    return sessionInfo;
  }


  /**
   * Gets the source of the User Activity to be logged.
   *
   * @return the source of the User Activity to be logged.
   */
  public UserActivitySource getUserActivitySource() {
    return userActivitySource;
  }
}
