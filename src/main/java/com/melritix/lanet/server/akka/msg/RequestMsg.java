package com.melritix.lanet.server.akka.msg;

/**
 * RequestMsg is the base interface for request messages.
 */
public interface RequestMsg extends Msg {
}
