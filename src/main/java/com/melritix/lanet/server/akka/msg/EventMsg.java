package com.melritix.lanet.server.akka.msg;

/**
 * EventMsg is the base interface for event messages.
 */
public interface EventMsg extends Msg {
}
