// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// What discovery delivers for one device: entity orders by class and name, for the node address.
package com.logikos.discovery.factory;

import java.util.Hashtable;

public class AtiFactoryShipment {

    private final String type;
    private final String node;
    private final Hashtable<String, Hashtable<String, AtiEntityOrder>> entityOrders = new Hashtable<>();

    public AtiFactoryShipment(String type, String node) {
        this.type = type;
        this.node = node;
    }

    /** "basicNode" for the shipment of a discovered device. */
    public String type() {
        return type;
    }

    /** The address of the device. */
    public String getNode() {
        return node;
    }

    public Hashtable<String, Hashtable<String, AtiEntityOrder>> entityOrders() {
        return entityOrders;
    }

    /** Adds the order, replacing one of the same class and name. */
    public synchronized void add(AtiEntityOrder order) {
        entityOrders.computeIfAbsent(order.entityClass(), c -> new Hashtable<>()).put(order.name(), order);
    }

    /** The order of that class and name, or a missing-entity stand-in when there is none. */
    public synchronized AtiEntityOrder order(String entityClass, String name) {
        Hashtable<String, AtiEntityOrder> orders = entityOrders.get(entityClass);
        AtiEntityOrder order = orders == null ? null : orders.get(name);
        return order != null ? order : AtiEntityOrder.missing(entityClass, name);
    }
}
