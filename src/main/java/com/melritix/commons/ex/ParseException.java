package com.melritix.commons.ex;

/**
 * Checked; thrown when text cannot be parsed. The error offset is the position in the text where
 * parsing failed, or -1 when it is not known.
 */
public class ParseException extends Exception {
  private final int errorOffset;

  public ParseException() {
    super();
    this.errorOffset = -1;
  }

  public ParseException(String msg) {
    super(msg);
    this.errorOffset = -1;
  }

  public ParseException(String msg, int errorOffset) {
    super(msg);
    this.errorOffset = errorOffset;
  }

  public ParseException(String msg, Throwable t) {
    super(msg, t);
    this.errorOffset = -1;
  }

  public ParseException(Throwable t) {
    super(t);
    this.errorOffset = -1;
  }

  public int getErrorOffset() {
    return errorOffset;
  }
}
