/*
 * Holds a log prefix string and a boolean switch, set to false, for user connection manager debug
 * output.
 */
package com.melritix.lanet.server.core.user;

public class UserConnectionManagerDebugLogging {
  public static final String USER_CONNECTION_MANAGER_LOGGING_ID = "***UserConnectionManager*** ";
  public static final boolean SHOW_METHOD_INVOCATIONS = false;

  private UserConnectionManagerDebugLogging() {
  }
}
