/*
 * An unchecked exception for failed remote calls. The JMS exporter puts it in responses for a
 * missing service, a missing method, a duplicate request id, or an invocation failure.
 */
package com.melritix.commons.distributed.remoting;

public class RemoteInvocationException extends RuntimeException {

    public RemoteInvocationException() {
    }

    public RemoteInvocationException(final String msg) {
        super(msg);
    }

    public RemoteInvocationException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public RemoteInvocationException(final Throwable t) {
        super(t);
    }

}
