package com.melritix.lanet.server.akka.msg;

/**
 * BasicMsg is a basic implementation of Msg.
 */
public class BasicMsg implements Msg {

    /**
     * Protected so subclasses can read it directly in toString and copy methods; it never changes.
     */
    protected final int msgId;

    public BasicMsg(final int msgId) {
        this.msgId = msgId;
    }

    @Override
    public final int getMsgId() {
        return msgId;
    }
}
