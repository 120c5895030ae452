/*
 * Identifies an interface by device serial and interface name, set once by Jackson through the
 * annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class InterfaceEntityIdRequest {

  private final String serial;
  private final String interfaceName;

  @JsonCreator
  public InterfaceEntityIdRequest(@JsonProperty("serial") String deviceSerial,
                                  @JsonProperty("interfaceName") String interfaceName) {
    // Both values go to ValidationUtils.checkAllNull in a single array before either field is
    // assigned. The JSON key serial feeds the deviceSerial parameter.
    ValidationUtils.checkAllNull(new Object[]{deviceSerial, interfaceName});
    this.serial = deviceSerial;
    this.interfaceName = interfaceName;
  }

  public String getSerial() {
    return serial;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

}
