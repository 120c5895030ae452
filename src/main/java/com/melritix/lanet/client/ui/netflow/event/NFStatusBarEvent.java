/*
 * Carries a status bar message along with an NFViewEvent source and type; the message is checked
 * after the superclass has checked source and type.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;

public class NFStatusBarEvent extends NFViewEvent {

  private final String message;

  public NFStatusBarEvent(Object source, NFViewEvents type, String message) {
    super(source, type);
    ValidationUtils.checkNull(message);
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

}
