package com.melritix.lanet.commons.device.vendor.technology.polling;

import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;

/**
 * Marks a device as supporting QoS (class-based QoS polling) monitoring. It holds no settings, so all instances are equal.
 */
public class QosTechnology implements Technology {

   @Override
   public TechnologyType getTechnologyType() {
      return TechnologyType.QOS;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof QosTechnology;
   }

   @Override
   public int hashCode() {
      return TechnologyType.QOS.hashCode();
   }
}
