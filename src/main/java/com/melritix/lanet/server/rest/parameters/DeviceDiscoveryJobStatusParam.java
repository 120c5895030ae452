package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;

import javax.ws.rs.WebApplicationException;

public class DeviceDiscoveryJobStatusParam extends AbstractParam<DeviceDiscoveryManager.JobStatus> {
  @SuppressWarnings("unused") //JAX-RS only
  public DeviceDiscoveryJobStatusParam(String param) throws WebApplicationException {
    super(param);
  }

  /**
   * Matching is case-sensitive, and a null param throws NullPointerException instead.
   */
  @SuppressWarnings("RedundantThrows")
  @Override
  protected DeviceDiscoveryManager.JobStatus parse(String param) throws Throwable {
    //Throws: IllegalArgumentException – if param does not exactly match the name of an enum constant in this type.
    return DeviceDiscoveryManager.JobStatus.valueOf(param);
  }
}
