/*
 * Checked timeout error that extends IOException, so any IOException handler catches it, unlike
 * the CliException types.
 */
package com.melritix.lanet.commons.cli.ex;

import java.io.IOException;

public class IOTimeoutException extends IOException {
    public IOTimeoutException(String msg){
        super(msg);
    }

    public IOTimeoutException(String msg, Throwable t){
        super(msg, t);
    }
}
