/*
 * Checked exception that LoginManager.authenticate declares; its four constructors only pass a
 * message and/or cause to Exception.
 */
package com.melritix.lanet.server.core.security.login;

public class UserDeActivatedException extends Exception {

  public UserDeActivatedException() {
    super();
  }

  public UserDeActivatedException(String s) {
    super(s);
  }

  public UserDeActivatedException(Throwable cause) {
    super(cause);
  }

  public UserDeActivatedException(String s, Throwable throwable) {
    super(s, throwable);
  }

}
