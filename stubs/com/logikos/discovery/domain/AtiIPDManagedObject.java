// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// A discovered object a table processor builds into the shipment of a host as an entity order of
// its orderClass(), named by its uniqueIdentifier() (the SNMP index unless overridden).
package com.logikos.discovery.domain;

import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.factory.AtiEntityOrder;
import com.logikos.discovery.factory.AtiFactoryShipment;
import com.logikos.discovery.message.AtiIPDDebug;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AtiIPDManagedObject {

    public static final String ATTR_SNMP_INDEX = "snmpIndex";

    private final Map<String, String> properties = new LinkedHashMap<>();

    public abstract String orderClass();

    public void setSnmpIndex(String snmpIndex) {
        setProperty(ATTR_SNMP_INDEX, snmpIndex);
    }

    public void setSnmpIndex(int snmpIndex) {
        setProperty(ATTR_SNMP_INDEX, snmpIndex);
    }

    /** Stores the value as its text. */
    public void setProperty(String name, Object value) {
        properties.put(name, String.valueOf(value));
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String uniqueIdentifier() {
        return getProperty(ATTR_SNMP_INDEX);
    }

    public void build(AtiIPDHost host, AtiFactoryShipment shipment) {
        String name = uniqueIdentifier() != null ? uniqueIdentifier() : orderClass();
        shipment.add(new AtiEntityOrder(orderClass(), name, properties));
        AtiIPDDebug.msg(host, orderClass(), "built " + name + " " + properties);
    }
}
