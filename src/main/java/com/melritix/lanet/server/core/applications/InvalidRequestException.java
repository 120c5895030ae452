/*
 * Checked exception raised when a custom application request fails validation or carries an
 * unusable rank.
 */
package com.melritix.lanet.server.core.applications;

import java.io.Serializable;

public class InvalidRequestException extends Exception implements Serializable {

    public InvalidRequestException() {
    }

    public InvalidRequestException(String message) {
        super(message);
    }

}
