/*
 * Declares the statistics operations that the management wrapper forwards to the sender.
 */
package com.melritix.lanet.commons.core.camel.clientstream.mgt;

public interface ClientStreamSenderMBean {
    void showMessageStats();
    void resetMessageStats();
}
