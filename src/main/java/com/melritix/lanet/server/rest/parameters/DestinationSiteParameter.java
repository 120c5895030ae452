/*
 * Adds no behaviour to SiteParameter; only its distinct type sets it apart.
 */
package com.melritix.lanet.server.rest.parameters;

public class DestinationSiteParameter extends SiteParameter {
  public DestinationSiteParameter(String inputParameter, String defaultParameter) {
    super(inputParameter, defaultParameter);
  }
}
