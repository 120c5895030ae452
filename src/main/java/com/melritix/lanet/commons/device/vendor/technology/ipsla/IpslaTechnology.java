package com.melritix.lanet.commons.device.vendor.technology.ipsla;

import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;

/**
 * Marks a device as supporting IP SLA monitoring. It holds no settings, so all instances are equal.
 */
public class IpslaTechnology implements Technology {

   @Override
   public TechnologyType getTechnologyType() {
      return TechnologyType.IPSLA;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof IpslaTechnology;
   }

   @Override
   public int hashCode() {
      return TechnologyType.IPSLA.hashCode();
   }
}
