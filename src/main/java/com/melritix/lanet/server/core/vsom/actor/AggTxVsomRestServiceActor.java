/*
 * Routes VsomRestService calls to the service actor of the node named in each call. The
 * constructor asks aggTxHelperActor to watch actorId, and ServiceAddedMsg and ServiceRemovedMsg
 * then keep activeServices current per NodeId. An incoming InvocationMsg is rewrapped with a fresh
 * UUID and replayed against an inner handler, whose getDevices looks up the node of the given
 * server. Without a service the caller gets a failed Result at once. Otherwise the message goes to
 * that node, and the reply or an unreachable notice is turned into a Result for the caller.
 */
package com.melritix.lanet.server.core.vsom.actor;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.vsom.VsomRestService;
import com.melritix.lanet.commons.core.vsom.VsomRestServiceImpl;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.util.HashMap;
import java.util.UUID;

public class AggTxVsomRestServiceActor extends AbstractActor{

    /**
     * One actor per node: a later ServiceAddedMsg for the same NodeId replaces the earlier one,
     * and removal makes later calls to that node fail immediately.
     */
    private HashMap<NodeId, ActorRef> activeServices;
    private HashMap<Object, Integer> expectedResponses;

    private AggTxVsomRestServiceActor(ActorRef aggTxHelperActor, ActorId actorId){
        if(aggTxHelperActor == null)
            throw new IllegalArgumentException("aggTxHelperActor is null");
        if(actorId == null)
            throw new IllegalArgumentException("actorId is null");
        activeServices = new HashMap<>();
        expectedResponses = new HashMap<>();
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId){
        return Props.create(AggTxVsomRestServiceActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if(msg instanceof Terminated)
            return true;

        if(msg instanceof AggTxHelperActor.ServiceAddedMsg){
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            activeServices.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
            return true;
        }

        if(msg instanceof AggTxHelperActor.ServiceRemovedMsg){
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            activeServices.remove(serviceRemovedMsg.getNodeId());
            return true;
        }

        if(msg instanceof InvocationMsg){
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            ActorRef sender = getSender();
            Invocation invocation = invocationMsg.getInvocation();
            // Keeps the message id and invocation and adds a new random UUID, so the id later used
            // to match the response is still the caller's.
            InvocationMsg invocationMsgWithSourceId = new InvocationMsg(invocationMsg.getMsgId(), invocation,
                    UUID.randomUUID());
            VsomRestServiceInvocationHandlers handler = new VsomRestServiceInvocationHandlers(sender,
                    invocationMsgWithSourceId);
            // Dispatches to the handler method named by the invocation, which here is getDevices.
            invocation.invoke(handler);
            return true;
        }

        if(msg instanceof ResultMsg){
            tell(getSender(), msg);
            return true;
        }

        return false;
    }

    private class VsomRestServiceInvocationHandlers extends AbstractInvocationHandlers implements VsomRestService {

        public VsomRestServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public VsomRestServiceImpl.VsomNodeResult getDevices(VsomServer server) {
            forwardToNode(server.getNodeId());
            return null;
        }

        private void forwardToNode(final NodeId nodeId) {

            ActorRef service = activeServices.get(nodeId);
            if(service == null){
                String errorMsg = "node service unavailable for: " + nodeId;
                // The failure reply passes the request's message id next to a new one, and nothing
                // is sent to any node.
                AggTxVsomRestServiceActor.this.tell(sender, new ResultMsg(nextMsgId(), invocationMsg.getMsgId(),
                        Result.failure(new NodeUnavailableException(errorMsg))));
            } else {
                AggTxVsomRestServiceActor.this.tell(service, invocationMsg);
                // The processor is registered against the request's message id and the chosen
                // service, so it runs for either the reply from that node or a notice that the
                // node became unreachable.
                onResponseOrUnreachable(invocationMsg.getMsgId(), service, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        // An unreachable node is logged as an error and answered with a failed
                        // Result holding NodeUnavailableException.
                        if (msg instanceof Unreachable) {
                            logger.error("Node is no longer reachable");
                            respondWithFailureResult(new NodeUnavailableException("node no longer reachable: " + nodeId));
                        } else {
                            // Any message that is not Unreachable is cast to ResultMsg, and its
                            // Result is rewrapped through createResultMsg before going back.
                            ResultMsg<?> result = (ResultMsg<?>) msg;
                            result = createResultMsg(result.getResult());
                            // Uses the sender captured when the invocation arrived, because when
                            // this callback runs, the actor's getSender() refers to the later
                            // message.
                            AggTxVsomRestServiceActor.this.tell(VsomRestServiceInvocationHandlers.this.sender, result);
                        }
                    }
                });

            }
        }
    }
}
