/*
 * Marks whether a backup import or export failed.
 */
package com.melritix.lanet.server.management.ui.event;

public enum ServerBackupReason {
    IMPORT_FAILED,
    EXPORT_FAILED;
}
