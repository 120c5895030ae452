/*
 * Device capability contract that reports its technology type and is serializable.
 */
package com.melritix.lanet.commons.device.vendor.technology;

import com.melritix.lanet.commons.device.vendor.TechnologyType;

import java.io.Serializable;

public interface Technology extends Serializable {
   TechnologyType getTechnologyType();
}
