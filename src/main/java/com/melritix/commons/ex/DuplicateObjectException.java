package com.melritix.commons.ex;

/**
 * Checked; thrown when an object is given more than once where each must be unique.
 */
public class DuplicateObjectException extends Exception {
  public DuplicateObjectException() {
    super();
  }

  public DuplicateObjectException(String msg) {
    super(msg);
  }

  public DuplicateObjectException(String msg, Throwable t) {
    super(msg, t);
  }

  public DuplicateObjectException(Throwable t) {
    super(t);
  }
}
