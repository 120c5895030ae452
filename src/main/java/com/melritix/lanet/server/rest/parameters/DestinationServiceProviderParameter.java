/*
 * Adds no behaviour to ServiceProviderParameter; only its distinct type sets it apart.
 */
package com.melritix.lanet.server.rest.parameters;

public class DestinationServiceProviderParameter extends ServiceProviderParameter {
  public DestinationServiceProviderParameter(String inputParameter, String defaultParameter) {
    super(inputParameter, defaultParameter);
  }
}
