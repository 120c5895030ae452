/*
 * Holds the graph element, name attribute and version element names that findGraphElement and the
 * topology restore match against.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

public class GraphXML {

    public static final String NAME = "name";
    public static final String GRAPH = "graph";
    public static final String TYPE = "type";
    public static final String VERSION = "version";

    GraphXML() {
    }
}
