/*
 * Checked exception that carries at most a message; both constructors simply delegate to
 * Exception.
 */
package com.melritix.lanet.commons.core.ex;

import java.io.Serializable;

public class UnableToConnectException extends Exception implements Serializable {

    public UnableToConnectException() {
        super();
    }

    public UnableToConnectException(String msg) {
        super(msg);
    }

}
