/*
 * A single form condition; ExportConfigDialog enables Export only when every registered validator
 * reports valid.
 */
package com.melritix.lanet.server.management.ui.backup;

public interface BackupFormValidator {

    public boolean isValid();

}
