/*
 * Callback for receiver level changes, invoked through the receiver's event dispatcher.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

public interface ClientStreamReceiverStatusListener {
    void clientStreamReceiverStatusEvent(ClientStreamReceiverStatusEvent event);
}
