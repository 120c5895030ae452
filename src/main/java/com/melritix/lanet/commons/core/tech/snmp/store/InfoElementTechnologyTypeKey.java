/*
 * Technology type keys. FLOW holds the label "Flow" in a private field.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

public enum InfoElementTechnologyTypeKey {
    FLOW("Flow");

    private final String name;

     InfoElementTechnologyTypeKey(String name) {
        this.name = name;
    }
}
