/*
 * A dialog that listeners can ask to rerun its form check after input changes.
 */
package com.melritix.lanet.server.management.ui.backup;

public interface FormValidatorDialog {

    public void validateForm();

}
