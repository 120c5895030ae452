/*
 * Contract that turns an InvocationMsg, under a given message id, into a RequestMsg.
 */
package com.melritix.lanet.server.akka.util.bridge;

import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestMsg;

public interface MessageProcessor {

    RequestMsg processMsg(int msgId, InvocationMsg invocationMsg);

}
