/*
 * Sets an alert's user status by id and returns an alert DTO.
 */
package com.melritix.lanet.server.core.alerts2;

import java.util.UUID;

public interface AlertUserStatusManager {
    AlertDto<?> setAlertUserStatus(UUID alertId, AlertUserStatus status) throws IllegalArgumentException;

}
