/*
 * Enumerates technology categories, with UNKNOWN for values fitting none of the others.
 */
package com.melritix.lanet.commons.device.vendor;

public enum TechnologyType {
    POLLING, IPSLA, FLOW, PFRV3, ROUTING, QOS, LAN, ALERTS, UNKNOWN
}
