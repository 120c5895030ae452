/*
 * Checked exception, so methods throwing it must declare it; its four constructors forward message
 * and cause unchanged to Exception.
 */
package com.melritix.commons.ex;

public class ObjectExistsException extends Exception {
  public ObjectExistsException() {
    super();
  }

  public ObjectExistsException(String msg) {
    super(msg);
  }

  public ObjectExistsException(String msg, Throwable t) {
    super(msg, t);
  }

  public ObjectExistsException(Throwable t) {
    super(t);
  }

}
