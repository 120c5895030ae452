/*
 * DateParameter with Long input and Date default, backing RELATIVE_TIME_PARAMETER with its own
 * class.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.Date;

public class RelativeTimeParameter extends DateParameter {
  public RelativeTimeParameter(Long inputParameter, Date defaultParameter) {
    super(inputParameter, defaultParameter);
  }
}
