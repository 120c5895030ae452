/*
 * SnmpException subtype that forwards a message and an optional error code, which otherwise stays
 * 0.
 */
package com.melritix.commons.ex;

public class SnmpAuthorizationException extends SnmpException {

  public SnmpAuthorizationException(String message) {
    super(message);
  }

  public SnmpAuthorizationException(String message, int errorCode) {
    super(message, errorCode);
  }

}
