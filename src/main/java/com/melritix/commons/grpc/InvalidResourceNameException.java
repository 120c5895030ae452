/*
 * Checked exception thrown by ResourceNameFormatter.parse when a name does not fit its template;
 * parseField there turns it into an INVALID_ARGUMENT status.
 */
package com.melritix.commons.grpc;

public class InvalidResourceNameException extends Exception {

  public InvalidResourceNameException() {
  }

  public InvalidResourceNameException(String message) {
    super(message);
  }

  public InvalidResourceNameException(String message, Throwable cause) {
    super(message, cause);
  }

  public InvalidResourceNameException(Throwable cause) {
    super(cause);
  }

  public InvalidResourceNameException(String message, Throwable cause, boolean enableSuppression,
      boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
