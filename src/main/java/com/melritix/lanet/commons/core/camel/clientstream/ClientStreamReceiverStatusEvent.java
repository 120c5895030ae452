/*
 * Immutable event carrying the new receiver status. ClientStreamReceiver creates one on each level
 * change, and a null status is rejected.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

public class ClientStreamReceiverStatusEvent {
    private final ClientStreamReceiverStatus status;

    public ClientStreamReceiverStatusEvent(ClientStreamReceiverStatus status) {
        if (status == null) {
            throw new IllegalArgumentException("status is null");
        }

        this.status = status;
    }

    public ClientStreamReceiverStatus getStatus() {
        return status;
    }
}
