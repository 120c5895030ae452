/*
 * Entity for one trunk port, identified only by the SNMP interface index passed in, with order
 * class "NX_TrunkPorts".
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.domain.AtiIPDManagedObject;

public class NxInterfaceTrunkPortDomainObject extends AtiIPDManagedObject {

  public static final String ENT_NAME = "NX_TrunkPorts";

  public NxInterfaceTrunkPortDomainObject(final String snmpIndex) {
    setSnmpIndex(snmpIndex);
  }

  @Override
  public String orderClass() {
    return ENT_NAME;
  }
}
