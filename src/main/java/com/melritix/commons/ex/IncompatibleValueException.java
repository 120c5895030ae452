package com.melritix.commons.ex;

/**
 * Checked; thrown when a value cannot be read as the requested type.
 */
public class IncompatibleValueException extends Exception {
  public IncompatibleValueException() {
    super();
  }

  public IncompatibleValueException(String msg) {
    super(msg);
  }

  public IncompatibleValueException(String msg, Throwable t) {
    super(msg, t);
  }

  public IncompatibleValueException(Throwable t) {
    super(t);
  }
}
