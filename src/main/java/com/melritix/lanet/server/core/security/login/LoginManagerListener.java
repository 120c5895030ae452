package com.melritix.lanet.server.core.security.login;

/**
 * Called once per LoginManagerEvent; read only the fields its type requires.
 */
public interface LoginManagerListener {

  /**
   * Processes an event that occurred with respect to login settings.
   *
   * @param event
   *          the login manager event.
   */
  void loginManagerEvent(LoginManagerEvent event);

}
