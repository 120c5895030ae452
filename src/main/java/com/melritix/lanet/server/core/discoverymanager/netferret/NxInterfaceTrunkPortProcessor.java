/*
 * Walks the vlanTrunkPortDynamicStatus and vlanTrunkPortDynamicState columns by SNMP GETNEXT on
 * SNMP-capable hosts whose vendor profile chain contains "Cisco". It records the interface index
 * of every row where either column equals TRUNK_VALUE. processHost selects the host and sets state
 * 1, which addVars, setSnmpType and processRow all act on. Indices collect per host address in
 * hostToSnmpIndex until buildForHost turns each into an NxInterfaceTrunkPortDomainObject.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.commons.mib.CiscoVtpMib;
import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnInteger;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NxInterfaceTrunkPortProcessor extends AtiIPDSNMPTableProcessor {

  public static final String NAME = "ext-nx-trunkports";
  private static final int[] TRUNK_DYNAMIC_STATUS_OID = CiscoVtpMib.vlanTrunkPortDynamicStatus.getOid().toIntegers();
  private static final int[] TRUNK_DYNAMIC_STATE_OID = CiscoVtpMib.vlanTrunkPortDynamicState.getOid().toIntegers();
  private static final int TRUNK_VALUE = 1;

  /**
   * Per host address, the trunk interface indices seen; being a set, a row reported twice adds its
   * index once.
   */
  private final Map<String, Set<Integer>> hostToSnmpIndex = new HashMap<>();


  public NxInterfaceTrunkPortProcessor(final AtiIPDDiscovery agent) {
    super(agent);
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public void addVars(final AtiPdu pdu, final AtiIPDHost inHost) {
    switch (inHost.processorState()) {
      case 1:
        pdu.addVar(TRUNK_DYNAMIC_STATUS_OID);
        pdu.addVar(TRUNK_DYNAMIC_STATE_OID);
        break;

      default:
    }
  }

  @Override
  public boolean anotherTable(final AtiIPDHost host) {
    return false;
  }

  @Override
  public boolean checkForTable(final AtiIPDHost host) {

    return true;
  }

  @Override
  public boolean processHost(final AtiIPDHost host) {
    if (!host.doesSNMP()) {
      return false;
    }
    if (NetFerretParsingUtils.isVendor(host, "Cisco")) {
      host.processorState(1);
      return true;
    }

    return false;
  }

  @Override
  public boolean processRow(final AtiPdu response, final AtiIPDHost host) {
    switch (host.processorState()) {
      case 1:

        AtiAsnObject trunkDynamicStatusObject = response.getValue(TRUNK_DYNAMIC_STATUS_OID);
        AtiAsnObject trunkDynamicStateObject = response.getValue(TRUNK_DYNAMIC_STATE_OID);

        boolean trunkFlag;

        // Both columns must be integers for the row to count; if either is absent or of another
        // type, the row is logged and processRow returns false.
        if (trunkDynamicStatusObject != null && trunkDynamicStatusObject instanceof AtiAsnInteger &&
            trunkDynamicStateObject != null && trunkDynamicStateObject instanceof AtiAsnInteger)  {

          int trunkDynamicStatusValue = ((AtiAsnInteger)trunkDynamicStatusObject).value();
          int trunkDynamicStateValue = ((AtiAsnInteger)trunkDynamicStateObject).value();

          /* if either the state or the status matches trunk value , then we have a trunk*/
          if( (trunkDynamicStatusValue != TRUNK_VALUE) && (trunkDynamicStateValue != TRUNK_VALUE) ) {
            trunkFlag = false;
          } else {
            trunkFlag = true;
            String ipAddress = host.address();

            Set<Integer> snmpValues = hostToSnmpIndex.get(ipAddress);
            if (snmpValues == null) {
              snmpValues = new HashSet<>();
              hostToSnmpIndex.put(ipAddress, snmpValues);
            }
            // The index is the last arc of the first OID in the response, e.g. a row ending in
            // .10101 with status 1 and state 2 adds 10101.
            snmpValues.add(response.getOid(0).getLastInt());
          }

          AtiIPDDebug.msg(host, name, "SNMP Index : "+ response.getOid(0).getLastInt() + " Is Trunk Port : " + trunkFlag);
          // Returns true for every parsed row, trunk or not, while an unparsable row falls through
          // to return false.
          return true;
        } else {
          AtiIPDDebug.msg(host, name, "Unable to parse Trunk Ports");
        }
        break;

      default:
        return false;
    }

    return false;
  }

  @Override
  public void setSnmpType(final AtiPdu pdu, final AtiIPDHost host) {
    switch (host.processorState()) {
      case 1:
        pdu.setMsgTypeGetNext();
        break;

      default:
    }
  }

  @Override
  public void buildForHost(AtiIPDHost host) {

    // Removing the host's set means its indices are built only once; one domain object is built
    // per index, in HashSet iteration order.
    final Set<Integer> snmpIndices = hostToSnmpIndex.remove(host.address());
    if (snmpIndices != null) {
      for (Integer snmpIndex : snmpIndices) {
        NxInterfaceTrunkPortDomainObject trunkObject = new NxInterfaceTrunkPortDomainObject(snmpIndex.toString());
        trunkObject.build(host, host.node.shipment());
      }

      snmpIndices.clear();
    }

    super.buildForHost(host);
  }
}
