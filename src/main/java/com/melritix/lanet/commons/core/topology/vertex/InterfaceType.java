/*
 * Enumerates three interface kinds: NON_INTERFACE_VLAN, TRUNK and GENERIC.
 */
package com.melritix.lanet.commons.core.topology.vertex;

public enum InterfaceType {
    NON_INTERFACE_VLAN,
    TRUNK,
    GENERIC
}
