/*
 * Builds, stores and reloads snapshots of a network device's per-interface SNMP tables for use as
 * interface-configuration test input. getIfConfigMibTables1 assembles one snapshot entirely in
 * memory. getIfConfigMibTables loads a snapshot, by system name, from CSV files in a
 * working-directory folder. getDeviceData, called from main, polls live devices over SNMPv2,
 * writes each table to those CSV files and reads it straight back, throwing when the copy differs.
 * Each reader and writer pair shares a file suffix, a header row and a column order, so a change
 * to one side must be made on the other as well.
 */
package com.melritix.lanet.server.device;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.io.CsvReader;
import com.melritix.commons.io.CsvWriter;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionInfo;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.model.Dot3AggPortLinkType;
import com.melritix.lanet.commons.domain.device.layer2.model.PagpEthcOperationMode;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanState;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanTrunkPortDynamicState;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanTrunkPortDynamicStatus;
import com.melritix.lanet.commons.domain.device.layer2.model.VlanType;
import com.melritix.lanet.commons.domain.device.layer2.model.VmPortStatus;
import com.melritix.lanet.commons.domain.device.layer2.model.VmVlanType;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfIndexKeyed;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IfXTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.IpAddrTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanMembershipTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanTrunkPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VoiceVlanTableEntry;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.server.core.snmp.LiveActionSnmp;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpV2Target;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;
import com.melritix.lanet.server.core.snmp.queries.DeviceTableSnmpQueries;
import com.melritix.lanet.server.device.vendor.BaseSnmpOID;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;
import com.melritix.lanet.server.monitormodel.interfaceconfig.InterfaceConfigurationFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Only static members are reachable from outside; the private constructor below stops instances
 * from being created. The nested IfConfigDeviceInfo and IfConfigMibTables types carry the results
 * between the builders, the CSV code and callers.
 */
public class InterfaceConfigurationTestConfigurations
{
  /**
   * Receives the failures that the I/O methods catch. Those methods log and then return null, an
   * empty table or nothing at all, rather than rethrowing. Callers must therefore check the return
   * values.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  private InterfaceConfigurationTestConfigurations()
  {
  }

  /**
   * Makes a fixed snapshot with no file or network access. The tables are linked only through
   * ifIndex values. For example, VLAN 4 in the VTP map points at ifIndex 116, which has the
   * ifTable row "unrouted VLAN 4". Not every ifIndex in the secondary tables has an ifTable row
   * (for example 12 and 17), so consumers see both matched and unmatched keys. A ParseException
   * can escape from the device address parse. The MAC parsing further down is caught and only
   * logged.
   */
  public static IfConfigMibTables getIfConfigMibTables1() throws ParseException
  {
    String systemName = "TestDevice1";
    // The vendor is resolved by name through DynamicVendorMap. The result goes through checkNull
    // in the IfConfigDeviceInfo constructor, so the lookup has to yield an object for this method
    // to finish.
    Vendor deviceVendor = DynamicVendorMap.getVendor("Cisco");
    IfConfigDeviceInfo deviceInfo = new IfConfigDeviceInfo(systemName, deviceVendor,
                                                           new DeviceSerial("TestDevice1"),
                                                           IpAddress.parse("192.168.1.10"));

    // Keyed by VLAN number. The ifIndex in each entry ties the VLAN to one of the "unrouted VLAN
    // n" rows added to ifTable below: VLAN 1 goes to ifIndex 57, which is "unrouted VLAN 1". The
    // locals are reassigned for every entry, so each put must follow all four assignments. Putting
    // an existing key would replace the earlier entry.
    Map<Short, VlanInterfaceInfo> vtpVlanTableMap = new HashMap<>();
    // Declared short so that each put autoboxes the key to a Short, which matches the Map<Short,
    // ...> key type. A Short key also matches the short-cast keys that getIfConfigMibTables
    // builds, so lookups agree across both snapshot sources.
    short vlanIndex = 1;
    String name = "default";
    int vlanTypeInt = VlanType.ETHERNET.getIntValue();
    int vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    int ifIndex = 57;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 4;
    name = "VLAN0004";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 116;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 5;
    name = "Video";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 83;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 46;
    name = "Voice";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 85;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 100;
    name = "VLAN0100";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 95;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 101;
    name = "VLAN0101";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 97;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 102;
    name = "VLAN0102";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 98;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 201;
    name = "blah";
    vlanTypeInt = VlanType.ETHERNET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 63;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    // VLANs 1002 to 1005 use the FDDI, TOKEN_RING, FDDI_NET and TR_NET types instead of ETHERNET.
    // The snapshot therefore carries more than one VlanType, and writeVtpVlanTableToCsv has to map
    // each of them to a display name.
    vlanIndex = 1002;
    name = "fddi-default";
    vlanTypeInt = VlanType.FDDI.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 58;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 1003;
    name = "trcrf-default";
    vlanTypeInt = VlanType.TOKEN_RING.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 61;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 1004;
    name = "fddinet-default";
    vlanTypeInt = VlanType.FDDI_NET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 59;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));
    vlanIndex = 1005;
    name = "trbrf-default";
    vlanTypeInt = VlanType.TR_NET.getIntValue();
    vlanStateInt = VlanState.OPERATIONAL.getIntValue();
    ifIndex = 60;
    vtpVlanTableMap.put(vlanIndex,
                        new VlanInterfaceInfo(vlanIndex, name, vlanTypeInt, vlanStateInt, ifIndex));

    // Keyed by ifIndex, one row per interface. Physical ports, a subinterface (ifIndex 8, type
    // L2_VLAN), virtual VLAN interfaces, port channels and a null interface are mixed together.
    // The admin and oper flags cover three combinations: both down (2 and 76), admin up with oper
    // down (3 and 46), and both up for the rest.
    Map<Integer, IfTableEntry> ifTable = new HashMap<>();
    ifIndex = 2;
    String description = "FastEthernet1";
    int interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    long speed = 100000000L;
    boolean isAdminStatus = false;
    boolean isOperStatus = false;
    long outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 3;
    description = "TenGigabitEthernet1/1";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 4294967295L;
    isAdminStatus = true;
    isOperStatus = false;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 7;
    description = "FastEthernet7";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 1;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 1;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    // The subinterface's description extends its parent's description "FastEthernet7" (ifIndex 7)
    // with ".100", and it is the only row typed L2_VLAN.
    ifIndex = 8;
    description = "FastEthernet7.100";
    interfaceTypeInt = InterfaceType.L2_VLAN.getIndex();
    speed = 1;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 1;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 9;
    description = "GigabitEthernet2/3";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 100000000L;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 34838810;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 10;
    description = "GigabitEthernet2/4";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 100000000L;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 4256083;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 18;
    description = "GigabitEthernet2/12";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 1000000000L;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 40570809;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 46;
    description = "GigabitEthernet2/40";
    interfaceTypeInt = InterfaceType.ETHERNET_CSMACD.getIndex();
    speed = 1000000000L;
    isAdminStatus = true;
    isOperStatus = false;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 55;
    description = "Null0";
    interfaceTypeInt = InterfaceType.OTHER.getIndex();
    speed = 4294967295L;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 57;
    description = "unrouted VLAN 1";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 58;
    description = "unrouted VLAN 1002";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 59;
    description = "unrouted VLAN 1004";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 60;
    description = "unrouted VLAN 1005";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 61;
    description = "unrouted VLAN 1003";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 62;
    description = "Vlan201";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 63;
    description = "unrouted VLAN 201";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    // The three port channels are PROPVIRTUAL rows with nonzero speeds, unlike the zero-speed
    // "unrouted VLAN" rows. Port-channel62 carries twice the speed of the other two, and
    // Port-channel64 is both admin and oper down.
    ifIndex = 75;
    description = "Port-channel63";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 100000000;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 76;
    description = "Port-channel64";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 100000000;
    isAdminStatus = false;
    isOperStatus = false;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 77;
    description = "Port-channel62";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 200000000;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 79;
    description = "Vlan100";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 1000000000;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 80;
    description = "Vlan101";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 1000000000;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 81;
    description = "Vlan102";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 1000000000;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 83;
    description = "unrouted VLAN 5";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 85;
    description = "unrouted VLAN 46";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 95;
    description = "unrouted VLAN 100";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 97;
    description = "unrouted VLAN 101";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 98;
    description = "unrouted VLAN 102";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));
    ifIndex = 116;
    description = "unrouted VLAN 4";
    interfaceTypeInt = InterfaceType.PROPVIRTUAL.getIndex();
    speed = 0;
    isAdminStatus = true;
    isOperStatus = true;
    outputOctet = 0;
    ifTable.put(ifIndex, new IfTableEntry(ifIndex, description, interfaceTypeInt, speed,
                                          isAdminStatus, isOperStatus, outputOctet));

    // Has the same ifIndex key set as ifTable, so every interface has a short name. Physical ports
    // (2 to 46) report a connector present. Null, VLAN and port-channel rows report none.
    Map<Integer, IfXTableEntry> ifXTable = new HashMap<>();
    ifIndex = 2;
    name = "Fa1";
    // Every alias is empty except the one on ifIndex 46. That row exercises a non-empty alias
    // column when the table goes through CSV.
    String alias = "";
    boolean isConnectorPresent = true;
    IfXTableEntry ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 3;
    name = "Te1/1";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 7;
    name = "Gi2/1";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 8;
    name = "Gi2/2";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 9;
    name = "Gi2/3";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 10;
    name = "Gi2/4";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 18;
    name = "Gi2/12";
    alias = "";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 46;
    name = "Gi2/40";
    alias = "TO ASR1001";
    isConnectorPresent = true;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 55;
    name = "Nu0";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 57;
    name = "VLAN-1";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 58;
    name = "VLAN-1002";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 59;
    name = "VLAN-1004";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 60;
    name = "VLAN-1005";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 61;
    name = "VLAN-1003";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 62;
    name = "Vl201";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 63;
    name = "VLAN-201";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 75;
    name = "Po63";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 76;
    name = "Po64";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 77;
    name = "Po62";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 79;
    name = "Vl100";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 80;
    name = "Vl101";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 81;
    name = "Vl102";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 83;
    name = "VLAN-5";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 85;
    name = "VLAN-46";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 95;
    name = "VLAN-100";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 97;
    name = "VLAN-101";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 98;
    name = "VLAN-102";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);
    ifIndex = 116;
    name = "VLAN-4";
    alias = "";
    isConnectorPresent = false;
    ifXTableEntry =
            new IfXTableEntry(ifIndex, name, alias, isConnectorPresent);
    ifXTable.put(ifIndex, ifXTableEntry);

    // Left empty, so this snapshot carries no NBAR settings. IfConfigMibTables keeps the map as
    // given, so callers get an empty map rather than null.
    Map<Integer, Boolean> nbarEnableMap = new HashMap<>();

    // One address per ifIndex. A second put for the same interface would replace the first, so an
    // interface with several addresses cannot be expressed here. Entries 75 and 76 use a narrower
    // mask than the others.
    Map<Integer, IpAddrTableEntry> ipAddrTable = new HashMap<>();
    ifIndex = 46;
    Ipv4Address ipAddress = new Ipv4Address("203.0.113.2");
    Ipv4Address netMask   = new Ipv4Address("255.255.255.0");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 62;
    ipAddress = new Ipv4Address("192.168.1.210");
    netMask = new Ipv4Address("255.255.255.0");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 75;
    ipAddress = new Ipv4Address("10.255.255.34");
    netMask = new Ipv4Address("255.255.255.252");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 76;
    ipAddress = new Ipv4Address("10.255.255.30");
    netMask = new Ipv4Address("255.255.255.252");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 79;
    ipAddress = new Ipv4Address("10.255.0.2");
    netMask = new Ipv4Address("255.255.255.0");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 80;
    ipAddress = new Ipv4Address("10.255.1.2");
    netMask = new Ipv4Address("255.255.255.0");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
    ifIndex = 81;
    ipAddress = new Ipv4Address("10.255.2.2");
    netMask = new Ipv4Address("255.255.255.0");
    ipAddrTable.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));

    // ifIndex 5 is the only NOT_TRUNKING entry, and all five entries are DESIRABLE. Only the first
    // enabled-VLAN string is non-empty; the other three are empty strings, not null. None of the
    // keys 4, 5, 12, 13 or 16 has an ifTable row.
    Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable = new HashMap<>();
    ifIndex = 3;
    int dynamicStatusInt = VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    int dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    String vlansEnabled1k = "FF";
    String vlansEnabled2k = "";
    String vlansEnabled3k = "";
    String vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));
    ifIndex = 4;
    dynamicStatusInt = VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    vlansEnabled1k = "40";
    vlansEnabled2k = "";
    vlansEnabled3k = "";
    vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));
    ifIndex = 5;
    dynamicStatusInt = VlanTrunkPortDynamicStatus.NOT_TRUNKING.getIntValue();
    dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    vlansEnabled1k = "FF";
    vlansEnabled2k = "";
    vlansEnabled3k = "";
    vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));
    ifIndex = 12;
    dynamicStatusInt = VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    vlansEnabled1k = "FF";
    vlansEnabled2k = "";
    vlansEnabled3k = "";
    vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));
    ifIndex = 13;
    dynamicStatusInt = VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    vlansEnabled1k = "FF";
    vlansEnabled2k = "";
    vlansEnabled3k = "";
    vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));
    ifIndex = 16;
    dynamicStatusInt = VlanTrunkPortDynamicStatus.TRUNKING.getIntValue();
    dynamicStateInt = VlanTrunkPortDynamicState.DESIRABLE.getIntValue();
    vlansEnabled1k = "FF";
    vlansEnabled2k = "";
    vlansEnabled3k = "";
    vlansEnabled4k = "";
    vlanTrunkPortTable.put(ifIndex, new VlanTrunkPortTableEntry(ifIndex, dynamicStatusInt, dynamicStateInt,
                                                                vlansEnabled1k, vlansEnabled2k, vlansEnabled3k,
                                                                vlansEnabled4k));

    // Each ifIndex maps to a list so that several neighbours can share one port. Here every list
    // holds one element and the same device index. singletonList is immutable, but
    // IfConfigMibTables copies each list, so that does not limit the stored copy.
    Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable = new HashMap<>();
    ifIndex = 7;
    int deviceIndex = 1;
    cdpCacheTable.put(ifIndex, Collections.singletonList(new CdpCacheTableEntry(ifIndex, deviceIndex, "DeviceB",
                                                                                "FastEthernet2")));
    ifIndex = 13;
    cdpCacheTable.put(ifIndex, Collections.singletonList(new CdpCacheTableEntry(ifIndex, deviceIndex, "DeviceB",
                                                                                "FastEthernet2")));
    ifIndex = 17;
    cdpCacheTable.put(ifIndex, Collections.singletonList(new CdpCacheTableEntry(ifIndex, deviceIndex, "DeviceB",
                                                                                "FastEthernet2")));

    InterfaceConfigurationFactory.getSubInterfaceMapping(ifTable);

    // Keyed by ifIndex, so each port has a single static, active VLAN. Ports 10 and 11 share VLAN
    // 4, and port 15 is in VLAN 1. Port 9's VLAN 2 has no entry in the VTP map built above.
    Map<Integer, VlanMembershipTableEntry> vlanPortMemberships = new HashMap<>();
    ifIndex = 9;
    vlanIndex = 2;
    int vmVlanTypeInt = VmVlanType.STATIC.getIntValue();
    int vmVlanStatusInt = VmPortStatus.ACTIVE.getIntValue();
    vlanPortMemberships.put(ifIndex, new VlanMembershipTableEntry(ifIndex, vlanIndex, vmVlanTypeInt, vmVlanStatusInt));
    ifIndex = 10;
    vlanIndex = 4;
    vmVlanTypeInt = VmVlanType.STATIC.getIntValue();
    vmVlanStatusInt = VmPortStatus.ACTIVE.getIntValue();
    vlanPortMemberships.put(ifIndex, new VlanMembershipTableEntry(ifIndex, vlanIndex, vmVlanTypeInt, vmVlanStatusInt));
    ifIndex = 11;
    vlanIndex = 4;
    vmVlanTypeInt = VmVlanType.STATIC.getIntValue();
    vmVlanStatusInt = VmPortStatus.ACTIVE.getIntValue();
    vlanPortMemberships.put(ifIndex, new VlanMembershipTableEntry(ifIndex, vlanIndex, vmVlanTypeInt, vmVlanStatusInt));
    ifIndex = 15;
    vlanIndex = 1;
    vmVlanTypeInt = VmVlanType.STATIC.getIntValue();
    vmVlanStatusInt = VmPortStatus.ACTIVE.getIntValue();
    vlanPortMemberships.put(ifIndex, new VlanMembershipTableEntry(ifIndex, vlanIndex, vmVlanTypeInt, vmVlanStatusInt));

    // The partner group ifIndex 3 matches the group ifIndex of the ether-channel entries built
    // next. This keeps ports 12 and 14 and the protocol-config row on the same channel.
    Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable = new HashMap<>();
    ifIndex = 12;
    int partnerIfIndex = 12;
    int partnerGroupIfIndex = 3;
    String partnerDeviceName = "Device";
    String partnetDeviceId = "DeviceId";
    pagpProtocolConfigTable.put(ifIndex, new PagpProtocolConfigTableEntry(ifIndex, partnerIfIndex,
                                                                          partnerGroupIfIndex, partnerDeviceName,
                                                                          partnetDeviceId));

    // Two member ports, 12 and 14, both run in PAGP_ON mode and both point at group ifIndex 3, so
    // one channel has two members.
    Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable = new HashMap<>();
    ifIndex = 12;
    int operationMode = PagpEthcOperationMode.PAGP_ON.getIntValue();
    int groupIfIndex = 3;
    pagpEtherChannelTable.put(ifIndex, new PagpEtherChannelTableEntry(ifIndex, operationMode, groupIfIndex));
    ifIndex = 14;
    operationMode = PagpEthcOperationMode.PAGP_ON.getIntValue();
    groupIfIndex = 3;
    pagpEtherChannelTable.put(ifIndex, new PagpEtherChannelTableEntry(ifIndex, operationMode, groupIfIndex));

    Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable = new HashMap<>();
    // The parses sit inside their own try block. A ParseException then leaves dot3AdAggPortTable
    // empty and is logged at debug level with an empty message, instead of ending the method.
    try
    {
      MacAddress actorSystemId = MacAddress.parse("00-15-E8-0C-F4-00");
      ifIndex = 17;
      // Port 17 is marked AGGREGATE into group ifIndex 16. The actor and partner system IDs
      // differ, so the entry describes a link between two systems.
      int aggregateOrIndividualMode = Dot3AggPortLinkType.AGGREGATE.getIntValue();
      groupIfIndex = 16;
      int actorPort = 100;
      MacAddress partnerSystemId = MacAddress.parse("00-15-E8-0C-F4-01");
      int partnerPort = 25;
      dot3AdAggPortTable.put(ifIndex,
                             new Dot3AdAggPortTableEntry(actorSystemId, ifIndex, aggregateOrIndividualMode,
                                                         groupIfIndex, actorPort, partnerSystemId, partnerPort));
    }
    catch (ParseException pe)
    {
      LOGGER.debug("", pe);
    }

    // ifIndex 15 gets voice VLAN 46, which matches the "Voice" VLAN in the VTP map. Port 15 is
    // also a data member of VLAN 1 above. Ports 1 and 2 carry a different voice VLAN value that
    // has no VTP entry.
    Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable = new HashMap<>();
    ifIndex = 1;
    int voiceVlanIndex = 4096;
    vmVoiceVlanTable.put(ifIndex, new VoiceVlanTableEntry(ifIndex, voiceVlanIndex));
    ifIndex = 2;
    voiceVlanIndex = 4096;
    vmVoiceVlanTable.put(ifIndex, new VoiceVlanTableEntry(ifIndex, voiceVlanIndex));
    ifIndex = 15;
    voiceVlanIndex = 46;
    vmVoiceVlanTable.put(ifIndex, new VoiceVlanTableEntry(ifIndex, voiceVlanIndex));

    // Arguments follow the constructor's parameter order, which puts nbarEnableMap fifth and
    // dot3AdAggPortTable before pagpProtocolConfigTable. The map types differ in their value
    // types, so a swapped pair fails to compile rather than mixing tables silently.
    return new IfConfigMibTables(deviceInfo, ifTable, ifXTable, ipAddrTable, nbarEnableMap, vtpVlanTableMap,
                                 vlanTrunkPortTable, cdpCacheTable, vlanPortMemberships, pagpEtherChannelTable,
                                 dot3AdAggPortTable, pagpProtocolConfigTable, vmVoiceVlanTable);
  }

  /**
   * Puts entries into a TreeMap, so iterating the result visits ifIndex values in ascending order.
   * getDeviceData relies on this to make each CSV list its rows in ifIndex order. When two entries
   * share an ifIndex, the later one replaces the earlier: entries for 10, 2 and then 10 again give
   * {2, second 10}. An empty list gives an empty map.
   */
  private static <V extends IfIndexKeyed> Map<Integer, V> getSortedIfIndexMap(List<V> mibTableEntries)
  {
    Map<Integer, V> sortedIfIndexMap = new TreeMap<>();

    for (V mibTableEntry : mibTableEntries)
    {
      int ifIndex = mibTableEntry.getIfIndex();
      sortedIfIndexMap.put(ifIndex, mibTableEntry);
    }

    return sortedIfIndexMap;
  }

  /**
   * Groups table entries by interface index, for tables such as CdpCacheTable in which
   * multiple records can exist for the same interface index.
   * @param tableList  the data table with possibly multiple entries per interface index
   * @param <T>  the data type of the table list entries
   * @return  a HashMap, keyed by interface index, with an ArrayList of records for each interface index
   */
  public static <T extends IfIndexKeyed> Map<Integer, List<T>> getSortedIfIndexKeyedToMultiple(List<T> tableList)
  {
    // Keeps each ifIndex's entries in list order. The input [A(5), B(3), C(5)] gives {3=[B], 5=[A,
    // C]}. An empty list gives an empty map. The map itself has no key order, whatever the method
    // name suggests.
    Map<Integer, List<T>> ifIndexToEntriesMap = new HashMap<>();
    for (T entry : tableList)
    {
      int ifIndex = entry.getIfIndex();
      List<T> entriesList = ifIndexToEntriesMap.get(ifIndex);
      if (entriesList == null)
      {
        entriesList = new ArrayList<>();
        ifIndexToEntriesMap.put(ifIndex, entriesList);
      }
      entriesList.add(entry);
    }

    return ifIndexToEntriesMap;
  }

  /**
   * Writes every table as a CSV into the app data folder's ifConfigMib directory and packs them
   * into one zip per device, named from deviceSerialFileName. Each CSV is deleted after it is
   * added. A device-serial text file is added instead of a device-info CSV. NBAR data arrives here
   * as strings, not as the Integer-to-Boolean map that IfConfigMibTables holds.
   */
  public static void writeMibDataToZippedCsvFiles(DeviceSerial deviceSerial, String deviceSerialFileName,
                                                  Map<Integer, IfTableEntry> ifTableMap,
                                                  Map<Integer, IfXTableEntry> ifXTableMap,
                                                  Map<Integer, IpAddrTableEntry> ipAddrTableMap,
                                                  List<VlanInterfaceInfo> vtpVlanTable,
                                                  Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap,
                                                  Map<Integer,VlanMembershipTableEntry> vlanPortMembershipTableMap,
                                                  Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap,
                                                  Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap,
                                                  Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap,
                                                  Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap,
                                                  Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap,
                                                  Map<String, String> nbarEnableMap)
  {
    // All fourteen arguments are checked before any directory or file is touched, so a null
    // argument leaves the file system unchanged.
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceSerialFileName);
    ValidationUtils.checkNull(ifTableMap);
    ValidationUtils.checkNull(ifXTableMap);
    ValidationUtils.checkNull(ipAddrTableMap);
    ValidationUtils.checkNull(vtpVlanTable);
    ValidationUtils.checkNull(vlanTrunkPortTableMap);
    ValidationUtils.checkNull(vlanPortMembershipTableMap);
    ValidationUtils.checkNull(cdpCacheTableMap);
    ValidationUtils.checkNull(pagpEtherChannelTableMap);
    ValidationUtils.checkNull(pagpProtocolConfigTableMap);
    ValidationUtils.checkNull(dot3AdAggPortTableMap);
    ValidationUtils.checkNull(vmVoiceVlanTableMap);
    ValidationUtils.checkNull(nbarEnableMap);

    File dataDir = new File(FileManagement.getAppDataDir(), "ifConfigMib");

    // The mkdirs result is not checked. If the directory still does not exist, opening the zip
    // stream below throws, and the catch at the end of the method logs the failure.
    if (!dataDir.exists())
      dataDir.mkdirs();

    // FileOutputStream truncates any existing zip of the same name, so each call replaces the
    // previous archive for that prefix rather than adding to it.
    File zipFile = new File(dataDir, deviceSerialFileName + "-IfConfigMibData.zip");
    // Try-with-resources closes these in reverse order: the archiver first, then the zip stream,
    // then the file stream. The archiver therefore finishes before the streams beneath it close.
    try (FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
         ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
         ZipArchiver zipArchiver = new ZipArchiverImpl(zipOutputStream))
    {
      // Each writer is wrapped in a Supplier, so its CSV is created only when addDataToZipFile
      // asks for it. The call order here fixes the entry order inside the zip. A writer that fails
      // returns null and is skipped, but an IOException from adding or deleting a file ends the
      // whole sequence.
      addDataToZipFile(zipArchiver, () -> createDeviceSerialFile(dataDir, deviceSerialFileName, deviceSerial));
      addDataToZipFile(zipArchiver, () -> writeIfTableToCsv(dataDir, deviceSerialFileName, ifTableMap));
      addDataToZipFile(zipArchiver, () -> writeIfXTableToCsv(dataDir, deviceSerialFileName, ifXTableMap));
      addDataToZipFile(zipArchiver, () -> writeIpAddrTableToCsv(dataDir, deviceSerialFileName, ipAddrTableMap));
      addDataToZipFile(zipArchiver, () -> writeVtpVlanTableToCsv(dataDir, deviceSerialFileName, vtpVlanTable));
      addDataToZipFile(zipArchiver, () -> writeVlanTrunkPortTableToCsv(dataDir, deviceSerialFileName,
                                                                       vlanTrunkPortTableMap));
      addDataToZipFile(zipArchiver, () -> writeVlanMembershipTableToCsv(dataDir, deviceSerialFileName,
                                                                        vlanPortMembershipTableMap));
      addDataToZipFile(zipArchiver, () -> writeCdpCacheTableToCsv(dataDir, deviceSerialFileName, cdpCacheTableMap));
      addDataToZipFile(zipArchiver, () -> writePagpEtherChannelTableToCsv(dataDir, deviceSerialFileName,
                                                                          pagpEtherChannelTableMap));
      addDataToZipFile(zipArchiver, () -> writePagpProtocolConfigTableToCsv(dataDir, deviceSerialFileName,
                                                                            pagpProtocolConfigTableMap));
      addDataToZipFile(zipArchiver, () -> writeDot3AdAggPortTableToCsv(dataDir, deviceSerialFileName,
                                                                       dot3AdAggPortTableMap));
      addDataToZipFile(zipArchiver, () -> writeVoiceVlanTableToCsv(dataDir, deviceSerialFileName, vmVoiceVlanTableMap));
      addDataToZipFile(zipArchiver, () -> writeNbarEnableTableToCsv(dataDir, deviceSerialFileName, nbarEnableMap));
    }
    catch (Exception e)
    {
      // Logged, not rethrown. A caller cannot tell a complete archive from a partial or empty one,
      // and any CSV written but not yet deleted stays in the data directory.
      LOGGER.error("Exception occurred while attempting to write interface configuration " +
                   "MIB data to files.", e);
    }
  }

  /**
   * Writes the serial string as a single line. CREATE, WRITE and TRUNCATE_EXISTING make a rerun
   * replace the file's contents instead of appending. On failure it logs and returns null, which
   * addDataToZipFile treats as nothing to add.
   */
  private static File createDeviceSerialFile(File dataDir, String deviceSerialFileName, DeviceSerial deviceSerial)
  {
    ValidationUtils.checkNull(dataDir);
    ValidationUtils.checkNull(deviceSerialFileName);
    ValidationUtils.checkNull(deviceSerial);

    Path path = Paths.get(dataDir.getAbsolutePath(), deviceSerialFileName + "-DeviceSerial.txt");
    try
    {
      // Files.write with an Iterable writes each element followed by the platform line separator,
      // encoded as UTF-8. The file therefore holds exactly one terminated line.
      Files.write(path, Collections.singleton(deviceSerial.getSerialString()),
                  StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      return path.toFile();
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the DeviceSerial file for {}", deviceSerial.getSerialString(), e);
    }

    return null;
  }

  /**
   * Takes whatever file the supplier returns and stores it under its bare name, with no directory
   * part, so the zip is flat. The source is deleted only after addFile returns. If addFile throws,
   * the file stays on disk and the IOException reaches the caller's try block.
   */
  private static void addDataToZipFile(ZipArchiver zipArchiver, Supplier<File> fileSupplier)
    throws IOException
  {
    ValidationUtils.checkNull(zipArchiver);
    ValidationUtils.checkNull(fileSupplier);

    File csvFile = fileSupplier.get();
    if (csvFile != null)
    {
      zipArchiver.addFile(new ZipEntry(csvFile.getName()), csvFile);
      Files.delete(csvFile.toPath());
    }
  }

  /**
   * Identity of the device whose tables a snapshot holds. The constructor rejects a missing value
   * for any field, so the getters, toString and equals dereference them without null checks.
   */
  @Immutable
  public static class IfConfigDeviceInfo
  {
    private final String systemName;
    private final Vendor vendor;
    private final DeviceSerial deviceSerial;
    private final IpAddress  ipAddress;

    public IfConfigDeviceInfo(String systemName, Vendor vendor, DeviceSerial deviceSerial,
                              IpAddress ipAddress)
    {
      // systemName goes through checkEmptyString and the other three through checkNull before any
      // field is assigned. A rejected argument therefore never yields a half-built object.
      ValidationUtils.checkEmptyString(systemName);
      ValidationUtils.checkNull(vendor);
      ValidationUtils.checkNull(deviceSerial);
      ValidationUtils.checkNull(ipAddress);

      this.systemName = systemName;
      this.vendor = vendor;
      this.deviceSerial = deviceSerial;
      this.ipAddress = ipAddress;
    }

    public String getSystemName()
    {
      return systemName;
    }

    public Vendor getVendor()
    {
      return vendor;
    }

    public DeviceSerial getDeviceSerial()
    {
      return deviceSerial;
    }

    public IpAddress getIpAddress()
    {
      return ipAddress;
    }

    /**
     * Formats the vendor by name, the serial by its string and the address with COMPRESS_ZEROS,
     * the same forms that writeDeviceInfoCsv puts into the CSV.
     */
    @Override
    public String toString()
    {
      return "IfConfigDeviceInfo[systeName=" + getSystemName() +
             ", vendor=" + getVendor().getVendorName() + ", deviceSerial=" + getDeviceSerial().getSerialString() +
             ", ipAddress=" + getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;

      if ((obj == null) || (getClass() != obj.getClass()))
        return false;

      IfConfigDeviceInfo other = (IfConfigDeviceInfo)obj;
      // Compares the vendor with == instead of equals. Two distinct Vendor objects with the same
      // name are unequal, so the device-info round trip in getDeviceData passes only when the
      // vendor read back by name is the very object that was written.
      return  getSystemName().equals(other.getSystemName()) && (getVendor() == other.getVendor()) &&
              getDeviceSerial().equals(other.getDeviceSerial()) && getIpAddress().equals(other.getIpAddress());
    }

    @Override
    public int hashCode()
    {
      // Seed 5 and multiplier 29 combine the four fields in declaration order: hash =
      // 29*(29*(29*(29*5 + h(systemName)) + h(vendor)) + h(deviceSerial)) + h(ipAddress). The
      // null-tolerant forms never see null, because the constructor rejects null fields.
      int hash = 5;
      hash = 29 * hash + Objects.hashCode(this.systemName);
      hash = 29 * hash + (this.vendor != null ? this.vendor.hashCode() : 0);
      hash = 29 * hash + Objects.hashCode(this.deviceSerial);
      hash = 29 * hash + Objects.hashCode(this.ipAddress);
      return hash;
    }
  }

  /**
   * Holds one device's complete set of tables. Any table passed as null is replaced with an empty
   * one, so no getter returns null. Most maps are stored by reference, so later changes made by
   * the caller remain visible. The CDP table is deep-copied, and the VTP map becomes a list of its
   * values.
   */
  public static class IfConfigMibTables
  {
    private final IfConfigDeviceInfo deviceInfo;
    private final Map<Integer, IfTableEntry> ifTable;
    private final Map<Integer, IfXTableEntry> ifXTable;
    private final Map<Integer, IpAddrTableEntry> ipAddrTable;
    private final Map<Integer, Boolean> nbarEnableMap;
    private final List<VlanInterfaceInfo> vtpVlanTable;
    private final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable;
    private final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable;
    private final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships;
    private final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable;
    private final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable;
    private final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable;
    private final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable;

    public IfConfigMibTables(IfConfigDeviceInfo deviceInfo,
                             Map<Integer, IfTableEntry> ifTable,
                             Map<Integer, IfXTableEntry> ifXTable,
                             Map<Integer, IpAddrTableEntry> ipAddrTable,
                             Map<Integer, Boolean> nbarEnableMap,
                             Map<Short, VlanInterfaceInfo> vtpVlanTableMap,
                             Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
                             Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
                             Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
                             Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
                             Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
                             Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
                             Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable)
    {
      ValidationUtils.checkNull(deviceInfo);
      this.deviceInfo = deviceInfo;

      // The raw Collections.EMPTY_MAP is an unchecked assignment to the typed parameter. It is a
      // shared immutable instance, so a caller that tries to add to an empty table gets
      // UnsupportedOperationException.
      if (ifTable == null)
        ifTable = Collections.EMPTY_MAP;
      this.ifTable = ifTable;

      if (ifXTable == null)
        ifXTable = Collections.EMPTY_MAP;
      this.ifXTable = ifXTable;

      if (ipAddrTable == null)
        ipAddrTable = Collections.EMPTY_MAP;
      this.ipAddrTable = ipAddrTable;

      if (nbarEnableMap == null)
        nbarEnableMap = Collections.EMPTY_MAP;
      this.nbarEnableMap = nbarEnableMap;

      // The list follows the given map's iteration order, so a HashMap input gives no guaranteed
      // VLAN order. Non-null input yields a fresh, modifiable ArrayList; null yields the immutable
      // EMPTY_LIST.
      List<VlanInterfaceInfo> vtpVlanTable;
      if (vtpVlanTableMap == null)
        vtpVlanTable = Collections.EMPTY_LIST;
      else
        vtpVlanTable = new ArrayList<>(vtpVlanTableMap.values());
      this.vtpVlanTable = vtpVlanTable;

      if (vlanTrunkPortTable == null)
        vlanTrunkPortTable = Collections.EMPTY_MAP;
      this.vlanTrunkPortTable = vlanTrunkPortTable;

      if (cdpCacheTable == null)
        cdpCacheTable = Collections.EMPTY_MAP;
      // The LinkedHashMap keeps the input's key order. Each inner list is copied and then wrapped,
      // and the outer map is wrapped as well. Later edits to the caller's lists therefore do not
      // show, and callers cannot change either level. A null inner list makes the ArrayList copy
      // throw NullPointerException.
      Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableCopy =
        new LinkedHashMap<>(cdpCacheTable.size());
      for (Map.Entry<Integer, List<CdpCacheTableEntry>> entry : cdpCacheTable.entrySet())
      {
        Integer ifIndex = entry.getKey();
        List<CdpCacheTableEntry> cdpCacheTableEntries = entry.getValue();
        cdpCacheTableCopy.put(ifIndex,
                              Collections.unmodifiableList(new ArrayList<>(cdpCacheTableEntries)));
      }
      this.cdpCacheTable = Collections.unmodifiableMap(cdpCacheTableCopy);

      if (vlanPortMemberships == null)
        vlanPortMemberships = Collections.EMPTY_MAP;
      this.vlanPortMemberships = vlanPortMemberships;

      if (pagpEtherChannelTable == null)
        pagpEtherChannelTable = Collections.EMPTY_MAP;
      this.pagpEtherChannelTable = pagpEtherChannelTable;

      if (dot3AdAggPortTable == null)
        dot3AdAggPortTable = Collections.EMPTY_MAP;
      this.dot3AdAggPortTable = dot3AdAggPortTable;

      if (pagpProtocolConfigTable == null)
        pagpProtocolConfigTable = Collections.EMPTY_MAP;
      this.pagpProtocolConfigTable = pagpProtocolConfigTable;

      if (vmVoiceVlanTable == null)
        vmVoiceVlanTable = Collections.EMPTY_MAP;
      this.vmVoiceVlanTable = vmVoiceVlanTable;
    }

    public IfConfigDeviceInfo getDeviceInfo()
    {
      return deviceInfo;
    }

    /**
     * Returns exactly what the constructor received, or the shared empty map. Nothing is wrapped
     * here, so whether the result can be modified depends on the caller's map. The remaining map
     * getters follow the same rule, apart from the CDP table.
     */
    public Map<Integer, IfTableEntry> getIfTable()
    {
      return ifTable;
    }

    public Map<Integer, IfXTableEntry> getIfXTable()
    {
      return ifXTable;
    }

    public Map<Integer, IpAddrTableEntry> getIpAddrTable()
    {
      return ipAddrTable;
    }

    public Map<Integer, Boolean> getNbarEnableMap()
    {
      return nbarEnableMap;
    }

    /**
     * A modifiable ArrayList when the constructor was given a map, otherwise the immutable empty
     * list. Changes made through the result alter this object's state.
     */
    public List<VlanInterfaceInfo> getVtpVlanTable()
    {
      return vtpVlanTable;
    }

    public Map<Integer, VlanTrunkPortTableEntry> getVlanTrunkPortTable()
    {
      return vlanTrunkPortTable;
    }

    /**
     * The only table that cannot be modified at both the outer map and the inner list level,
     * because the constructor copied and wrapped it.
     */
    public Map<Integer, List<CdpCacheTableEntry>> getCdpCacheTable()
    {
      return cdpCacheTable;
    }

    public Map<Integer, VlanMembershipTableEntry> getVlanPortMemberships()
    {
      return vlanPortMemberships;
    }

    public Map<Integer, PagpEtherChannelTableEntry> getPagpEtherChannelTable()
    {
      return pagpEtherChannelTable;
    }

    public Map<Integer, Dot3AdAggPortTableEntry> getDot3AdAggPortTable()
    {
      return dot3AdAggPortTable;
    }

    public Map<Integer, PagpProtocolConfigTableEntry> getPagpProtocolConfigTable()
    {
      return pagpProtocolConfigTable;
    }

    public Map<Integer, VoiceVlanTableEntry> getVmVoiceVlanTable()
    {
      return vmVoiceVlanTable;
    }
  }

  /**
   * Reads the file written by writeDeviceInfoCsv under the same prefix. Only the first data row is
   * used, and it must have exactly four fields in the writer's column order. It returns null for a
   * missing file, an empty file, a header with no data row, a wrong field count, or any exception,
   * which is logged.
   */
  private static IfConfigDeviceInfo readDeviceInfoCsv(File directory, String filePrefix)
  {
    File deviceInfoFile = new File(directory, filePrefix + "-DeviceInfo.csv");
    if (deviceInfoFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(deviceInfoFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        if (!csvReader.hasNext())
          return null;

        // Read in the header line, but ignore it.
        csvReader.next();

        if (!csvReader.hasNext())
          return null;

        // Rows after the first data row are never read. A file with several devices yields only
        // the first one.
        List<String> record = csvReader.next();
        if (record.size() != 4)
          return null;

        String systemName = record.get(0);
        // The Vendor column (index 1) is looked up by name; a name with no match gives
        // Vendor.UNKNOWN.
        Vendor vendor = DynamicVendorMap.getVendor(record.get(1));
        String serialString = record.get(2);
        DeviceSerial deviceSerial = new DeviceSerial(serialString);
        String ipAddressString = record.get(3);
        // The address column holds the COMPRESS_ZEROS text that the writer produced. The equality
        // check in getDeviceData confirms that this parse rebuilds an equal address.
        IpAddress ipAddress = IpAddress.parse(ipAddressString);
        return new IfConfigDeviceInfo(systemName, vendor, deviceSerial, ipAddress);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for device info", e);
      }
    }

    return null;
  }

  /**
   * Creates or truncates the file, then writes a header and a single data row in the order that
   * readDeviceInfoCsv expects. Failures are only logged and nothing is returned. getDeviceData
   * notices them later, when the read-back gives null or a different value and equals fails.
   */
  private static void writeDeviceInfoCsv(File directory, String filePrefix, IfConfigDeviceInfo deviceInfo)
  {
    File deviceInfoFile = new File(directory, filePrefix + "-DeviceInfo.csv");

    try (FileOutputStream outStream = new FileOutputStream(deviceInfoFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      // Write out the header line.
      csvWriter.writeField("System Name");
      csvWriter.writeField("Vendor");
      csvWriter.writeField("Device Serial");
      csvWriter.writeField("IP Address");
      csvWriter.endRecord();

      csvWriter.writeField(deviceInfo.getSystemName());
      csvWriter.writeField(deviceInfo.getVendor().getVendorName());
      csvWriter.writeField(deviceInfo.getDeviceSerial().getSerialString());
      csvWriter.writeField(deviceInfo.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
      csvWriter.endRecord();
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for device info", e);
    }
  }

  /**
   * Skips the header and keeps only rows with exactly seven fields; other rows are dropped without
   * a log entry. The result cannot be modified. A missing file yields an empty map. Any exception
   * discards what was read so far, logs, and also returns an empty map, so one bad number empties
   * the whole table.
   */
  private static Map<Integer, IfTableEntry> readCsvToIfTable(File directory, String filePrefix)
  {
    File ifTableFile = new File(directory, filePrefix + "-ifTable.csv");
    if (ifTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(ifTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, IfTableEntry> ifTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 7)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              String description = record.get(1);
              String ifTypeString = record.get(2);
              int ifTypeInt = 0;
              // Undoes the fallback in writeIfTableToCsv. For a type number that InterfaceType
              // could not map, the writer emits UNKNOWN's display name followed by "(250)", and
              // the text between the parentheses is parsed back to 250. A value without both
              // parentheses makes substring or parseInt throw, which ends in the catch.
              if (ifTypeString.startsWith(InterfaceType.UNKNOWN.getDisplayName()))
              {
                int pos    = ifTypeString.indexOf("(");
                int endPos = ifTypeString.indexOf(")");
                ifTypeString = ifTypeString.substring(pos + 1, endPos);
                ifTypeInt = Integer.parseInt(ifTypeString);
              }
              else
              {
                InterfaceType ifType = InterfaceType.getEnumForDisplayName(ifTypeString);
                ifTypeInt = ifType.getIndex();
              }
              long speed = Long.parseLong(record.get(3));
              // parseBoolean returns true only for "true" in any letter case, and false for
              // anything else, including an empty field. These columns never throw, and a mistyped
              // value silently becomes false.
              boolean isAdminStatus = Boolean.parseBoolean(record.get(4));
              boolean isOperStatus = Boolean.parseBoolean(record.get(5));
              long outputOctet = Long.parseLong(record.get(6));
              ifTableMap.put(ifIndex, new IfTableEntry(ifIndex, description, ifTypeInt, speed,
                                                       isAdminStatus, isOperStatus, outputOctet));
            }
          }
        }

        return Collections.unmodifiableMap(ifTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for ifTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * Creates or truncates the file. Rows come out in the map's iteration order, which is ascending
   * ifIndex for the TreeMap that getDeviceData builds. Columns must stay in the order that
   * readCsvToIfTable indexes, 0 through 6. It returns the file on success, or logs and returns
   * null, which addDataToZipFile skips.
   */
  private static File writeIfTableToCsv(File directory, String filePrefix,
                                        Map<Integer, IfTableEntry> ifTableMap)
  {
    File ifTableFile = new File(directory, filePrefix + "-ifTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(ifTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Description");
      csvWriter.writeField("Type");
      csvWriter.writeField("Speed");
      csvWriter.writeField("Is Administratively Up");
      csvWriter.writeField("Is Operationally Up");
      csvWriter.writeField("Output Octet");
      csvWriter.endRecord();

      for (IfTableEntry ifTableEntry : ifTableMap.values())
      {
        csvWriter.writeField(String.valueOf(ifTableEntry.getIfIndex()));
        csvWriter.writeField(ifTableEntry.getDescription());
        // The lookup runs in its own try block so that an unmapped type number still produces a
        // type field, keeping the row at seven fields. getDisplayName is evaluated before
        // writeField, so a failure leaves no half-written field before the fallback writes its
        // own.
        try
        {
          InterfaceType ifType = InterfaceType.getEnumForIndex(ifTableEntry.getType());
          csvWriter.writeField(ifType.getDisplayName());
        }
        catch (Exception e)
        {
          InterfaceType ifType = InterfaceType.UNKNOWN;
          // Writes UNKNOWN's display name with the raw number in parentheses. readCsvToIfTable
          // relies on that prefix and the parentheses to recover the original integer.
          csvWriter.writeField(ifType.getDisplayName() + "(" + ifTableEntry.getType() + ")");
        }

        csvWriter.writeField(String.valueOf(ifTableEntry.getSpeed()));
        csvWriter.writeField(String.valueOf(ifTableEntry.isAdminStatus()));
        csvWriter.writeField(String.valueOf(ifTableEntry.isOperStatus()));
        csvWriter.writeField(String.valueOf(ifTableEntry.getOutputOctet()));
        csvWriter.endRecord();
      }

      return ifTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for ifTable", e);
    }

    return null;
  }

  /**
   * Same structure as the ifTable reader, with four fields per row. Name and alias are kept
   * exactly as read, with no parsing, so only the ifIndex column can make the read fail.
   */
  private static Map<Integer, IfXTableEntry> readCsvToIfXTable(File directory, String filePrefix)
  {
    File ifXTableFile = new File(directory, filePrefix + "-ifXTable.csv");
    if (ifXTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(ifXTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, IfXTableEntry> ifXTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 4)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              String name = record.get(1);
              String alias = record.get(2);
              boolean isConnectorPresent = Boolean.parseBoolean(record.get(3));
              ifXTableMap.put(ifIndex, new IfXTableEntry(ifIndex, name, alias, isConnectorPresent));
            }
          }
        }

        return Collections.unmodifiableMap(ifXTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for ifXTable", e);
      }
    }

    return Collections.emptyMap();
  }

  private static File writeIfXTableToCsv(File directory, String filePrefix,
                                         Map<Integer, IfXTableEntry> ifXTableMap)
  {
    File ifXTableFile = new File(directory, filePrefix + "-ifXTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(ifXTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Name");
      csvWriter.writeField("Alias");
      csvWriter.writeField("Is Connector Present");
      csvWriter.endRecord();

      for (IfXTableEntry ifXTableEntry : ifXTableMap.values())
      {
        csvWriter.writeField(String.valueOf(ifXTableEntry.getIfIndex()));
        csvWriter.writeField(ifXTableEntry.getName());
        // String.valueOf turns a null alias into the text "null". Such a row reads back as that
        // four-letter string, not as null.
        csvWriter.writeField(String.valueOf(ifXTableEntry.getAlias()));
        csvWriter.writeField(String.valueOf(ifXTableEntry.isConnectorPresent()));
        csvWriter.endRecord();
      }

      return ifXTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for ifXTable", e);
    }

    return null;
  }

  /**
   * Keeps only rows with exactly three fields. Address and mask both go through IpAddress.parse,
   * so whether the address type read back matches the one written decides the round-trip check in
   * getDeviceData.
   */
  private static Map<Integer, IpAddrTableEntry> readCsvToIpAddrTable(File directory, String filePrefix)
  {
    File ipAddrTableFile = new File(directory, filePrefix + "-ipAddrTable.csv");
    if (ipAddrTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(ipAddrTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, IpAddrTableEntry> ipAddrTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 3)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              String ipAddressString = record.get(1);
              IpAddress ipAddress = IpAddress.parse(ipAddressString);
              String netMaskString = record.get(2);
              IpAddress netMask = IpAddress.parse(netMaskString);
              ipAddrTableMap.put(ifIndex, new IpAddrTableEntry(ifIndex, ipAddress, netMask));
            }
          }
        }

        return Collections.unmodifiableMap(ipAddrTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for ipAddrTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * Address and mask are both formatted with COMPRESS_ZEROS, the same style the device-info CSV
   * uses, so that readCsvToIpAddrTable parses one format throughout.
   */
  private static File writeIpAddrTableToCsv(File directory, String filePrefix,
                                            Map<Integer, IpAddrTableEntry> ipAddrTableMap)
  {
    File ipAddrTableFile = new File(directory, filePrefix + "-ipAddrTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(ipAddrTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("IP Address");
      csvWriter.writeField("Net Mask");
      csvWriter.endRecord();

      for (IpAddrTableEntry ipAddrTableEntry : ipAddrTableMap.values())
      {
        csvWriter.writeField(String.valueOf(ipAddrTableEntry.getIfIndex()));
        csvWriter.writeField(ipAddrTableEntry.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        csvWriter.writeField(ipAddrTableEntry.getNetMask().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        csvWriter.endRecord();
      }

      return ipAddrTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for ipAddrTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly five fields and resolves type and state from their display names.
   * Before wrapping, the list is sorted by VLAN index, so the result does not depend on row order
   * in the file. The round trip in getDeviceData uses order-sensitive List.equals, so it passes
   * only when the queried list is already in ascending VLAN order.
   */
  private static List<VlanInterfaceInfo> readCsvToVtpVlanTable(File directory, String filePrefix)
  {
    File vtpVlanTableFile = new File(directory, filePrefix + "-vtpVlanTable.csv");
    if (vtpVlanTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(vtpVlanTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        List<VlanInterfaceInfo> vtpVlanTable = new ArrayList<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 5)
            {
              // Short.parseShort throws for values outside -32768 to 32767. A single such row
              // sends the read into the catch and returns an empty list.
              short vlanIndex = Short.parseShort(record.get(0));
              String name = record.get(1);
              String typeString = record.get(2);
              VlanType vlanType = VlanType.getEnumFromDisplayName(typeString);
              String stateString = record.get(3);
              VlanState vlanState = VlanState.getEnumFromDisplayName(stateString);
              int ifIndex = Integer.parseInt(record.get(4));
              vtpVlanTable.add(new VlanInterfaceInfo(vlanIndex, name, vlanType.getIntValue(),
                                                     vlanState.getIntValue(), ifIndex));
            }
          }

          // Collections.sort is stable, so rows with the same VLAN index keep their file order.
          Collections.sort(vtpVlanTable, Comparator.comparingInt(VlanInterfaceInfo::getVlanIndex));
        }

        return Collections.unmodifiableList(vtpVlanTable);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for vtpVlanTable", e);
      }
    }

    return Collections.emptyList();
  }

  /**
   * Writes rows in list order, converting the stored type and state integers to display names.
   * Those names are what readCsvToVtpVlanTable maps back, so both methods depend on VlanType and
   * VlanState names staying in step.
   */
  private static File writeVtpVlanTableToCsv(File directory, String filePrefix,
                                             List<VlanInterfaceInfo> vtpVlanTable)
  {
    File vtpVlanTableFile = new File(directory, filePrefix + "-vtpVlanTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(vtpVlanTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("VLAN Index");
      csvWriter.writeField("Name");
      csvWriter.writeField("Type");
      csvWriter.writeField("State");
      csvWriter.writeField("IF Index");
      csvWriter.endRecord();

      for (VlanInterfaceInfo vtpVlanTableEntry : vtpVlanTable)
      {
        csvWriter.writeField(String.valueOf(vtpVlanTableEntry.getVlanIndex()));
        csvWriter.writeField(vtpVlanTableEntry.getName());
        VlanType vlanType = VlanType.getEnumFromInt(vtpVlanTableEntry.getType());
        csvWriter.writeField(vlanType.getDisplayName());
        VlanState vlanState = VlanState.getEnumFromInt(vtpVlanTableEntry.getState());
        csvWriter.writeField(vlanState.getDisplayName());
        csvWriter.writeField(String.valueOf(vtpVlanTableEntry.getIfIndex()));
        csvWriter.endRecord();
      }

      return vtpVlanTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for vtpVlanTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly seven fields. Dynamic status and state are converted from display
   * names back to integers. The four enabled-VLAN strings are kept as raw text, so their contents
   * are never checked here.
   */
  private static Map<Integer, VlanTrunkPortTableEntry> readCsvToVlanTrunkPortTable(File directory, String filePrefix)
  {
    File vlanTrunkPortTableFile = new File(directory, filePrefix + "-vlanTrunkPortTable.csv");
    if (vlanTrunkPortTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(vlanTrunkPortTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 7)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              String dynamicStatusString = record.get(1);
              VlanTrunkPortDynamicStatus dynamicStatus = VlanTrunkPortDynamicStatus.getEnumFromDisplayName(dynamicStatusString);
              String dynamicStateString = record.get(2);
              VlanTrunkPortDynamicState dynamicState = VlanTrunkPortDynamicState.getEnumFromDisplayName(dynamicStateString);
              String vlansEnabled1k = record.get(3);
              String vlansEnabled2k = record.get(4);
              String vlansEnabled3k = record.get(5);
              String vlansEnabled4k = record.get(6);
              vlanTrunkPortTableMap.put(ifIndex,
                                        new VlanTrunkPortTableEntry(ifIndex, dynamicStatus.getIntValue(), dynamicState.getIntValue(),
                                                                    vlansEnabled1k, vlansEnabled2k, vlansEnabled3k, vlansEnabled4k));
            }
          }
        }

        return Collections.unmodifiableMap(vlanTrunkPortTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for vlanTrunkPortTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * The status and state integers are written as display names, and the four enabled-VLAN strings
   * as raw text. This mirrors the column order that readCsvToVlanTrunkPortTable indexes.
   */
  private static File writeVlanTrunkPortTableToCsv(File directory, String filePrefix,
                                                   Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap)
  {
    File vlanTrunkPortTableFile = new File(directory, filePrefix + "-vlanTrunkPortTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(vlanTrunkPortTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Dynamic Status");
      csvWriter.writeField("Dynamic State");
      csvWriter.writeField("vlansEnabled1k");
      csvWriter.writeField("vlansEnabled2k");
      csvWriter.writeField("vlansEnabled3k");
      csvWriter.writeField("vlansEnabled4k");
      csvWriter.endRecord();

      for (VlanTrunkPortTableEntry vlanTrunkPortTableEntry : vlanTrunkPortTableMap.values())
      {
        csvWriter.writeField(String.valueOf(vlanTrunkPortTableEntry.getIfIndex()));
        VlanTrunkPortDynamicStatus dynamicStatus = VlanTrunkPortDynamicStatus.getEnumFromInt(vlanTrunkPortTableEntry.getDynamicStatus());
        csvWriter.writeField(dynamicStatus.getDisplayName());
        VlanTrunkPortDynamicState dynamicState = VlanTrunkPortDynamicState.getEnumFromInt(vlanTrunkPortTableEntry.getDynamicState());
        csvWriter.writeField(dynamicState.getDisplayName());
        csvWriter.writeField(vlanTrunkPortTableEntry.getVlansEnabled1k());
        csvWriter.writeField(vlanTrunkPortTableEntry.getVlansEnabled2k());
        csvWriter.writeField(vlanTrunkPortTableEntry.getVlansEnabled3k());
        csvWriter.writeField(vlanTrunkPortTableEntry.getVlansEnabled4k());
        csvWriter.endRecord();
      }

      return vlanTrunkPortTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for vlanTrunkPortTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly four fields. The VLAN index is parsed as an int here, not a short as
   * in the VTP reader, so larger numbers survive this table.
   */
  private static Map<Integer, VlanMembershipTableEntry> readCsvToVlanMembershipTable(File directory, String filePrefix)
  {
    File vlanPortMembershipTableFile = new File(directory, filePrefix + "-vlanPortMembershipTable.csv");
    if (vlanPortMembershipTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(vlanPortMembershipTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, VlanMembershipTableEntry> vlanPortMembershipTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 4)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              int vlanIndex = Integer.parseInt(record.get(1));
              String vlanTypeString = record.get(2);
              VmVlanType vlanType = VmVlanType.getEnumFromDisplayName(vlanTypeString);
              String vlanPortStatusString = record.get(3);
              VmPortStatus vlanPortStatus = VmPortStatus.getEnumFromDisplayName(vlanPortStatusString);
              vlanPortMembershipTableMap.put(ifIndex,
                                             new VlanMembershipTableEntry(ifIndex, vlanIndex, vlanType.getIntValue(),
                                                                          vlanPortStatus.getIntValue()));
            }
          }
        }

        return Collections.unmodifiableMap(vlanPortMembershipTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for vlanPortMembershipTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * Writes the VLAN type and port status as display names, which readCsvToVlanMembershipTable
   * turns back into integers through VmVlanType and VmPortStatus.
   */
  private static File writeVlanMembershipTableToCsv(File directory, String filePrefix,
                                                    Map<Integer, VlanMembershipTableEntry> vlanPortMembershipTableMap)
  {
    File vlanPortMembershipTableFile = new File(directory, filePrefix + "-vlanPortMembershipTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(vlanPortMembershipTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("VLAN Index");
      csvWriter.writeField("vmVlanType");
      csvWriter.writeField("vmPortStatus");
      csvWriter.endRecord();

      for (VlanMembershipTableEntry vlanMembershipTableEntry : vlanPortMembershipTableMap.values())
      {
        csvWriter.writeField(String.valueOf(vlanMembershipTableEntry.getIfIndex()));
        csvWriter.writeField(String.valueOf(vlanMembershipTableEntry.getVlanindex()));
        VmVlanType vlanType = VmVlanType.getEnumFromInt(vlanMembershipTableEntry.getType());
        csvWriter.writeField(vlanType.getDisplayName());
        VmPortStatus portStatus = VmPortStatus.getEnumFromInt(vlanMembershipTableEntry.getStatus());
        csvWriter.writeField(portStatus.getDisplayName());
        csvWriter.endRecord();
      }

      return vlanPortMembershipTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for vlanPortMembershipTable", e);
    }

    return null;
  }

  /**
   * Every row after the header is used without a field-count check. A row with fewer than four
   * fields makes record.get throw, and the catch returns an empty map for the whole file. Rows
   * that share an ifIndex are appended in file order. Inner lists stay modifiable; only the outer
   * map is wrapped.
   */
  private static Map<Integer, List<CdpCacheTableEntry>> readCsvToCdpCacheTable(File directory, String filePrefix)
  {
    File cdpCacheTableFile = new File(directory, filePrefix + "-cdpCacheTable.csv");
    if (cdpCacheTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(cdpCacheTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            int ifIndex = Integer.parseInt(record.get(0));
            int deviceIndex = Integer.parseInt(record.get(1));
            String deviceIdString = record.get(2);
            String devicePortString = record.get(3);
            CdpCacheTableEntry cdpCacheTableEntry = new CdpCacheTableEntry(ifIndex, deviceIndex,
                                                                           deviceIdString,
                                                                           devicePortString);
            List<CdpCacheTableEntry> cdpCacheTableEntries = cdpCacheTableMap.get(ifIndex);
            if (cdpCacheTableEntries == null)
            {
              cdpCacheTableEntries = new ArrayList<>();
              cdpCacheTableMap.put(ifIndex, cdpCacheTableEntries);
            }

            cdpCacheTableEntries.add(cdpCacheTableEntry);
          }
        }

        return Collections.unmodifiableMap(cdpCacheTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for cdpCacheTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * Writes one row per list element, taking the ifIndex from the map key rather than from the
   * entry. A key whose list is empty produces no row, so that key is missing after a read-back.
   */
  private static File writeCdpCacheTableToCsv(File directory, String filePrefix,
                                              Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap)
  {
    File cdpCacheTableFile = new File(directory, filePrefix + "-cdpCacheTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(cdpCacheTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Device Index");
      csvWriter.writeField("Device ID");
      csvWriter.writeField("Device Port");
      csvWriter.endRecord();

      for (Map.Entry<Integer, List<CdpCacheTableEntry>> entry : cdpCacheTableMap.entrySet())
      {
        int ifIndex = entry.getKey();
        List<CdpCacheTableEntry> cdpCacheTableEntries = entry.getValue();
        for (CdpCacheTableEntry cdpCacheTableEntry : cdpCacheTableEntries)
        {
          csvWriter.writeField(String.valueOf(ifIndex));
          csvWriter.writeField(String.valueOf(cdpCacheTableEntry.getDeviceIndex()));
          csvWriter.writeField(cdpCacheTableEntry.getDeviceId());
          csvWriter.writeField(cdpCacheTableEntry.getDevicePort());
          csvWriter.endRecord();
        }
      }

      return cdpCacheTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for cdpCacheTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly three fields and converts the operation mode from its display name.
   * One row per ifIndex survives, the last one in file order.
   */
  private static Map<Integer, PagpEtherChannelTableEntry> readCsvToPagpEtherChannelTable(File directory, String filePrefix)
  {
    File pagpEtherChannelTableFile = new File(directory, filePrefix + "-pagpEtherChannelTable.csv");
    if (pagpEtherChannelTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(pagpEtherChannelTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 3)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              String operationModeString = record.get(1);
              PagpEthcOperationMode operationMode = PagpEthcOperationMode.getEnumFromDisplayName(operationModeString);
              int groupIfIndex = Integer.parseInt(record.get(2));
              pagpEtherChannelTableMap.put(ifIndex,
                                           new PagpEtherChannelTableEntry(ifIndex, operationMode.getIntValue(),
                                                                          groupIfIndex));
            }
          }
        }

        return Collections.unmodifiableMap(pagpEtherChannelTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for pagpEtherChannelTable", e);
      }
    }

    return Collections.emptyMap();
  }

  private static File writePagpEtherChannelTableToCsv(File directory, String filePrefix,
                                                      Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap)
  {
    File pagpEtherChannelTableFile = new File(directory, filePrefix + "-pagpEtherChannelTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(pagpEtherChannelTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Operation Mode");
      csvWriter.writeField("Group IF Index");
      csvWriter.endRecord();

      for (PagpEtherChannelTableEntry pagpEtherChannelTableEntry : pagpEtherChannelTableMap.values())
      {
        csvWriter.writeField(String.valueOf(pagpEtherChannelTableEntry.getIfIndex()));
        PagpEthcOperationMode operationMode =
          PagpEthcOperationMode.getEnumFromInt(pagpEtherChannelTableEntry.getOperationMode());
        csvWriter.writeField(operationMode.getDisplayName());
        csvWriter.writeField(String.valueOf(pagpEtherChannelTableEntry.getGroupIfIndex()));
        csvWriter.endRecord();
      }

      return pagpEtherChannelTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for pagpEtherChannelTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly five fields. Both partner names are kept as raw text, so only the
   * three index columns can make the read fail.
   */
  private static Map<Integer, PagpProtocolConfigTableEntry> readCsvToPagpProtocolConfigTable(File directory,
                                                                                              String filePrefix)
  {
    File pagpProtocolConfigTableFile = new File(directory, filePrefix + "-pagpProtocolConfigTable.csv");
    if (pagpProtocolConfigTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(pagpProtocolConfigTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 5)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              int partnerIfIndex = Integer.parseInt(record.get(1));
              int partnerGroupIfIndex = Integer.parseInt(record.get(2));
              String partnerDeviceName = record.get(3);
              String partnerDeviceId = record.get(4);
              pagpProtocolConfigTableMap.put(ifIndex,
                                             new PagpProtocolConfigTableEntry(ifIndex, partnerIfIndex,
                                                                              partnerGroupIfIndex,
                                                                              partnerDeviceName, partnerDeviceId));
            }
          }
        }

        return Collections.unmodifiableMap(pagpProtocolConfigTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for pagpProtocolConfigTable", e);
      }
    }

    return Collections.emptyMap();
  }

  private static File writePagpProtocolConfigTableToCsv(File directory, String filePrefix,
                                                        Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap)
  {
    File pagpProtocolConfigTableFile = new File(directory, filePrefix + "-pagpProtocolConfigTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(pagpProtocolConfigTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Partner IF Index");
      csvWriter.writeField("Partner Group IF Index");
      csvWriter.writeField("Partner Device Name");
      csvWriter.writeField("Partner Device ID");
      csvWriter.endRecord();

      for (PagpProtocolConfigTableEntry pagpProtocolConfigTableEntry : pagpProtocolConfigTableMap.values())
      {
        csvWriter.writeField(String.valueOf(pagpProtocolConfigTableEntry.getIfIndex()));
        csvWriter.writeField(String.valueOf(pagpProtocolConfigTableEntry.getPartnerIfIndex()));
        csvWriter.writeField(String.valueOf(pagpProtocolConfigTableEntry.getPartnerGroupIfIndex()));
        csvWriter.writeField(pagpProtocolConfigTableEntry.getPartnerDeviceName());
        csvWriter.writeField(pagpProtocolConfigTableEntry.getPartnerDeviceId());
        csvWriter.endRecord();
      }

      return pagpProtocolConfigTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for pagpProtocolConfigTable", e);
    }

    return null;
  }

  /**
   * The file name spells the table with a single "g", shared with writeDot3AdAggPortTableToCsv;
   * both must change together. Unlike the other tables, the ifIndex is the second column and the
   * actor system ID the first. Only rows with exactly seven fields are kept.
   */
  private static Map<Integer, Dot3AdAggPortTableEntry> readCsvToDot3AdAggPortTable(File directory, String filePrefix)
  {
    File dot3AdAgPortTableFile = new File(directory, filePrefix + "-dot3AdAgPortTable.csv");
    if (dot3AdAgPortTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(dot3AdAgPortTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 7)
            {
              String actorSystemIdString = record.get(0);
              // The writer emits system IDs in MacAddress.Format.COLON, so MacAddress.parse must
              // accept that form for the round trip to succeed.
              MacAddress actorSystemId = MacAddress.parse(actorSystemIdString);
              int ifIndex = Integer.parseInt(record.get(1));
              String dot3AggPortLinkTypeString = record.get(2);
              Dot3AggPortLinkType dot3AggPortLinkType =
                Dot3AggPortLinkType.getEnumFromDisplayName(dot3AggPortLinkTypeString);
              int aggregateOrIndividualMode = dot3AggPortLinkType.getIntValue();
              int groupIfIndex = Integer.parseInt(record.get(3));
              int actorPort = Integer.parseInt(record.get(4));
              String partnerSystemIdString = record.get(5);
              MacAddress partnerSystemId = MacAddress.parse(partnerSystemIdString);
              int partnerPort = Integer.parseInt(record.get(6));
              dot3AdAggPortTableMap.put(ifIndex,
                                        new Dot3AdAggPortTableEntry(actorSystemId, ifIndex,
                                                                    aggregateOrIndividualMode,
                                                                    groupIfIndex, actorPort, partnerSystemId, partnerPort));
            }
          }
        }

        return Collections.unmodifiableMap(dot3AdAggPortTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for dot3AdAgPortTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * The partner system ID and port come from getPartnerPortId(), while the actor port comes
   * straight from the entry. Column order matches the indices used in readCsvToDot3AdAggPortTable.
   */
  private static File writeDot3AdAggPortTableToCsv(File directory, String filePrefix,
                                                   Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap)
  {
    File dot3AdAgPortTableFile = new File(directory, filePrefix + "-dot3AdAgPortTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(dot3AdAgPortTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("Actor System ID");
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Mode");
      csvWriter.writeField("Group IF Index");
      csvWriter.writeField("Actor Port");
      csvWriter.writeField("Partner System ID");
      csvWriter.writeField("Partner Port");
      csvWriter.endRecord();

      for (Dot3AdAggPortTableEntry dot3AdAggPortTableEntry : dot3AdAggPortTableMap.values())
      {
        csvWriter.writeField(dot3AdAggPortTableEntry.getActorSystemId().format(MacAddress.Format.COLON));
        csvWriter.writeField(String.valueOf(dot3AdAggPortTableEntry.getIfIndex()));
        Dot3AggPortLinkType dot3AggPortLinkType = Dot3AggPortLinkType.getEnumFromInt(dot3AdAggPortTableEntry.getAggregateOrIndividualMode());
        csvWriter.writeField(dot3AggPortLinkType.getDisplayName());
        csvWriter.writeField(String.valueOf(dot3AdAggPortTableEntry.getGroupIfIndex()));
        csvWriter.writeField(String.valueOf(dot3AdAggPortTableEntry.getActorPort()));
        csvWriter.writeField(dot3AdAggPortTableEntry.getPartnerPortId().getActorSystemId().format(MacAddress.Format.COLON));
        csvWriter.writeField(String.valueOf(dot3AdAggPortTableEntry.getPartnerPortId().getActorPortNumber()));
        csvWriter.endRecord();
      }

      return dot3AdAgPortTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for dot3AdAgPortTable", e);
    }

    return null;
  }

  /**
   * Keeps rows with exactly two fields. Both parse as ints with no range check, so any integer
   * voice VLAN value reads back unchanged.
   */
  private static Map<Integer, VoiceVlanTableEntry> readCsvToVoiceVlanTable(File directory, String filePrefix)
  {
    File vmVoiceVlanTableFile = new File(directory, filePrefix + "-vmVoiceVlanTable.csv");
    if (vmVoiceVlanTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(vmVoiceVlanTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 2)
            {
              int ifIndex = Integer.parseInt(record.get(0));
              int voiceVlanIndex = Integer.parseInt(record.get(1));
              vmVoiceVlanTableMap.put(ifIndex, new VoiceVlanTableEntry(ifIndex, voiceVlanIndex));
            }
          }
        }

        return Collections.unmodifiableMap(vmVoiceVlanTableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for vmVoiceVlanTable", e);
      }
    }

    return Collections.emptyMap();
  }

  private static File writeVoiceVlanTableToCsv(File directory, String filePrefix,
                                               Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap)
  {
    File vmVoiceVlanTableFile = new File(directory, filePrefix + "-vmVoiceVlanTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(vmVoiceVlanTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Voice VLAN Index");
      csvWriter.endRecord();

      for (VoiceVlanTableEntry voiceVlanTableEntry : vmVoiceVlanTableMap.values())
      {
        csvWriter.writeField(String.valueOf(voiceVlanTableEntry.getIfIndex()));
        csvWriter.writeField(String.valueOf(voiceVlanTableEntry.getVoiceVlanIndex()));
        csvWriter.endRecord();
      }

      return vmVoiceVlanTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for vmVoiceVlanTable", e);
    }

    return null;
  }

  /**
   * Keys and values stay as raw strings. Turning them into ifIndex numbers and booleans happens
   * later in getIfConfigMibTables, so malformed rows load here without error.
   */
  private static Map<String, String> readCsvToNbarEnableTable(File directory, String filePrefix)
  {
    File nbarEnableTableFile = new File(directory, filePrefix + "-nbarEnableTable.csv");
    if (nbarEnableTableFile.exists())
    {
      try (FileInputStream inStream = new FileInputStream(nbarEnableTableFile))
      {
        CsvReader csvReader = new CsvReader(inStream);
        Map<String, String> nbarEnableMap = new HashMap<>();
        if (csvReader.hasNext())
        {
          // Read in the header line, but ignore it.
          csvReader.next();

          while (csvReader.hasNext())
          {
            List<String> record = csvReader.next();
            if (record.size() == 2)
            {
              String ifIndexString = record.get(0);
              String nbarEnabledString = record.get(1);
              nbarEnableMap.put(ifIndexString, nbarEnabledString);
            }
          }
        }

        return Collections.unmodifiableMap(nbarEnableMap);
      }
      catch (Exception e)
      {
        LOGGER.error("An error occurred while reading in the CSV file for nbarEnableTable", e);
      }
    }

    return Collections.emptyMap();
  }

  /**
   * Writes each key and value exactly as given. Row order follows the map's iteration, which a
   * HashMap source does not fix.
   */
  private static File writeNbarEnableTableToCsv(File directory, String filePrefix, Map<String, String> nbarEnableMap)
  {
    File nbarEnableTableFile = new File(directory, filePrefix + "-nbarEnableTable.csv");

    try (FileOutputStream outStream = new FileOutputStream(nbarEnableTableFile);
         CsvWriter csvWriter = new CsvWriter(outStream))
    {
      csvWriter.writeField("IF Index");
      csvWriter.writeField("Is NBAR Enabled");
      csvWriter.endRecord();

      for (Map.Entry<String, String> entry : nbarEnableMap.entrySet())
      {
        String ifIndex = entry.getKey();
        String isNbarEnabled = entry.getValue();
        csvWriter.writeField(ifIndex);
        csvWriter.writeField(isNbarEnabled);
        csvWriter.endRecord();
      }

      return nbarEnableTableFile;
    }
    catch (Exception e)
    {
      LOGGER.error("An error occurred while writing the CSV file for nbarEnableTable", e);
    }

    return null;
  }

  /**
   * Polls one device and checks the CSV round trip for every table. It reads sysName and
   * sysObjectID, then the vendor and serial, then writes and reads back the device info. It then
   * queries all tables before writing any of them, and compares each one with its read-back,
   * throwing IllegalStateException at the first mismatch. Files go into the same directory and
   * prefix that getIfConfigMibTables reads, so a successful run produces the data a
   * TestConfiguration names.
   */
  private static void getDeviceData(SnmpTarget target) throws SnmpException, ParseException
  {
    IpAddress ipAddress = target.getDestinationAddress();
    // The same target object serves every query below, so these timeout and retry settings apply
    // to all of them.
    target.setTimeoutSeconds(10);
    target.setRetries(5);

    DeviceTableSnmpQueries deviceTableSnmpQueries = new DeviceTableSnmpQueries();
    // Appending 0 addresses the single instance of a scalar object, so getVarBind fetches one
    // value rather than a table column.
    target.setOid(SnmpValues.sysName.getOid().append(0));
    SnmpVarBind varBind = target.getVarBind();
    String systemName = varBind.getVariableString();

    target.setOid(SnmpValues.sysObjectID.getOid().append(0));
    varBind = target.getVarBind();
    String sysOidString = varBind.getVariableString();
    Oid systemObjectId = Oid.parse(sysOidString);

    Vendor deviceVendor = Vendor.UNKNOWN;
    // Only an object ID under the enterprise prefix is looked up. Any other ID, or a lookup that
    // returns null, leaves the vendor as Vendor.UNKNOWN, which also skips the serial query below.
    if (systemObjectId.startsWith(BaseSnmpOID.vendor_enterprise_id.getOid()))
    {
      Vendor vendor = DynamicVendorMap.getVendor(systemObjectId);
      if (vendor != null)
        deviceVendor = vendor;
    }

    // The serial comes from the vendor's serial OID. When the vendor is unknown, or that query
    // returns null or an empty string, the device's address in compressed form is used instead, so
    // deviceSerial is never null when IfConfigDeviceInfo is built.
    DeviceSerial deviceSerial = null;
    if (!deviceVendor.equals(Vendor.UNKNOWN))
    {
      target.setOid(deviceVendor.getVendorSerialOid().append(0));
      String serialString = target.getVarString();
      if ((serialString != null) && !serialString.isEmpty())
        deviceSerial = new DeviceSerial(serialString);
    }

    if (deviceSerial == null)
      deviceSerial = new DeviceSerial(ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));

    target.setOid(SnmpValues.sysObjectID.getOid().append(0));

    // A relative path, so it resolves against the process's working directory.
    // getIfConfigMibTables uses the same relative name and only finds these files when run from
    // the same directory.
    File currentDirectory = new File("ifconfig_test_data");
    if (!currentDirectory.exists())
      currentDirectory.mkdirs();

    IfConfigDeviceInfo deviceInfo = new IfConfigDeviceInfo(systemName, deviceVendor,
                                                           deviceSerial, ipAddress);
    // The system name is the file prefix for every CSV of this device. Two devices reporting the
    // same name would overwrite each other's files.
    writeDeviceInfoCsv(currentDirectory, systemName, deviceInfo);
    IfConfigDeviceInfo deviceInfo2 = readDeviceInfoCsv(currentDirectory, systemName);
    // A null from the reader makes equals return false, so any write or read failure surfaces here
    // as IllegalStateException.
    if (!deviceInfo.equals(deviceInfo2))
      throw new IllegalStateException("Read/write of device info failed");

    // Every table is fetched before any table CSV is written. An SNMP failure here leaves only the
    // device-info file from this run on disk.
    List<IfTableEntry> ifTable = deviceTableSnmpQueries.getIfTable(target);
    Map<Integer, IfTableEntry> ifTableMap = getSortedIfIndexMap(ifTable);
    List<IfXTableEntry> ifXTable = deviceTableSnmpQueries.getIfXTable(target);
    Map<Integer, IfXTableEntry> ifXTableMap = getSortedIfIndexMap(ifXTable);
    List<IpAddrTableEntry> ipAddrTable = deviceTableSnmpQueries.getIpAddressTableEntries(target);
    Map<Integer, IpAddrTableEntry> ipAddrTableMap = getSortedIfIndexMap(ipAddrTable);
    // Kept as the list the query returned, not re-keyed. The order-sensitive comparison after the
    // write compares it with the sorted list the reader gives back.
    List<VlanInterfaceInfo> vtpVlanTable = deviceTableSnmpQueries.getVtpVlanTable(target);

    List<VlanTrunkPortTableEntry> vlanTrunkPortTable =
      deviceTableSnmpQueries.getVlanTrunkPortTable(target);
    Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap = getSortedIfIndexMap(vlanTrunkPortTable);
    List<VlanMembershipTableEntry> vlanPortMembershipTable =
      deviceTableSnmpQueries.getVlanPortMembershipTable(target);
    Map<Integer, VlanMembershipTableEntry> vlanPortMembershipTableMap = getSortedIfIndexMap(vlanPortMembershipTable);
    List<CdpCacheTableEntry> cdpCacheTable = deviceTableSnmpQueries.getCdpCacheTable(target);
    // CDP entries are grouped into a HashMap of lists because one port can have several
    // neighbours. The writer emits every list element, and the reader regroups them by ifIndex.
    Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap = getSortedIfIndexKeyedToMultiple(cdpCacheTable);

    List<PagpEtherChannelTableEntry> pagpEtherChannelTable =
      deviceTableSnmpQueries.getPagpEtherChannelTable(target);
    Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap = getSortedIfIndexMap(pagpEtherChannelTable);

    List<PagpProtocolConfigTableEntry> pagpProtocolConfigTable =
      deviceTableSnmpQueries.getPagpProtocolConfigTable(target);
    Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap = getSortedIfIndexMap(pagpProtocolConfigTable);

    List<Dot3AdAggPortTableEntry> dot3AdAgPortTable = deviceTableSnmpQueries.getDot3AdAggPortTable(target);
    Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap = getSortedIfIndexMap(dot3AdAgPortTable);

    List<VoiceVlanTableEntry> vmVoiceVlanTable = deviceTableSnmpQueries.getVmVoiceVlanTable(target);
    Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap = getSortedIfIndexMap(vmVoiceVlanTable);
    // The NBAR map stays string to string both here and in the CSV, and its comparison below is a
    // plain Map.equals.
    Map<String, String> nbarEnableTable = deviceTableSnmpQueries.getNbarMap(target);

    writeIfTableToCsv(currentDirectory, systemName, ifTableMap);
    Map<Integer, IfTableEntry> ifTableMap2 = readCsvToIfTable(currentDirectory, systemName);
    // Map.equals ignores map class and iteration order. The TreeMap built here and the
    // unmodifiable HashMap read back are equal whenever their entries are equal under each entry
    // type's equals.
    if (!ifTableMap.equals(ifTableMap2))
      throw new IllegalStateException("Read/write of ifTable failed");

    writeIfXTableToCsv(currentDirectory, systemName, ifXTableMap);
    Map<Integer, IfXTableEntry> ifXTableMap2 = readCsvToIfXTable(currentDirectory, systemName);
    if (!ifXTableMap.equals(ifXTableMap2))
      throw new IllegalStateException("Read/write of ifXTable failed");

    writeIpAddrTableToCsv(currentDirectory, systemName, ipAddrTableMap);
    Map<Integer, IpAddrTableEntry> ipAddrTableMap2 = readCsvToIpAddrTable(currentDirectory, systemName);
    if (!ipAddrTableMap.equals(ipAddrTableMap2))
      throw new IllegalStateException("Read/write of ipAddrTable failed");

    writeVtpVlanTableToCsv(currentDirectory, systemName, vtpVlanTable);
    List<VlanInterfaceInfo> vtpVlanTable2 = readCsvToVtpVlanTable(currentDirectory, systemName);
    // List.equals is order-sensitive. Because readCsvToVtpVlanTable sorts by VLAN index, this
    // check also fails when the queried list was not in ascending VLAN order.
    if (!vtpVlanTable.equals(vtpVlanTable2))
      throw new IllegalStateException("Read/write of vtpVlanTable failed");

    writeVlanTrunkPortTableToCsv(currentDirectory, systemName, vlanTrunkPortTableMap);
    Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap2 =
      readCsvToVlanTrunkPortTable(currentDirectory, systemName);
    if (!vlanTrunkPortTableMap.equals(vlanTrunkPortTableMap2))
      throw new IllegalStateException("Read/write of vlanTrunkPortTable failed");

    writeVlanMembershipTableToCsv(currentDirectory, systemName, vlanPortMembershipTableMap);
    Map<Integer, VlanMembershipTableEntry> vlanPortMembershipTableMap2 =
      readCsvToVlanMembershipTable(currentDirectory, systemName);
    if (!vlanPortMembershipTableMap.equals(vlanPortMembershipTableMap2))
      throw new IllegalStateException("Read/write of vlanPortMembershipTable failed");

    writeCdpCacheTableToCsv(currentDirectory, systemName, cdpCacheTableMap);
    Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap2 =
      readCsvToCdpCacheTable(currentDirectory, systemName);
    if (!cdpCacheTableMap.equals(cdpCacheTableMap2))
      throw new IllegalStateException("Read/write of cdpCacheTable failed");

    writePagpEtherChannelTableToCsv(currentDirectory, systemName, pagpEtherChannelTableMap);
    Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap2 =
      readCsvToPagpEtherChannelTable(currentDirectory, systemName);
    if (!pagpEtherChannelTableMap.equals(pagpEtherChannelTableMap2))
      throw new IllegalStateException("Read/write of pagpEtherChannelTable failed");

    writePagpProtocolConfigTableToCsv(currentDirectory, systemName, pagpProtocolConfigTableMap);
    Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap2 =
      readCsvToPagpProtocolConfigTable(currentDirectory, systemName);
    if (!pagpProtocolConfigTableMap.equals(pagpProtocolConfigTableMap2))
      throw new IllegalStateException("Read/write of pagpProtocolConfigTable failed");

    writeDot3AdAggPortTableToCsv(currentDirectory, systemName, dot3AdAggPortTableMap);
    Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap2 =
      readCsvToDot3AdAggPortTable(currentDirectory, systemName);
    if (!dot3AdAggPortTableMap.equals(dot3AdAggPortTableMap2))
      throw new IllegalStateException("Read/write of dot3AdAgPortTable failed");

    writeVoiceVlanTableToCsv(currentDirectory, systemName, vmVoiceVlanTableMap);
    Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap2 =
      readCsvToVoiceVlanTable(currentDirectory, systemName);
    if (!vmVoiceVlanTableMap.equals(vmVoiceVlanTableMap2))
      throw new IllegalStateException("Read/write of vmVoiceVlanTable failed");

    writeNbarEnableTableToCsv(currentDirectory, systemName, nbarEnableTable);
    Map<String, String> nbarEnableTable2 = readCsvToNbarEnableTable(currentDirectory, systemName);
    if (!nbarEnableTable.equals(nbarEnableTable2))
      throw new IllegalStateException("Read/write of nbarEnableTable failed");
  }

  /**
   * Each constant holds the system name that getDeviceData used as the CSV file prefix.
   * getIfConfigMibTables looks files up by exactly this string, so it must match the device's
   * sysName character for character.
   */
  public enum TestConfiguration
  {
    CISCO6509_140("Cisco6509_140.lanvoto.com"),
    C6506SCOPE_155("c6506SCOPE-155.lanvoto.com"),
    SCOPE_c4503S7_210("SCOPE_c4503S7-210.lanvoto.com"),
    C2851_238("c2851-238.lanvoto.com"),
    APN_ASR1001_49("APN-ASR1001-49.melritix.com"),
    C6503_APN_99("C6503-APN-99.melritix.com"),
    C3569_179("C3569_179"),
    L2c3560SCOPE_DS_150("L2c3560SCOPE-DS-150.lanvoto.com"),
    L2c3560SCOPE_DS_151("L2c3560SCOPE-DS-151.lanvoto.com"),
    L2c2960SCOPE_AS_152("L2c2960SCOPE-AS-152.lanvoto.com"),
    L2c2960SCOPE_AS_153("L2c2960SCOPE-AS-153.lanvoto.com"),
    WE1_4510_1FL_A02("WE1-4510-1FL-A02"),
    WE1_6880_VSS_C01("WE1-6880-VSS-C01"),
    WE10_6880_VSS("WE10-6880-VSS");

    private final String systemName;

    TestConfiguration(String systemName)
    {
      this.systemName = systemName;
    }

    public String getSystemName()
    {
      return systemName;
    }
  }

  /**
   * Loads the CSV set written by getDeviceData for one configuration from ifconfig_test_data in
   * the working directory. A missing table file gives an empty table. A missing device-info file
   * gives a null deviceInfo, which IfConfigMibTables passes to checkNull. The string NBAR map is
   * converted here into the Integer-to-Boolean form that IfConfigMibTables stores.
   */
  public static IfConfigMibTables getIfConfigMibTables(TestConfiguration testConfig)
  {
    ValidationUtils.checkNull(testConfig);
    String systemName = testConfig.getSystemName();
    File currentDirectory = new File("ifconfig_test_data");
    IfConfigDeviceInfo deviceInfo = readDeviceInfoCsv(currentDirectory, systemName);
    Map<Integer, IfTableEntry> ifTableMap = readCsvToIfTable(currentDirectory, systemName);
    Map<Integer, IfXTableEntry> ifXTableMap = readCsvToIfXTable(currentDirectory, systemName);
    Map<Integer, IpAddrTableEntry> ipAddrTableMap = readCsvToIpAddrTable(currentDirectory, systemName);
    List<VlanInterfaceInfo> vtpVlanTable = readCsvToVtpVlanTable(currentDirectory, systemName);
    // Re-keys the VLAN list by short VLAN index so that the result has the same Map<Short, ...>
    // form that getIfConfigMibTables1 builds. Collectors.toMap throws IllegalStateException if two
    // rows share a VLAN index.
    Map<Short, VlanInterfaceInfo> vtpVlanTableMap = vtpVlanTable.stream().
      collect(Collectors.toMap(vlanInterfaceInfo -> (short)vlanInterfaceInfo.getVlanIndex(),
                               Function.identity()));
    Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTableMap =
      readCsvToVlanTrunkPortTable(currentDirectory, systemName);
    Map<Integer, VlanMembershipTableEntry> vlanPortsMembershipsTableMap =
      readCsvToVlanMembershipTable(currentDirectory, systemName);
    Map<Integer, List<CdpCacheTableEntry>> cdpCacheTableMap =
      readCsvToCdpCacheTable(currentDirectory, systemName);
    Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTableMap =
      readCsvToPagpEtherChannelTable(currentDirectory, systemName);
    Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTableMap =
      readCsvToPagpProtocolConfigTable(currentDirectory, systemName);
    Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTableMap =
      readCsvToDot3AdAggPortTable(currentDirectory, systemName);
    Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTableMap =
      readCsvToVoiceVlanTable(currentDirectory, systemName);
    Map<String, String> nbarEnableMap = readCsvToNbarEnableTable(currentDirectory, systemName);
    Map<Integer, Boolean> nbarEnableMap2 = new HashMap<>();
    for (Map.Entry<String, String> entry : nbarEnableMap.entrySet())
    {
      try
      {
        // Only parseInt can fail here, because parseBoolean never throws. A row ("12", "true")
        // becomes 12 → true. A row with key "abc" is logged and skipped, and the other rows still
        // load.
        nbarEnableMap2.put(Integer.parseInt(entry.getKey()), Boolean.parseBoolean(entry.getValue()));
      }
      catch (Exception e)
      {
        LOGGER.error("Error while parsing NBAR enable map value {}", entry, e);
      }
    }

    return new IfConfigMibTables(deviceInfo, ifTableMap, ifXTableMap, ipAddrTableMap,
                                 nbarEnableMap2, vtpVlanTableMap, vlanTrunkPortTableMap,
                                 cdpCacheTableMap, vlanPortsMembershipsTableMap,
                                 pagpEtherChannelTableMap, dot3AdAggPortTableMap,
                                 pagpProtocolConfigTableMap, vmVoiceVlanTableMap);
  }

  /**
   * Sets up console logging and one UDP transport, then loads vendor definitions from the app
   * resource directory. After that it calls getDeviceData for a fixed series of devices, one after
   * another, over SNMPv2 on port 161. The first device that throws stops the series. The finally
   * block closes the transport whether the series completes or stops early.
   */
  public static void main(String... args) throws Exception
  {
    Log4jUtils.configureConsoleAppender();

    TransportMapping transport;
    try
    {
      // UdpAddress(0) asks for any free local port, since only the reply traffic needs a socket
      // here.
      transport = new DefaultUdpTransportMapping(new UdpAddress(0));
    }
    catch (IOException e)
    {
      LOGGER.error("", e);
      transport = null;
    }

    // In the SNMP4J library, listen starts the transport's receive loop. Without this call,
    // responses to the requests sent by getDeviceData would not be received.
    transport.listen();
    try
    {
    // Vendor definitions are loaded from the vendor folder under device-discovery-config in the
    // app resource directory. This runs before any target is polled.
    File parentVendorDirectory = new File(FileManagement.getAppResourceDir(), "device-discovery-config");
    File allVspFilesDirectory = new File(parentVendorDirectory, "vendor");
    DynamicVendorMap vendorMap = new DynamicVendorMap();
    vendorMap.initVendorMap(allVspFilesDirectory);

    // One SNMP session, over the transport started above, is shared by every target built below.
    LiveActionSnmp laSnmp = new LiveActionSnmp(transport);
    Ipv4Address ipAddress = Ipv4Address.parse("172.17.1.49");
    // Port 161 is the standard SNMP agent port. The connection info fixes the address and
    // community for one target, so each device below gets its own info and target.
    Snmp2ConnectionInfo snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    SnmpTarget target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    // Writes this device's CSV set into ifconfig_test_data. An exception here skips every later
    // device and goes straight to the finally block.
    getDeviceData(target);

    // Each following block repeats the same three steps for the next device, building a new
    // connection info and a new target, and calling getDeviceData again.
    ipAddress = Ipv4Address.parse("172.17.1.99");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);

    ipAddress = Ipv4Address.parse("172.17.1.179");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "<snmp-community>");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);

    ipAddress = Ipv4Address.parse("172.18.3.1");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);

    ipAddress = Ipv4Address.parse("172.18.3.2");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);

    ipAddress = Ipv4Address.parse("172.18.3.3");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);

    ipAddress = Ipv4Address.parse("172.18.3.4");
    snmp2ConnectionInfo = new Snmp2ConnectionInfo(ipAddress, 161, "public");
    target = new SnmpV2Target(laSnmp, snmp2ConnectionInfo);
    getDeviceData(target);
    }
    finally
    {
      // Closing the transport releases the local UDP port, both after a full run and after an
      // exception from any getDeviceData call.
      transport.close();
    }
  }

}
