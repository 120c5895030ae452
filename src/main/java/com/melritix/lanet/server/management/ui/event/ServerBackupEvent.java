/*
 * Immutable event pairing a backup failure reason with a message.
 */
package com.melritix.lanet.server.management.ui.event;

import com.melritix.commons.util.ValidationUtils;

public class ServerBackupEvent {


  private final ServerBackupReason backupReason;
  private final String message;

  public ServerBackupEvent(final ServerBackupReason backupReason, final String message) {
    // Both arguments are checked before either field is set.
    ValidationUtils.checkNull(backupReason);
    ValidationUtils.checkNull(message);
    this.backupReason = backupReason;
    this.message = message;
  }


  public ServerBackupReason getBackupReason() {
    return backupReason;
  }

  public String getMessage() {
    return message;
  }
}
