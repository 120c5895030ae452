/*
 * Flow technology with a fixed OTHER flow type and FLOW technology type, holding only an optional
 * client address. Equality and hashing depend on the client address alone, and instanceof admits
 * subclasses, so a NetflowTechnology and a GenericFlowTechnology with the same address compare
 * equal.
 */
package com.melritix.lanet.commons.device.vendor.technology.flow;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;

import java.util.Objects;

public class GenericFlowTechnology implements FlowTechnology {
   /**
    * Protected so subclasses can read or change it; null means no client address.
    */
   protected Ipv4Address clientIp = null;

   public GenericFlowTechnology(Ipv4Address clientIp) {
      this.clientIp = clientIp;
   }

   @Override
   public FlowType getFlowType() {
      return FlowType.OTHER;
   }

   @Override
   public Ipv4Address getClientIp() {
      return this.clientIp;
   }

   @Override
   public TechnologyType getTechnologyType() {
      return TechnologyType.FLOW;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof GenericFlowTechnology)) {
         return false;
      }
      GenericFlowTechnology gft = (GenericFlowTechnology) o;
      return Objects.equals(this.clientIp, gft.clientIp);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(this.clientIp);
   }
}
