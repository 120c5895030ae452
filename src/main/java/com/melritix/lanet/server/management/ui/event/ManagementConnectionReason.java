/*
 * Lists connection outcomes, each with a fixed title and message for display.
 */
package com.melritix.lanet.server.management.ui.event;

import com.melritix.commons.util.ValidationUtils;

public enum ManagementConnectionReason {

  UNABLE_TO_CONNECT("Unable to Connect to Service",
      "The LiveNX Service might not have been started.\nIf the 'management.console.port' "
          + "property changed recently\nplease " + "restart the Server Management Console to connect."),
  CONNECTION_LOST("Connection Lost", "Connection to service was lost."),
  SERVER_SHUTDOWN("Service Shutdown", "Service was shutdown.  Connection has been terminated."),
  /**
   * These two constants carry empty strings, not null, for title and message.
   */
  LOGIN_FAILED("", ""),
  CONNECTED("", "");

  private final String title;
  private final String message;

  private ManagementConnectionReason(final String title, final String message) {
    // Both texts are checked before the constant's fields are set.
    ValidationUtils.checkNull(title);
    ValidationUtils.checkNull(message);
    this.title = title;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public String getTitle() {
    return title;
  }
}
