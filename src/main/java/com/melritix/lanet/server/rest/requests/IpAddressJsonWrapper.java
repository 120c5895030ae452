/*
 * Wraps an IpAddress that comes in as a string and goes out as the formatted string under the JSON
 * key ipAddress.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.server.rest.JsonRestApiException;

import javax.ws.rs.core.Response;

public class IpAddressJsonWrapper {

  private IpAddress ipAddress;

  /**
   * Goes through setIpAddress, so construction and later updates share one parse and error path.
   */
  public IpAddressJsonWrapper(String ipAddressString) {
    this.setIpAddress(ipAddressString);
  }

  @JsonProperty("ipAddress")
  public String getIpAddressString() {
    return ipAddress.format();
  }

  public IpAddress getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddressString) {
    try {
      this.ipAddress = IpAddress.parse(ipAddressString);
    }
    catch(ParseException e) {
      throw new JsonRestApiException(Response.Status.BAD_REQUEST, "Failed to parse ipAddress", "");
    }
  }
}
