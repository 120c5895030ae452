/*
 * Reads one chassis serial value by SNMP GET from each SNMP-capable host whose vendor profile
 * chain contains "Cisco". processHost selects the host and sets state GET_DEVICE_SERIAL. In that
 * state addVars and setSnmpType build a GET for the single OID, and processRow stores an
 * octet-string answer by host address. buildForHost then removes that entry and emits an
 * NxDeviceSerialDomainObject before the superclass build.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.logikos.discovery.core.AtiIPDDiscovery;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.core.AtiIPDSNMPTableProcessor;
import com.logikos.discovery.message.AtiIPDDebug;
import com.logikos.discovery.snmp.protocol.AtiAsnObject;
import com.logikos.discovery.snmp.protocol.AtiAsnOctets;
import com.logikos.discovery.snmp.protocol.AtiPdu;

import java.util.HashMap;
import java.util.Map;

public class NxDeviceSerialProcessor extends AtiIPDSNMPTableProcessor {

  public static final String NAME = "ext-nx-dvsrl";
  private static final int[] CHASSIS_SERIAL_OID = {1, 3, 6, 1, 4, 1, 9, 3, 6, 3, 0};
  private static final int GET_DEVICE_SERIAL = 1;
  /**
   * Holds serials between processRow and buildForHost, keyed by host address; removal on build
   * emits each serial once, and a second answer for the same address replaces an unbuilt one.
   */
  private final Map<String, String> hostToDeviceSerial = new HashMap<>();

  public NxDeviceSerialProcessor(final AtiIPDDiscovery agent) {
    super(agent);
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public void addVars(final AtiPdu pdu, final AtiIPDHost inHost) {
    switch (inHost.processorState()) {
      case GET_DEVICE_SERIAL:
        pdu.addVar(CHASSIS_SERIAL_OID);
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
    return false;
  }

  @Override
  public boolean processHost(final AtiIPDHost host) {
    if (!host.doesSNMP()) {
      return false;
    }
    if (NetFerretParsingUtils.isVendor(host,"Cisco")) {
      host.processorState(GET_DEVICE_SERIAL);
      return true;
    }

    return false;
  }

  @Override
  public boolean processRow(final AtiPdu response, final AtiIPDHost host) {
    switch (host.processorState()) {
      case GET_DEVICE_SERIAL:
        AtiAsnObject value = response.getValue(CHASSIS_SERIAL_OID);
        // Only octet-string values are kept; a missing or differently typed value is only logged
        // and leaves no entry, so buildForHost emits nothing for that host.
        if (value != null && value instanceof AtiAsnOctets) {
          String chassisIdValue = value.toString();
          hostToDeviceSerial.put(host.address(), chassisIdValue);
          AtiIPDDebug.msg(host, name,  " Chassis ID value: " + chassisIdValue);
        } else {
          AtiIPDDebug.msg(host, name, "Unable to parse Chassis ID value");
        }
        break;
    }

    return false;
  }

  @Override
  public void setSnmpType(final AtiPdu pdu, final AtiIPDHost host) {
    switch (host.processorState()) {
      case GET_DEVICE_SERIAL:
        pdu.setMsgTypeGet();
        break;

      default:
    }
  }

  @Override
  public void buildForHost(AtiIPDHost host) {
    final String chassisIdValue = hostToDeviceSerial.remove(host.address());
    if (chassisIdValue != null) {
      final NxDeviceSerialDomainObject chassisIdDomainObject = new NxDeviceSerialDomainObject(chassisIdValue);
      chassisIdDomainObject.build(host, host.node.shipment());
    }
    super.buildForHost(host);
  }
}
