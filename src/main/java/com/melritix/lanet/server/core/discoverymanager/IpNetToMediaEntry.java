package com.melritix.lanet.server.core.discoverymanager;

/**
 * Maps an IP address to a physical address on one interface. Any field except the ifIndex may be
 * unset.
 */
public class IpNetToMediaEntry {
   /**
    * This object represents the ifIndex of an interface, that is uniquely used as an identifier. The values are
    * positive numbers.
    */
   private int ipNetToMediaIfIndex;

   /**
    * The media-dependent physical address.
    */
   private String ipNetToMediaPhysAddress;

   /**
    * The IP address that corresponds to the media-dependent physical address.
    */
   private String ipNetToMediaNetAddress;

   /**
    * The type of mapping. If twe have "{@code invalid(2)}" as a value then the entry is not used.
    */
   private IpNetToMediaType ipNetToMediaType;

   /**
    * Only the ifIndex is set. Both addresses stay null, and the type stays null rather than
    * INVALID, so callers must handle a null type.
    */
   public IpNetToMediaEntry(int ipNetToMediaIfIndex) {
      this.ipNetToMediaIfIndex = ipNetToMediaIfIndex;
   }

   public IpNetToMediaEntry(final int ipNetToMediaIfIndex,
                            final String ipNetToMediaPhysAddress,
                            final String ipNetToMediaNetAddress,
                            final IpNetToMediaType ipNetToMediaType) {
      this.ipNetToMediaIfIndex = ipNetToMediaIfIndex;
      this.ipNetToMediaPhysAddress = ipNetToMediaPhysAddress;
      this.ipNetToMediaNetAddress = ipNetToMediaNetAddress;
      this.ipNetToMediaType = ipNetToMediaType;
   }

   public int getIpNetToMediaIfIndex() {
      return ipNetToMediaIfIndex;
   }

   public String getIpNetToMediaNetAddress() {
      return ipNetToMediaNetAddress;
   }

   public String getIpNetToMediaPhysAddress() {
      return ipNetToMediaPhysAddress;
   }

   public IpNetToMediaType getIpNetToMediaType() {
      return ipNetToMediaType;
   }

   public void setIpNetToMediaIfIndex(final int ipNetToMediaIfIndex) {
      this.ipNetToMediaIfIndex = ipNetToMediaIfIndex;
   }

   public void setIpNetToMediaNetAddress(final String ipNetToMediaNetAddress) {
      this.ipNetToMediaNetAddress = ipNetToMediaNetAddress;
   }

   public void setIpNetToMediaPhysAddress(final String ipNetToMediaPhysAddress) {
      this.ipNetToMediaPhysAddress = ipNetToMediaPhysAddress;
   }

   public void setIpNetToMediaType(final IpNetToMediaType ipNetToMediaType) {
      this.ipNetToMediaType = ipNetToMediaType;
   }

}
