package com.melritix.commons.ex;

/**
 * Checked counterpart of RuntimeDataAccessException; thrown when stored data cannot be read or written.
 */
public class DataAccessException extends Exception {
  public DataAccessException() {
    super();
  }

  public DataAccessException(String msg) {
    super(msg);
  }

  public DataAccessException(String msg, Throwable t) {
    super(msg, t);
  }

  public DataAccessException(Throwable t) {
    super(t);
  }
}
