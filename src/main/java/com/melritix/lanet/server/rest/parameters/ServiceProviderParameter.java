/*
 * Passes a service-provider string through unchanged and accepts every non-null value as valid,
 * whatever its content.
 */
package com.melritix.lanet.server.rest.parameters;

public class ServiceProviderParameter extends PassThroughParameter<String> {
  public ServiceProviderParameter(String inputParameter, String defaultParameter) {
    super(inputParameter, defaultParameter);
  }

  @Override
  protected boolean isValid(String value) {
    return value != null;
  }
}
