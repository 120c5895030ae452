/*
 * Sixteen constants naming sources of flow and related data, from collectors and MIBs to routing
 * processes, with UNKNOWN last.
 */
package com.melritix.lanet.commons.core.netflow;

public enum NetFlowSource {
  MIB,
  COLLECTOR,
  COLLECTOR_IPV6,
  COLLECTOR_MEDIANET_IPV4,
  ROUTER_DATA,
  IPSLA,
  DETAILED,
  NBAR,
  BASIC,
  INTERFACE_STATS,
  ROUTING_PROCESS,
  ROUTING_PROCESS_OSPF,
  ROUTING_PROCESS_ISIS,
  ROUTING_PROCESS_BGP,
  STP,
  UNKNOWN
}
