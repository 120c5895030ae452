/*
 * Holds fixed name strings for the local, null and other interfaces and for other VLANs.
 */
package com.melritix.lanet.commons.core.topology;

public class TopologyStrings {
    public static final String LOCAL_INTERFACE_NAME = "Local";
    public static final String NULL_INTERFACE_NAME = "Null0";
    public static final String OTHER_INTERFACE_NAME = "Other";
    public static final String OTHER_VLANS_NAME = "Other VLANs";
}
