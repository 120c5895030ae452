/*
 * Joins the encryption check and the form revalidation hook into one type that import listeners
 * can depend on.
 */
package com.melritix.lanet.server.management.ui.backup;

public interface ImportBackupFormValidatorDialog extends ImportBackupDialogInterface, FormValidatorDialog {

}
