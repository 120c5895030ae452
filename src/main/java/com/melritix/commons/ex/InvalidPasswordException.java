package com.melritix.commons.ex;

/**
 * Checked; thrown when a password is wrong, missing, or given where none is expected.
 */
public class InvalidPasswordException extends Exception {
  public InvalidPasswordException() {
    super();
  }

  public InvalidPasswordException(String msg) {
    super(msg);
  }

  public InvalidPasswordException(String msg, Throwable t) {
    super(msg, t);
  }

  public InvalidPasswordException(Throwable t) {
    super(t);
  }
}
