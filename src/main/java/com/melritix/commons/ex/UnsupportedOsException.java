package com.melritix.commons.ex;

/**
 * Checked; thrown when the operating system or its architecture is not supported.
 */
public class UnsupportedOsException extends Exception {
  public UnsupportedOsException() {
    super();
  }

  public UnsupportedOsException(String msg) {
    super(msg);
  }

  public UnsupportedOsException(String msg, Throwable t) {
    super(msg, t);
  }

  public UnsupportedOsException(Throwable t) {
    super(t);
  }
}
