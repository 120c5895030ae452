/*
 * Checked exception whose message lists why a maintenance-mode definition was rejected.
 */
package com.melritix.lanet.server.core.maintenancemode.validation;

public class InvalidMaintenanceModeException extends Exception {
    public InvalidMaintenanceModeException(String message) {
        super(message);
    }
}
