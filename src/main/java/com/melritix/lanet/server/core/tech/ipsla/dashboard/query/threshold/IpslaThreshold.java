/*
 * The three outcomes a thresholder can give a measured value.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query.threshold;

public enum IpslaThreshold {
    PASS, WARNING, FAIL;
}
