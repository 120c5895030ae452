/*
 * Unchecked exception, so callers need not declare it; its four constructors pass message and
 * cause straight to RuntimeException.
 */
package com.melritix.commons.ex;

public class NoSuchObjectException extends RuntimeException {
  public NoSuchObjectException() {
    super();
  }

  public NoSuchObjectException(String msg) {
    super(msg);
  }

  public NoSuchObjectException(String msg, Throwable t) {
    super(msg, t);
  }

  public NoSuchObjectException(Throwable t) {
    super(t);
  }
}
