/*
 * Checked exception carrying an integer error code that is 0 unless the message-and-code
 * constructor sets it; the no-argument form supplies a fixed generic message.
 */
package com.melritix.commons.ex;

public class SnmpException extends Exception {

  private int errorCode = 0;

  public SnmpException() {
    super("Generic SNMP Exception");
  }

  public SnmpException(String msg) {
    super(msg);
  }

  public SnmpException(String msg, int errorCode) {
    super(msg);
    this.errorCode = errorCode;
  }

  public SnmpException(String msg, Throwable t) {
    super(msg, t);
  }

  public int getErrorCode() {
    return errorCode;
  }

}
