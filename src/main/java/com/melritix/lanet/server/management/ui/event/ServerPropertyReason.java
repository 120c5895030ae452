/*
 * Marks an invalid data directory or an updated property.
 */
package com.melritix.lanet.server.management.ui.event;

public enum ServerPropertyReason {
    INVALID_DATA_DIR,
    UPDATED_PROPERTY;
}
