/*
 * Names three SNMP poll failure kinds, each carrying a fixed numeric code that getValue returns.
 */
package com.melritix.lanet.commons.poller.domain;

public enum SnmpPollErrorCode {

  GENERAL_ERROR(1),
  DEVICE_DOWN_ERROR(2),
  NO_DATA(3);

  private final int errorCode;

  SnmpPollErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getValue() {
    return errorCode;
  }
}
