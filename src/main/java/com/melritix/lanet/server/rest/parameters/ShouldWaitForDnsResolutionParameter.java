/*
 * Boolean pass-through adding no rules, giving SHOULD_WAIT_FOR_DNS_RESOLUTION a class of its own.
 */
package com.melritix.lanet.server.rest.parameters;

public class ShouldWaitForDnsResolutionParameter extends BooleanPassThroughParameter {

  public ShouldWaitForDnsResolutionParameter(Boolean inputParameter, Boolean defaultParameter) {
    super(inputParameter, defaultParameter);
  }

}
