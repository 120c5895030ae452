/*
 * Lets rows of different tables be looked up by their interface index.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

public interface IfIndexKeyed {
    int getIfIndex();
}
