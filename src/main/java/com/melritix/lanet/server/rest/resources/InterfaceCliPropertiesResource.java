/*
 * Carries one interface's CLI-derived settings for a REST response. These are its name, address,
 * mask and description, flags telling whether NBAR and NetFlow are configured and supported,
 * whether CEF is on, and whether the interface is selected or trunking. All values are fixed at
 * construction and read through getters.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import net.jcip.annotations.Immutable;

/**
 * The annotation only documents intent and is not enforced. Immutability here comes from the final
 * fields having no setters.
 */
@Immutable
public class InterfaceCliPropertiesResource {

   private final String name;
   private final boolean nbarEnabled;
   private final boolean netflowEnabled;
   private final Ipv4Address address;
   private final Ipv4Address subnetMask;
   private final String description;

   private final boolean isNetflowSupported;
   private final boolean isCefEnabled;
   private final boolean isNbarSupported;
   private final boolean isSelected;
   private final boolean isTrunking;

   /**
    * Parameter order differs from field order: each enabled flag comes right before its matching
    * supported flag, then CEF, then address, mask and description. Swapping two adjacent booleans
    * still compiles, so match positions carefully at call sites.
    */
   public InterfaceCliPropertiesResource(String name, boolean nbarEnabled, boolean isNbarSupported, boolean netflowEnabled, boolean isNetflowSupported, boolean isCefEnabled, Ipv4Address address, Ipv4Address subnetMask, String description,
                                         boolean isSelected, boolean isTrunking) {

      this.name = name;
      this.nbarEnabled = nbarEnabled;
      this.netflowEnabled = netflowEnabled;
      this.address = address;
      this.subnetMask = subnetMask;
      this.description = description;
      this.isNetflowSupported = isNetflowSupported;
      this.isCefEnabled = isCefEnabled;
      this.isNbarSupported = isNbarSupported;
      this.isSelected = isSelected;
      this.isTrunking = isTrunking;
   }

   public String getName() {
      return this.name;
   }

   public boolean getNbarEnabled() {
      return this.nbarEnabled;
   }

   public boolean getNetflowEnabled() {
      return this.netflowEnabled;
   }

   public Ipv4Address getAddress() {
      return this.address;
   }

   public Ipv4Address getSubnetMask() {
      return this.subnetMask;
   }

   public String getDescription() {
      return this.description;
   }

   public boolean getIsNetflowSupported() {
      return this.isNetflowSupported;
   }

   public boolean getIsCefEnabled() {
      return this.isCefEnabled;
   }

   public boolean getIsNbarSupported() {
      return this.isNbarSupported;
   }

   public boolean getIsSelected() {
      return this.isSelected;
   }

   public boolean getIsTrunking() {
      return this.isTrunking;
   }
}
