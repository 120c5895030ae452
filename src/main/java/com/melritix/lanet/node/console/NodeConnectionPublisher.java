/*
 * Lets listeners register for, and unregister from, node connection events.
 */
package com.melritix.lanet.node.console;

public interface NodeConnectionPublisher {

    void addNodeConnectionListener(NodeConnectionListener listener);

    void removeNodeConnectionListener(NodeConnectionListener listener);
}
