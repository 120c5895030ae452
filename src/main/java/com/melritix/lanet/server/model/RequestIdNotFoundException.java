/*
 * Checked exception carrying only a message, raised when a request id has no stored entry.
 */
package com.melritix.lanet.server.model;

public class RequestIdNotFoundException extends Exception {

  public RequestIdNotFoundException(final String message) {
    super(message);
  }
}
