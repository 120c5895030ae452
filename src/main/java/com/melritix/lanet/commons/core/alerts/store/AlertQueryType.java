/*
 * Enumerates seven alert query kinds; the constants carry no data or behavior.
 */
package com.melritix.lanet.commons.core.alerts.store;

public enum AlertQueryType {
    TIME,
    DEVICE,
    TYPE,
    SEVERITY,
    SEVERITY_RANGE,
    POSITIVE,
    NEGATIVE;
}
