/*
 * Immutable event pairing a server property reason with a message.
 */
package com.melritix.lanet.server.management.ui.event;

import com.melritix.commons.util.ValidationUtils;

public class ServerPropertyEvent {


  private final ServerPropertyReason propertyReason;
  private final String message;

  public ServerPropertyEvent(final ServerPropertyReason propertyReason, final String message) {
    // Both arguments are checked before either field is set.
    ValidationUtils.checkNull(propertyReason);
    ValidationUtils.checkNull(message);
    this.propertyReason = propertyReason;
    this.message = message;
  }


  public ServerPropertyReason getPropertyReason() {
    return propertyReason;
  }

  public String getMessage() {
    return message;
  }
}
