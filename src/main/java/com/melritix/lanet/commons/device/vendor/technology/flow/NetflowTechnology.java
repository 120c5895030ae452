/*
 * Subtype that only passes its client address up, inheriting everything else.
 */
package com.melritix.lanet.commons.device.vendor.technology.flow;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class NetflowTechnology extends GenericFlowTechnology {

   public NetflowTechnology(Ipv4Address clientIP) {
      super(clientIP);
   }
}
