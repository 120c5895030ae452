/*
 * Carries the packet attributes that a route map is tested against; each field is a nullable
 * wrapper or reference, set once by the constructor and exposed only through getters.
 */
package com.melritix.lanet.client.ui.routing.routemap;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpProtocol;

public class TestPacket
{
   private Integer packetLength;
   private Ipv4Address sourceAddress;
   private Ipv4Address destinationAddress;
   private Integer destinationPort;
   private IpProtocol ipProtocol;
   private Integer sourcePort;

   /**
    * The argument order is source address and port, then destination address and port, with the
    * protocol last, which differs from the field declaration order.
    */
   public TestPacket(final Integer packetLength, final Ipv4Address sourceAddress, final Integer sourcePort,
         final Ipv4Address destinationAddress, final Integer destinationPort, final IpProtocol ipProtocol)
   {
      this.packetLength = packetLength;
      this.sourceAddress = sourceAddress;
      this.sourcePort = sourcePort;
      this.destinationAddress = destinationAddress;
      this.destinationPort = destinationPort;
      this.ipProtocol = ipProtocol;
   }

   /**
    * RouteMapEngine turns a null length into PACKET_LENGTH_ERROR when it reaches a length clause.
    */
   public Integer getPacketLength()
   {
      return this.packetLength;
   }

   public Ipv4Address getSourceAddress()
   {
      return this.sourceAddress;
   }

   /**
    * @return the ipProtocol
    */
   public IpProtocol getIpProtocol()
   {
      return this.ipProtocol;
   }

   /**
    * @return the destinationAddress
    */
   public Ipv4Address getDestinationAddress()
   {
      return this.destinationAddress;
   }

   /**
    * @return the sourcePort
    */
   public Integer getSourcePort()
   {
      return this.sourcePort;
   }

   /**
    * @return the destinationPort
    */
   public Integer getDestinationPort()
   {
      return this.destinationPort;
   }
}
