/*
 * Checked exception that callers must catch or declare; its four constructors forward any message
 * and cause to Exception without adding state.
 */
package com.melritix.commons.ex;

public class ResourceUnavailableException extends Exception {
  public ResourceUnavailableException() {
    super();
  }

  public ResourceUnavailableException(String msg) {
    super(msg);
  }

  public ResourceUnavailableException(String msg, Throwable t) {
    super(msg, t);
  }

  public ResourceUnavailableException(Throwable t) {
    super(t);
  }

}
