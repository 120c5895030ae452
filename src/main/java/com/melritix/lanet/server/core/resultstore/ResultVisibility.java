package com.melritix.lanet.server.core.resultstore;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ResultVisibility {
  @XmlEnumValue("private") PRIVATE,  // Value to only be visible by their owner
  /**
   * These XmlEnumValue names match the strings ResultVisibilityStringer writes.
   */
  @XmlEnumValue("public") PUBLIC
}
