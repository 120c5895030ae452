/*
 * SnmpException subtype whose constructors never set an error code, so getErrorCode always returns
 * 0.
 */
package com.melritix.commons.ex;

import java.io.Serializable;

public class SnmpTimeoutException extends SnmpException implements Serializable {
  public SnmpTimeoutException(String message) {
    super(message);
  }

  public SnmpTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
}
