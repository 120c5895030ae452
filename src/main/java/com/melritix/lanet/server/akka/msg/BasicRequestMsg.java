package com.melritix.lanet.server.akka.msg;

/**
 * BasicRequestMsg is a basic implementation of RequestMsg.
 */
public class BasicRequestMsg extends BasicMsg implements RequestMsg {

    /**
     * This msgId is what responses carry back as their requestId.
     */
    public BasicRequestMsg(final int msgId) {
        super(msgId);
    }

}
