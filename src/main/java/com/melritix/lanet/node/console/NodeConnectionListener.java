/*
 * Callback contract for receiving NodeConnectionEvent updates from a publisher.
 */
package com.melritix.lanet.node.console;

public interface NodeConnectionListener {

    void updateNodeConnectionEvent(NodeConnectionEvent ncEvent);
}
