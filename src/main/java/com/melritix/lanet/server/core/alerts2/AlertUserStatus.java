/*
 * Five user-facing alert states, set through AlertUserStatusManager by alert id.
 */
package com.melritix.lanet.server.core.alerts2;

public enum AlertUserStatus {
    ACTIVE,
    ACKNOWLEDGED,
    IGNORED,
    RESOLVED,
    UNKNOWN,
    ;
}
