/*
 * Carries a single isConfigured flag, which is false unless passed to the constructor or changed
 * later through setConfigured.
 */
package com.melritix.lanet.server.rest.responses;

public class EmailConfigStateResponse {

  private boolean isConfigured;

  public EmailConfigStateResponse() {
    this.isConfigured = false;
  }

  public EmailConfigStateResponse(boolean isConfigured) {
    this.isConfigured = isConfigured;
  }

  public boolean isConfigured() {
    return isConfigured;
  }

  public void setConfigured(boolean configured) {
    isConfigured = configured;
  }
}
