package com.melritix.commons.process;

/**
 * Checked; thrown when processes cannot be listed, inspected or killed.
 */
public class ProcessException extends Exception {
  public ProcessException() {
    super();
  }

  public ProcessException(String msg) {
    super(msg);
  }

  public ProcessException(String msg, Throwable t) {
    super(msg, t);
  }

  public ProcessException(Throwable t) {
    super(t);
  }
}
