/*
 * Converts between a map of device technologies keyed by type and a property-node tree with one
 * child per technology. Writing goes through setTechnologyMap, which sends each map entry to a
 * per-type writer that stores at least a technologyType string. Reading walks the children, parses
 * that string back with the same enum stringer and rebuilds a default instance per type. Only flow
 * entries carry more data, a flow type and an optional client IP, and on reading only the client
 * IP is used, so every flow entry comes back as a NetflowTechnology.
 */
package com.melritix.lanet.commons.device.vendor.technology;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.device.vendor.FlowType;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.flow.GenericFlowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.ipsla.IpslaTechnology;
import com.melritix.lanet.commons.device.vendor.technology.polling.QosTechnology;
import com.melritix.lanet.commons.device.vendor.technology.routing.RoutingTechnology;

import java.util.HashMap;
import java.util.Map;

public class TechnologyPropNodeUtils {

   /**
    * Shared enum stringers, so the text written for a type is the same text parsed back on
    * reading.
    */
   private final static Stringer<FlowType> FLOW_TYPE_STRINGER = new EnumStringer<>(FlowType.class);
   private final static Stringer<TechnologyType> TECHNOLOGY_TYPE_STRINGER = new EnumStringer<>(TechnologyType.class);

   /**
    * A null map writes nothing; types without a case here, such as UNKNOWN, are skipped, and each
    * handled value is cast to the concrete class that its type's writer expects.
    */
   public static void setTechnologyMap(PropNode technologiesProp, Map<TechnologyType, Technology> technologies) {
      if (technologies != null) {
         for (TechnologyType type : technologies.keySet()) {
            switch (type) {
               case FLOW:
                  NetflowTechnology nft = (NetflowTechnology) technologies.get(type);
                  setFlowTechnology(technologiesProp, nft);
                  break;
               case QOS:
                  QosTechnology pollTech = (QosTechnology) technologies.get(type);
                  setQosTechnology(technologiesProp, pollTech);
                  break;
               case ROUTING:
                  RoutingTechnology routeTech = (RoutingTechnology) technologies.get(type);
                  setRoutingTechnology(technologiesProp, routeTech);
                  break;
               case IPSLA:
                  IpslaTechnology ipslaTech = (IpslaTechnology) technologies.get(type);
                  setIpSlaTechnology(technologiesProp, ipslaTech);
                  break;
            }
         }
      }
   }

   /**
    * Returns an empty map for a null root; never returns null.
    */
   public static Map<TechnologyType, Technology> getTechnologyMap(PropNode root) throws PropNodeStoreException {
      final Map<TechnologyType, Technology> technologies = new HashMap<>();
      if (root != null) {
         for (PropNode technology : root.getChildren()) {
            // A child with no technologyType string stays UNKNOWN, matches no case below and is
            // dropped.
            TechnologyType type = TechnologyType.UNKNOWN;
            if (technology.hasString("technologyType")) {
               try {
                  type = TECHNOLOGY_TYPE_STRINGER.fromString(technology.getString("technologyType"));
               } catch (ConversionException ex) {
                  // A type string the stringer cannot convert aborts the whole read rather than
                  // skipping that child.
                  throw new PropNodeStoreException("Error parsing Technology Type");
               }
            }
            switch (type) {
               case FLOW:
                  Technology flowTechnology = getNetflowTechnology(technology);
                  // Keys come from the case, not the child name, so when two children share a type
                  // the later one replaces the earlier entry.
                  technologies.put(TechnologyType.FLOW, flowTechnology);
                  break;
               case QOS:
                  QosTechnology pollingTechnology = (QosTechnology) getQosTechnology(technology);
                  technologies.put(TechnologyType.QOS, pollingTechnology);
                  break;
               case ROUTING:
                  RoutingTechnology routingTechnology = (RoutingTechnology) getRoutingTechnology(technology);
                  technologies.put(TechnologyType.ROUTING, routingTechnology);
                  break;
               case IPSLA:
                  IpslaTechnology ipslaTechnology = (IpslaTechnology) getIpslaTechnology(technology);
                  technologies.put(TechnologyType.IPSLA, ipslaTechnology);
                  break;
            }
         }
      }
      return technologies;
   }

   private static void setFlowTechnology(PropNode technologiesPropNode, GenericFlowTechnology genericFlowTech) {
      // Each writer gets its child by a fixed name through addOrReplaceChild, one node per
      // technology type.
      PropNode flowTechNode = technologiesPropNode.addOrReplaceChild("Flow");
      if (genericFlowTech != null) {
         flowTechNode.putString("technologyType", TECHNOLOGY_TYPE_STRINGER.toString(genericFlowTech.getTechnologyType()));
         // For a NetflowTechnology this writes OTHER, since getFlowType is inherited from
         // GenericFlowTechnology.
         flowTechNode.putString("flowType", FLOW_TYPE_STRINGER.toString(genericFlowTech.getFlowType()));
         Ipv4Address clientIp = genericFlowTech.getClientIp();
         // The clientIp key is only written when an address is set; reading treats its absence as
         // null.
         if (clientIp != null) {
            flowTechNode.putString("clientIp", clientIp.format());
         }
      } else {
         // A null flow value still records a flow node with defaults, FLOW and OTHER, and no
         // client IP.
         flowTechNode.putString("technologyType", TECHNOLOGY_TYPE_STRINGER.toString(TechnologyType.FLOW));
         flowTechNode.putString("flowType", FLOW_TYPE_STRINGER.toString(FlowType.OTHER));
      }
   }

   private static void setQosTechnology(PropNode technologiesPropNode, QosTechnology pollTech) {
      PropNode pollingNode = technologiesPropNode.addOrReplaceChild("Qos");
      pollingNode.putString("technologyType", TECHNOLOGY_TYPE_STRINGER.toString(pollTech.getTechnologyType()));
   }

   private static void setRoutingTechnology(PropNode technologiesPropNode, RoutingTechnology routeTech) {
      PropNode pollingNode = technologiesPropNode.addOrReplaceChild("Routing");
      pollingNode.putString("technologyType", TECHNOLOGY_TYPE_STRINGER.toString(routeTech.getTechnologyType()));
   }

   private static void setIpSlaTechnology(PropNode technologiesPropNode, IpslaTechnology ipslaTech) {
      PropNode pollingNode = technologiesPropNode.addOrReplaceChild("Ipsla");
      pollingNode.putString("technologyType", TECHNOLOGY_TYPE_STRINGER.toString(ipslaTech.getTechnologyType()));
   }

   private static Technology getNetflowTechnology(final PropNode netflowFlowTechNode) {
      Ipv4Address clientIp = null;
      // A stored address that the Ipv4Address constructor rejects with IllegalArgumentException is
      // read as no address instead of failing the load.
      if (netflowFlowTechNode.hasString("clientIp")) {
         try {
            clientIp = new Ipv4Address(netflowFlowTechNode.getString("clientIp"));
         } catch (IllegalArgumentException pe) {
            clientIp = null;
         }
      }
      return new NetflowTechnology(clientIp);
   }

   /**
    * The node is not read; every QoS child yields a new default QosTechnology, as routing and IP
    * SLA children do below.
    */
   private static Technology getQosTechnology(final PropNode pollingTechNode) {
      return new QosTechnology();
   }

   private static Technology getRoutingTechnology(final PropNode routingTechNode) {
      return new RoutingTechnology();
   }

   private static Technology getIpslaTechnology(final PropNode ipslaTechNode) {
      return new IpslaTechnology();
   }

}
