package com.melritix.commons.distributed.remoting.jms;

import java.io.Serializable;

final class Heartbeat implements Serializable {

    private final int[] requestIds;

    /**
     * Instantiates a <code>Heartbeat</code> for the specified request ids.
     */
    public Heartbeat(final int[] requestIds) {
        if (requestIds == null) {
            throw new IllegalArgumentException("requestIds is null");
        }
        this.requestIds = requestIds;
    }

    /**
     * Returns the list of request ids.
     *
     * @return the list of request ids
     */
    public int[] getRequestIds() {
        return requestIds;
    }

}
