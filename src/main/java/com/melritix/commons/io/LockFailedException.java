package com.melritix.commons.io;

/**
 * Checked; thrown when a file lock cannot be taken because another program holds it.
 */
public class LockFailedException extends Exception {
  public LockFailedException() {
    super();
  }

  public LockFailedException(String msg) {
    super(msg);
  }

  public LockFailedException(String msg, Throwable t) {
    super(msg, t);
  }

  public LockFailedException(Throwable t) {
    super(t);
  }
}
