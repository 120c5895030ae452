/*
 * Each constant wraps an SNMP object identifier that the constructor builds once from its list of
 * integer subidentifiers. getOid hands out that object, and toString renders it through
 * Oid.format(), so printing a constant shows its identifier rather than its name.
 */
package com.melritix.lanet.commons.domain;

import com.melritix.lanet.commons.core.snmp.Oid;

/**
 * Marked deprecated, so the compiler warns at every use of this type.
 */
@Deprecated
public enum SnmpValues
{
  /**
   * Constant names stay as written, mixed case included; name() and valueOf work with these
   * identifiers, not with the formatted OID that toString returns.
   */
  sysDescr(1, 3, 6, 1, 2, 1, 1, 1),
  sysObjectID(1, 3, 6, 1, 2, 1, 1, 2),
  entLogicalCommunity(1, 3, 6, 1, 2, 1, 47, 1, 2, 1, 1, 4),
  CHASSIS_ID(1, 3, 6, 1, 4, 1, 9, 3, 6, 3),
  sysUpTime(1, 3, 6, 1, 2, 1, 1, 3),
  sysName(1, 3, 6, 1, 2, 1, 1, 5),
  sysLocation(1, 3, 6, 1, 2, 1, 1, 6),
  ifName(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 1),
  ifIndex(1, 3, 6, 1, 2, 1, 2, 2, 1, 1),
  ifDescr(1, 3, 6, 1, 2, 1, 2, 2, 1, 2),
  ifType(1, 3, 6, 1, 2, 1, 2, 2, 1, 3),
  ifMtu(1, 3, 6, 1, 2, 1, 2, 2, 1, 4),
  ifSpeed(1, 3, 6, 1, 2, 1, 2, 2, 1, 5),
  ifPhysAddress(1, 3, 6, 1, 2, 1, 2, 2, 1, 6),
  ifAdminStatus(1, 3, 6, 1, 2, 1, 2, 2, 1, 7),
  ifOperStatus(1, 3, 6, 1, 2, 1, 2, 2, 1, 8),
  ifLastChange(1, 3, 6, 1, 2, 1, 2, 2, 1, 9),
  ifInOctets(1, 3, 6, 1, 2, 1, 2, 2, 1, 10),
  ifInUcastPkts(1, 3, 6, 1, 2, 1, 2, 2, 1, 11),
  ifInNUcastPkts(1, 3, 6, 1, 2, 1, 2, 2, 1, 12),
  ifInDiscards(1, 3, 6, 1, 2, 1, 2, 2, 1, 13),
  ifInErrors(1, 3, 6, 1, 2, 1, 2, 2, 1, 14),
  ifInUnknownProtos(1, 3, 6, 1, 2, 1, 2, 2, 1, 15),
  ifOutOctets(1, 3, 6, 1, 2, 1, 2, 2, 1, 16),
  ifOutUcastPkts(1, 3, 6, 1, 2, 1, 2, 2, 1, 17),
  ifOutNUcastPkts(1, 3, 6, 1, 2, 1, 2, 2, 1, 18),
  ifOutDiscards(1, 3, 6, 1, 2, 1, 2, 2, 1, 19),
  ifOutErrors(1, 3, 6, 1, 2, 1, 2, 2, 1, 20),
  ifHCInOctets(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 6),
  ifHCOutOctets(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 10),
  ifHCInUcastPkts(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 7),
  ifHCOutUcastPkts(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 11),
  ifHCInMulticastPkts(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 8),
  ifHCOutMulticastPkts(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 12),
  ifOutQLen(1, 3, 6, 1, 2, 1, 2, 2, 1, 21),
  dot1dBaseBridgeAddress(1, 3, 6, 1, 2, 1, 17, 1, 1),
  dot1dBasePortIfIndex(1, 3, 6, 1, 2, 1, 17, 1, 4, 1, 2),
  dot1dStpPriority(1, 3, 6, 1, 2, 1, 17, 2, 2),
  dot1dStpTimeSinceTopologyChange(1, 3, 6, 1, 2, 1, 17, 2, 3),
  dot1dStpDesignatedRoot(1, 3, 6, 1, 2, 1, 17, 2, 5),
  dot1dStpRootPort(1, 3, 6, 1, 2, 1, 17, 2, 7),
  dot1dStpPortPriority(1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 2),
  dot1dStpPortState(1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 3),
  dot1dStpPortDesignatedBridge(1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 8),
  dot1dStpPortDesignatedPort(1, 3, 6, 1, 2, 1, 17, 2, 15, 1, 9),
  dot1dTpFdbAddress(1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 1),
  dot1dTpFdbPort(1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 2),
  dot1dTpFdbStatus(1, 3, 6, 1, 2, 1, 17, 4, 3, 1, 3),
  ifHighSpeed(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 15),
  ifConnectorPresent(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 17),
  ifAlias(1, 3, 6, 1, 2, 1, 31, 1, 1, 1, 18),
  ipAdEntAddr(1, 3, 6, 1, 2, 1, 4, 20, 1, 1),
  ipAdEntIfIndex(1, 3, 6, 1, 2, 1, 4, 20, 1, 2),
  ipAdEntNetMask(1, 3, 6, 1, 2, 1, 4, 20, 1, 3),
  cHsrpGrpVirtualIpAddr(1, 3, 6, 1, 4, 1, 9, 9, 106, 1, 2, 1, 1, 11),
  ciscoNetflowMIB(1, 3, 6, 1, 4, 1, 9, 9, 387),
  cportQosStatsEntry(1, 3, 6, 1, 4, 1, 9, 9, 189, 1, 3, 2, 1),
  cportQosIndexTypeNew(1, 3, 6, 1, 4, 1, 9, 9, 189, 1, 3, 3),
  ospfRouterId(1, 3, 6, 1, 2, 1, 14, 1, 1),
  ospfNbrIpAddr(1, 3, 6, 1, 2, 1, 14, 10, 1, 1),
  ospfNbrRtrId(1, 3, 6, 1, 2, 1, 14, 10, 1, 3),
  ospfNbrState(1, 3, 6, 1, 2, 1, 14, 10, 1, 6),
  ipNetToMediaIfIndex(1, 3, 6, 1, 2, 1, 4, 22, 1, 1),
  ipNetToMediaPhysAddress(1, 3, 6, 1, 2, 1, 4, 22, 1, 2),
  ipNetToMediaNetAddress(1, 3, 6, 1, 2, 1, 4, 22, 1, 3),
  ipNetToMediaType(1, 3, 6, 1, 2, 1, 4, 22, 1, 4),
  vmVlanType(1, 3, 6, 1, 4, 1, 9, 9, 68, 1, 2, 2, 1, 1),
  vmPortStatus(1, 3, 6, 1, 4, 1, 9, 9, 68, 1, 2, 2, 1, 3),
  vmVlan(1, 3, 6, 1, 4, 1, 9, 9, 68, 1, 2, 2, 1, 2),
  vmVoiceVlanId(1, 3, 6, 1, 4, 1, 9, 9, 68, 1, 5, 1, 1, 1),
  cdpCacheDeviceId(1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 6),
  cdpCacheDevicePort(1, 3, 6, 1, 4, 1, 9, 9, 23, 1, 2, 1, 1, 7),
  dot3adAggPortActorSystemID(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 3),
  dot3adAggPortPartnerOperSystemID(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 9),
  dot3adAggPortAttachedAggID(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 13),
  dot3adAggPortActorPort(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 14),
  dot3adAggPortPartnerOperPort(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 17),
  dot3adAggPortAggregateOrIndividual(1, 2, 840, 10006, 300, 43, 1, 2, 1, 1, 24),
  cContextMappingVrfName(1, 3, 6, 1, 4, 1, 9, 9, 468, 1, 1, 1, 2),
  panSysSwVersion(1, 3, 6, 1, 4, 1, 25461, 2, 1, 2, 1, 1),
  spsSystemVersion(1, 3, 6, 1, 4, 1, 23867, 3, 1, 1, 1, 1),
  bgpPeerTable( 1, 3, 6, 1, 2, 1, 15, 3 ),
  ciscoProductsMib(1, 3, 6, 1, 4, 1, 9, 1),
  /**
   * Unlike the others it takes a single subidentifier; the rest use between eight and fourteen.
   */
  END_DO_NOT_USE(9);

  /**
   * Built once per constant during class initialisation and never reassigned.
   */
  private final Oid oid;

  /**
   * The varargs turn the autoboxed int literals into an Integer[], which is passed directly to the
   * Oid constructor.
   */
  SnmpValues(Integer... subidentifiers)
  {
    this.oid = new Oid(subidentifiers);
  }

  /**
   * Returns the same instance on every call, the one stored at class initialisation.
   */
  public Oid getOid()
  {
    return oid;
  }

  /**
   * Because of this override, toString no longer equals name(), so code that parses the string
   * form through valueOf would fail.
   */
  @Override
  public String toString()
  {
    return oid.format();
  }
}
