/*
 * Lists the four outcomes an interface filter check can report.
 */
package com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy;

public enum InterfaceFilterCheckResult {
    OK,
    DEVICE_MISMATCH,
    MISSING_DEVICE,
    MISSING_INTERFACE;
}
