/*
 * Two version markers for BFD data stored in Influx.
 */
package com.melritix.lanet.server.viptela;

public enum BfdInfluxDataVersion {
    VERSION_1,
    VERSION_2
}
