/*
 * Exposes a client stream sender's statistics operations through a management interface. Each
 * operation is forwarded to the wrapped sender, and any Exception it throws is logged here instead
 * of reaching the management caller.
 */
package com.melritix.lanet.commons.core.camel.clientstream.mgt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientStreamSender implements ClientStreamSenderMBean {

    private static final Logger LOGGER = LogManager.getLogger();

    private final com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender clientStreamSender;

    /**
     * Rejects null up front, so the forwarding methods need no null checks.
     */
    public ClientStreamSender(com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender clientStreamSender) {
        if (clientStreamSender == null) {
            throw new IllegalArgumentException("clientStreamSender is null");
        }
        this.clientStreamSender = clientStreamSender;
    }

    @Override
    public void showMessageStats() {
        try {
            clientStreamSender.showMessageStats();
        }
        catch(Exception e) {
            // The empty message leaves the stack trace as the only logged detail.
            LOGGER.error("", e);
        }
    }

    @Override
    public void resetMessageStats() {
        try {
            clientStreamSender.resetMessageStats();
        }
        catch(Exception e) {
            LOGGER.error("", e);
        }
    }
}
