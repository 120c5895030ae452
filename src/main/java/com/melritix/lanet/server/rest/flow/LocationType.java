/*
 * Lists the kinds of place an IP endpoint can be located at.
 */
package com.melritix.lanet.server.rest.flow;

public enum LocationType {
    DEVICE_LOCAL,
    ANOTHER_SITE,
    ACCESS_PORT,
    GENERIC_NETWORK_OBJECT,
    SUBNET
}
