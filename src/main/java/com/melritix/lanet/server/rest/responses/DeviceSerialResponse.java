/*
 * Holds a device serial string with a group name. Jackson builds it through the annotated
 * constructor from "serialString" and "group", and neither value changes afterwards.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceSerialResponse implements Serializable {

  private final String serialString;
  private final String group;

  @JsonCreator
  public DeviceSerialResponse(@JsonProperty("serialString") String serialString,
                              @JsonProperty("group") String group) {
    // Only the serial goes through ValidationUtils.checkEmptyString. The group is stored unchecked
    // and may be null.
    ValidationUtils.checkEmptyString(serialString);
    this.serialString = serialString;
    this.group = group;
  }

  public String getSerialString() {
    return serialString;
  }

  public String getGroup() {
    return group;
  }

}
