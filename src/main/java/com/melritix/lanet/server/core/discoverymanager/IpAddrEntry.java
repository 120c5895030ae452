package com.melritix.lanet.server.core.discoverymanager;

/**
 * One row of addressing information for an interface. Most fields may be left unset: strings stay
 * null and numbers stay 0 until set.
 */
public class IpAddrEntry {

   /**
    * The IP address to which this entry's addressing information pertains, expressed as a string like "172.16.51.58".
    */
   private String ipAdEntAddr;

   /**
    * The index value which uniquely identifies the interface to which this entry is applicable.
    */
   private int ipAdEntIfIndex;

   /**
    * The subnet mask associated with the IP address of this entry, expressed as a string like "255.255.255.0".
    */
   private String ipAdEntNetMask;

   /**
    * The value of the least-significant bit in the IP broadcast address used for sending datagrams on the (logical)
    * interface associated with the IP address of this entry.
    */
   private int ipAdEntBcastAddr;

   /**
    * The size of the largest IP datagram which this entity can reassemble from incoming IP fragmented datagrams
    * received on this interface.
    */
   private int ipAdEntReasmMaxSize;

   /**
    * Only the interface index is set. The address and net mask stay null, and the broadcast value
    * and reassembly size stay 0.
    */
   public IpAddrEntry(final int ipAdEntIfIndex) {
      this.ipAdEntIfIndex = ipAdEntIfIndex;
   }

   /**
    * The reassembly size has no parameter here. It stays 0 until setIpAdEntReasmMaxSize is called.
    */
   public IpAddrEntry(final String ipAdEntAddr,
                      final int ipAdEntIfIndex,
                      final String ipAdEntNetMask,
                      final int ipAdEntBcastAddr) {
      this.ipAdEntAddr = ipAdEntAddr;
      this.ipAdEntIfIndex = ipAdEntIfIndex;
      this.ipAdEntNetMask = ipAdEntNetMask;
      this.ipAdEntBcastAddr = ipAdEntBcastAddr;
   }

   public String getIpAdEntAddr() {
      return ipAdEntAddr;
   }

   public int getIpAdEntIfIndex() {
      return ipAdEntIfIndex;
   }

   public String getIpAdEntNetMask() {
      return ipAdEntNetMask;
   }

   public int getIpAdEntBcastAddr() {
      return ipAdEntBcastAddr;
   }

   public int getIpAdEntReasmMaxSize() {
      return ipAdEntReasmMaxSize;
   }

   public void setIpAdEntAddr(final String ipAdEntAddr) {
      this.ipAdEntAddr = ipAdEntAddr;
   }

   public void setIpAdEntBcastAddr(final int ipAdEntBcastAddr) {
      this.ipAdEntBcastAddr = ipAdEntBcastAddr;
   }

   public void setIpAdEntIfIndex(final int ipAdEntIfIndex) {
      this.ipAdEntIfIndex = ipAdEntIfIndex;
   }

   public void setIpAdEntNetMask(final String ipAdEntNetMask) {
      this.ipAdEntNetMask = ipAdEntNetMask;
   }

   public void setIpAdEntReasmMaxSize(final int ipAdEntReasmMaxSize) {
      this.ipAdEntReasmMaxSize = ipAdEntReasmMaxSize;
   }
}
