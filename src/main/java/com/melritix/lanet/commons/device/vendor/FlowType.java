/*
 * Names the flow-record export protocols, with OTHER covering anything else.
 */
package com.melritix.lanet.commons.device.vendor;

public enum FlowType {
    NETFLOW,
    JFLOW,
    SFLOW,
    OTHER
}
