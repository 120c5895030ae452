/*
 * Checked exception with only a message constructor, so no cause can be attached.
 */
package com.melritix.lanet.commons.core.security.authc;

public class SameOldNewPasswordException extends Exception {
    public SameOldNewPasswordException(String message) {
        super(message);
    }
}
