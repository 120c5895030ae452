package com.melritix.lanet.commons.core.netflow.filter.display.exception;

/**
 * Thrown when a parsed filter value is a number but lies outside the range the field allows.
 */
public class OutOfBoundsException extends Exception {

  private static final long serialVersionUID = 1L;

  public OutOfBoundsException(String message) {
    super(message);
  }

}
