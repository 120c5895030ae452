/*
 * Unchecked exception whose constructors forward message and cause to RuntimeException; the
 * no-argument form leaves both the message and the cause null.
 */
package com.melritix.commons.ex;

public class RuntimeDataAccessException extends RuntimeException {

  public RuntimeDataAccessException() {
  }

  public RuntimeDataAccessException(String message) {
    super(message);
  }

  public RuntimeDataAccessException(Throwable cause) {
    super(cause);
  }

  public RuntimeDataAccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
