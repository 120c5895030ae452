/*
 * Subtype of ConversionException whose four constructors forward message and cause unchanged, so
 * handlers catching ConversionException also receive it.
 */
package com.melritix.commons.ex;

public class UnsupportedConversionException extends ConversionException {
  public UnsupportedConversionException() {
    super();
  }

  public UnsupportedConversionException(String msg) {
    super(msg);
  }

  public UnsupportedConversionException(String msg, Throwable t) {
    super(msg, t);
  }

  public UnsupportedConversionException(Throwable t) {
    super(t);
  }

}
