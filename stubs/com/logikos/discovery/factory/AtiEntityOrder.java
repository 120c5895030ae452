// Stand-in for the proprietary NetFerret discovery library (com.logikos.discovery), which no Maven
// repository serves. It discovers devices over SNMP with the served snmp4j 2.8.1.
// One entity of a shipment (a Node, an Interface, an IPStack, ...): its name within its class,
// its attributes and its relationships to other entities.
package com.logikos.discovery.factory;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class AtiEntityOrder {

    private final String entityClass;
    private final String name;
    private final Map<String, String> attributes;
    private final boolean missing;
    private final Hashtable<String, Vector<AtiRelationshipOrder>> relationships = new Hashtable<>();

    public AtiEntityOrder(String entityClass, String name, Map<String, String> attributes) {
        this(entityClass, name, attributes, false);
    }

    private AtiEntityOrder(String entityClass, String name, Map<String, String> attributes, boolean missing) {
        this.entityClass = entityClass;
        this.name = name;
        this.attributes = new LinkedHashMap<>(attributes);
        this.missing = missing;
    }

    /** Stands for an entity a relationship names but the shipment does not hold. */
    static AtiEntityOrder missing(String entityClass, String name) {
        return new AtiEntityOrder(entityClass, name, new LinkedHashMap<>(), true);
    }

    public String entityClass() {
        return entityClass;
    }

    public String name() {
        return name;
    }

    public boolean isMissing() {
        return missing;
    }

    /** The attribute's value; null when the entity has no such attribute. */
    public String get(String key) {
        return attributes.get(key);
    }

    public String get(String key, String defaultValue) {
        return attributes.getOrDefault(key, defaultValue);
    }

    /** Relationships by type, such as "interface" for the interface an IPStack belongs to. */
    public Hashtable<String, Vector<AtiRelationshipOrder>> relationships() {
        return relationships;
    }

    public void addRelationship(String type, AtiRelationshipOrder relationship) {
        relationships.computeIfAbsent(type, t -> new Vector<>()).add(relationship);
    }
}
