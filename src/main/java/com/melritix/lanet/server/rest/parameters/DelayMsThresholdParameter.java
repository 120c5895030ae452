/*
 * Passes a Long delay threshold through unchanged, with no validation check.
 */
package com.melritix.lanet.server.rest.parameters;

public class DelayMsThresholdParameter extends PassThroughParameter<Long> {
  public DelayMsThresholdParameter(Long inputParameter, Long defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected boolean isValid(Long value) {
    // Every value counts as valid, including null.
    return true;
  }
}
