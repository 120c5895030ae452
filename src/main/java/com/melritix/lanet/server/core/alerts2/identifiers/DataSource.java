/*
 * Lists the two data origins, LIVE_NX and VMANAGE, with no behavior.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

public enum DataSource {
    LIVE_NX,
    VMANAGE
}
