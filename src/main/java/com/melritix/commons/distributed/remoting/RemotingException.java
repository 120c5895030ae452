package com.melritix.commons.distributed.remoting;

/**
 * Checked exception for failures to start, stop, export or import remoted services.
 */
public class RemotingException extends Exception {

    public RemotingException(final String msg) {
        super(msg);
    }

    public RemotingException(final String msg, final Throwable t) {
        super(msg, t);
    }

}
