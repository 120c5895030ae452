package com.melritix.commons.ex;

/**
 * Checked; thrown when a value cannot be converted to or from another form, such as a string.
 */
public class ConversionException extends Exception {
  public ConversionException() {
    super();
  }

  public ConversionException(String msg) {
    super(msg);
  }

  public ConversionException(String msg, Throwable t) {
    super(msg, t);
  }

  public ConversionException(Throwable t) {
    super(t);
  }
}
