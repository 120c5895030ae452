package com.melritix.lanet.commons.device.vendor.technology.routing;

import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;

/**
 * Marks a device as supporting routing (neighbor and route table) monitoring. It holds no settings, so all instances are equal.
 */
public class RoutingTechnology implements Technology {

   @Override
   public TechnologyType getTechnologyType() {
      return TechnologyType.ROUTING;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof RoutingTechnology;
   }

   @Override
   public int hashCode() {
      return TechnologyType.ROUTING.hashCode();
   }
}
