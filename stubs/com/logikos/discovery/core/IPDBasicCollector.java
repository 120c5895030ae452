// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// Basic discovery of one SNMP host from the standard MIBs (SNMPv2-MIB system group, IF-MIB,
// IP-MIB ipAddrTable, BRIDGE-MIB, ENTITY-MIB, CISCO-VTP-MIB vtpVlanName): builds the Node,
// Interface, IPStack, OS, VLAN and SNMPCredential orders of the host's shipment.
package com.logikos.discovery.core;

import com.logikos.discovery.factory.AtiEntityOrder;
import com.logikos.discovery.factory.AtiFactoryShipment;
import com.logikos.discovery.factory.AtiRelationshipOrder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.TableEvent;

final class IPDBasicCollector {

    static final OID SYS_DESCR = new OID("1.3.6.1.2.1.1.1.0");
    static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    static final OID SYS_NAME = new OID("1.3.6.1.2.1.1.5.0");
    static final OID SYS_LOCATION = new OID("1.3.6.1.2.1.1.6.0");
    static final OID ENTERPRISES = new OID("1.3.6.1.4.1");

    private static final String IF = "1.3.6.1.2.1.2.2.1.";
    private static final String IFX = "1.3.6.1.2.1.31.1.1.1.";
    private static final String IP_AD = "1.3.6.1.2.1.4.20.1.";
    private static final String ENT = "1.3.6.1.2.1.47.1.1.1.1.";
    private static final OID IF_STACK_STATUS = new OID("1.3.6.1.2.1.31.1.2.1.3");
    private static final OID BASE_PORT_IF_INDEX = new OID("1.3.6.1.2.1.17.1.4.1.2");
    private static final OID VTP_VLAN_NAME = new OID("1.3.6.1.4.1.9.9.46.1.3.1.1.4");
    private static final OID IP_ROUTE_NEXT_HOP = new OID("1.3.6.1.2.1.4.21.1.7");
    private static final int ENT_CLASS_CHASSIS = 3;
    private static final Pattern VERSION = Pattern.compile("(?i)version\\s+([^\\r\\n]+)");
    private static final Pattern VLAN_INTERFACE = Pattern.compile("(?i)(?:vlan|vl)-?(\\d+)");

    private final IPDSnmpSession session;
    private final Target target;
    private final AtiIPDHost host;
    private final AtiFactoryShipment shipment;
    private final Set<String> ownAddresses = new LinkedHashSet<>();

    IPDBasicCollector(IPDSnmpSession session, Target target, AtiIPDHost host) {
        this.session = session;
        this.target = target;
        this.host = host;
        this.shipment = host.node.shipment();
    }

    /** system holds the answers to SYS_DESCR, SYS_OBJECT_ID, SYS_NAME and SYS_LOCATION. */
    void collect(PDU system, IPDCredential credential) {
        Map<String, String> node = new LinkedHashMap<>();
        node.put("z_discoveryIP", host.address());
        OID sysObjectId = (OID) system.getVariable(SYS_OBJECT_ID);
        node.put("sysObjectID", sysObjectId.startsWith(ENTERPRISES)
                ? new OID(sysObjectId.getValue(), ENTERPRISES.size(), sysObjectId.size() - ENTERPRISES.size()).toDottedString()
                : sysObjectId.toDottedString());
        String sysDescr = text(system.getVariable(SYS_DESCR));
        putIfSet(node, "sysDescr", sysDescr);
        putIfSet(node, "sysName", text(system.getVariable(SYS_NAME)));
        putIfSet(node, "location", text(system.getVariable(SYS_LOCATION)));
        node.put("hops", Integer.toString(host.hops()));
        addChassis(node, sysDescr);
        shipment.add(new AtiEntityOrder("Node", host.address(), node));

        addInterfaces();
        addIpStacks();
        Map<String, String> os = new LinkedHashMap<>();
        Matcher version = VERSION.matcher(sysDescr == null ? "" : sysDescr);
        if (version.find()) {
            os.put("version", version.group(1).trim());
        }
        shipment.add(new AtiEntityOrder("OS", "OS", os));
        for (TableEvent row : session.table(target, VTP_VLAN_NAME)) {
            Map<String, String> vlan = new LinkedHashMap<>();
            vlan.put("snmpIndex", row.getIndex().toDottedString());
            putIfSet(vlan, "vlanName", text(row.getColumns()[0].getVariable()));
            shipment.add(new AtiEntityOrder("VLAN", row.getIndex().toDottedString(), vlan));
        }
        shipment.add(new AtiEntityOrder("SNMPCredential", "1", credential.attributes()));
    }

    /** The description, model and serial number of the first chassis ENTITY-MIB lists. */
    private void addChassis(Map<String, String> node, String sysDescr) {
        for (TableEvent row : session.table(target, new OID(ENT + "2"), new OID(ENT + "5"), new OID(ENT + "11"),
                new OID(ENT + "13"))) {
            VariableBinding[] c = row.getColumns();
            if (c[1] != null && c[1].getVariable().toInt() == ENT_CLASS_CHASSIS) {
                putIfSet(node, "description", c[0] == null ? null : text(c[0].getVariable()));
                putIfSet(node, "serial", c[2] == null ? null : text(c[2].getVariable()));
                String model = c[3] == null ? null : text(c[3].getVariable());
                node.put("type", model == null ? "UNKNOWN" : model);
                return;
            }
        }
        node.put("type", "UNKNOWN");
        putIfSet(node, "description", sysDescr == null ? null : sysDescr.split("[\\r\\n]")[0]);
    }

    private void addInterfaces() {
        Map<Integer, Map<String, String>> interfaces = new TreeMap<>();
        String[] ifNames = {"description", "ifType", "speed", "MAC", "adminStatus", "operStatus"};
        fill(interfaces, session.table(target, new OID(IF + "2"), new OID(IF + "3"), new OID(IF + "5"), new OID(IF + "6"),
                new OID(IF + "7"), new OID(IF + "8")), ifNames);
        String[] ifxNames = {"ifName", "highSpeed", "connector", "ifAlias"};
        fill(interfaces, session.table(target, new OID(IFX + "1"), new OID(IFX + "15"), new OID(IFX + "17"),
                new OID(IFX + "18")), ifxNames);

        Map<Integer, Set<Integer>> lowerLayers = new HashMap<>();
        for (TableEvent row : session.table(target, IF_STACK_STATUS)) {
            int higher = row.getIndex().get(0);
            int lower = row.getIndex().get(1);
            if (higher != 0 && lower != 0) {
                lowerLayers.computeIfAbsent(higher, h -> new LinkedHashSet<>()).add(lower);
            }
        }
        Map<Integer, Integer> bridgePorts = new HashMap<>();
        for (TableEvent row : session.table(target, BASE_PORT_IF_INDEX)) {
            bridgePorts.put(row.getColumns()[0].getVariable().toInt(), row.getIndex().get(0));
        }

        interfaces.forEach((ifIndex, attributes) -> {
            attributes.put("snmpIndex", Integer.toString(ifIndex));
            if ("".equals(attributes.get("MAC"))) {
                attributes.remove("MAC");
            }
            if (attributes.containsKey("connector")) {
                attributes.put("connector", Boolean.toString("1".equals(attributes.get("connector"))));
            }
            if (lowerLayers.containsKey(ifIndex)) {
                attributes.put("overIndexes", lowerLayers.get(ifIndex).stream().map(String::valueOf)
                        .reduce((a, b) -> a + "," + b).orElse(""));
            }
            if (bridgePorts.containsKey(ifIndex)) {
                attributes.put("bpIndex", Integer.toString(bridgePorts.get(ifIndex)));
            }
            for (String name : new String[]{attributes.get("description"), attributes.get("ifName")}) {
                Matcher vlan = VLAN_INTERFACE.matcher(name == null ? "" : name);
                if (vlan.matches()) {
                    attributes.put("routedVlanID", vlan.group(1));
                    break;
                }
            }
            shipment.add(new AtiEntityOrder("Interface", Integer.toString(ifIndex), attributes));
        });
    }

    private void fill(Map<Integer, Map<String, String>> interfaces, List<TableEvent> rows, String[] names) {
        for (TableEvent row : rows) {
            Map<String, String> attributes = interfaces.computeIfAbsent(row.getIndex().get(0), i -> new LinkedHashMap<>());
            VariableBinding[] columns = row.getColumns();
            for (int i = 0; i < names.length; i++) {
                if (columns[i] != null && !columns[i].getVariable().isException()) {
                    Variable value = columns[i].getVariable();
                    putIfSet(attributes, names[i], "MAC".equals(names[i]) ? ((OctetString) value).toHexString(':') : text(value));
                }
            }
        }
    }

    private void addIpStacks() {
        for (TableEvent row : session.table(target, new OID(IP_AD + "1"), new OID(IP_AD + "2"), new OID(IP_AD + "3"))) {
            VariableBinding[] c = row.getColumns();
            if (c[0] == null || c[1] == null) {
                continue;
            }
            String address = c[0].getVariable().toString();
            ownAddresses.add(address);
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("address", address);
            putIfSet(attributes, "mask", c[2] == null ? null : c[2].getVariable().toString());
            AtiEntityOrder ipStack = new AtiEntityOrder("IPStack", address, attributes);
            ipStack.addRelationship("interface",
                    new AtiRelationshipOrder(shipment.order("Interface", c[1].getVariable().toString())));
            shipment.add(ipStack);
        }
    }

    /** The next hops of the host's routes that are not its own addresses; call after collect. */
    Set<String> nextHops() {
        Set<String> hops = new LinkedHashSet<>();
        for (TableEvent row : session.table(target, IP_ROUTE_NEXT_HOP)) {
            String hop = row.getColumns()[0].getVariable().toString();
            if (!hop.equals("0.0.0.0") && !hop.startsWith("127.") && !ownAddresses.contains(hop)) {
                hops.add(hop);
            }
        }
        return hops;
    }

    /** Text of a value; null for exceptions and empty strings. */
    private static String text(Variable value) {
        if (value == null || value.isException()) {
            return null;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    private static void putIfSet(Map<String, String> attributes, String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
    }
}
