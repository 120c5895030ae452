/*
 * Five internal alert states; AlertDto checks each against the user status.
 */
package com.melritix.lanet.server.core.alerts2;

public enum AlertInternalState
{
    ACTIVE(),
    CLEARING(),
    REOPENED(),
    INACTIVE_USER_RESOLVED(),
    INACTIVE_CLEARED(),
    ;
}
