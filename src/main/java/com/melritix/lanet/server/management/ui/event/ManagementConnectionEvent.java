/*
 * Immutable event carrying a connection reason with a title and message for display.
 */
package com.melritix.lanet.server.management.ui.event;

import com.melritix.commons.util.ValidationUtils;

public class ManagementConnectionEvent {

  private final String title;
  private final String message;
  private final ManagementConnectionReason reason;

  public ManagementConnectionEvent(final ManagementConnectionReason reason, final String title, final String message) {
    // Each argument is checked before any field is assigned.
    ValidationUtils.checkNull(reason);
    ValidationUtils.checkNull(title);
    ValidationUtils.checkNull(message);
    this.reason = reason;
    this.title = title;
    this.message = message;
  }

  public ManagementConnectionEvent(final ManagementConnectionReason reason) {
    // Passes empty strings, not the reason's own title and message.
    this(reason, "", "");
  }

  public ManagementConnectionReason getReason() {
    return reason;
  }

  @Override public String toString() {
    return "[Reason=" + reason + ",Title=" + title + ",Message=" + message + "]";
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }
}
