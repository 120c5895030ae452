/*
 * Converts epoch milliseconds to a Date and back. The display value is the validated date
 * formatted with ResponseUtils' standard time format.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.util.Date;

public class DateParameter extends QueryParameter<Long, Date> {
  public DateParameter(Long inputParameter, Date defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected Long convertToInputType(Date value) {
    if (value == null) {
      return null;
    }
    // The round trip is exact. For example, 1000L becomes a Date one second after the epoch and
    // converts back to 1000L.
    return value.getTime();
  }

  @Override
  protected Date convertToOutputType(Long value) {
    if (value == null) {
      return null;
    }
    return new Date(value);
  }

  @Override
  protected boolean isValid(Date value) {
    return (value != null);
  }

  @Override
  public String getDisplayValue() {
    if (isValid()) {
      Date validatedParameter = getValidatedParameter();
      // Formatting is reached only after isValid() passes, so null is never formatted.
      return ResponseUtils.getStandardTimeFormat().format(validatedParameter);
    } else {
      return null;
    }
  }
}
