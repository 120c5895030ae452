/*
 * Routes server-to-node connection statistics and node statistics listener traffic between actors.
 * The constructor makes a child dispatcher for listener calls and asks a helper actor to report
 * node service actors as they appear and disappear; each new one is sent AddListener. When such an
 * actor later delivers a stateUpdated listener call, its address is bound to it and the connection
 * manager is asked for statistics on that address. The ConnectionStats reply is turned into an
 * updateServerToNodeConnectionStats invocation sent back to the actor bound to that address.
 * Service invocations are run by an inner handler whose listener add and remove go to the
 * dispatcher.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.actor.Props;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.ConnectionManager;
import com.melritix.drawbridge.ConnectionManagerEvent;
import com.melritix.drawbridge.ConnectionManagerRequest;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.core.nodestore.NodeReplicateSystemStatisticsInfoService;
import com.melritix.lanet.server.core.nodestore.NodeSystemStatisticsInfoListener;

import java.lang.reflect.Method;

import scala.concurrent.duration.FiniteDuration;

public class AggTxSystemStatisticsInfoServiceActor extends AbstractActor {

    /**
     * Sent as a bare string to each node service actor reported by the helper actor, so the
     * receiver must match this exact text.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    /**
     * Keyed by node service actor, valued by its address. Because a BiMap keeps addresses unique
     * too, the inverse view finds the actor for a statistics event. Registering an address already
     * bound to another actor replaces that earlier binding.
     */
    private final BiMap<ActorRef, Address> addressToNodeServiceActorRefMap = HashBiMap.create();

    /**
     * Child actor holding the registered NodeSystemStatisticsInfoListener instances; listener
     * invocations and add or remove requests all go through it.
     */
    private final ActorRef eventDispatcherActorRef;

    /**
     * Resolved once by reflection; the parameter types FiniteDuration, Long, Integer must stay in
     * step with the Object[] built from ConnectionStats (round trip time, bytes sent, messages
     * pending) in that order.
     */
    private static final Method UPDATE_SERVER_TO_NODE_RTT = InvocationUtils.getDeclaredMethod(NodeReplicateSystemStatisticsInfoService.class,
            "updateServerToNodeConnectionStats", FiniteDuration.class, Long.class, Integer.class);

    private AggTxSystemStatisticsInfoServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {

        logger.debug("Constructing " + getClass().getSimpleName());
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(actorId);

        // Created before the watch request is sent, so the dispatcher exists before any listener
        // invocation can arrive.
        eventDispatcherActorRef = getContext().actorOf(EventDispatcherActor.props(NodeSystemStatisticsInfoListener.class));

        // Subscribes to ServiceAddedMsg and ServiceRemovedMsg for this actor id; those two
        // messages drive the rest of the flow.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
        logger.debug("***SystemStatisticsInfoService*** Constructed " + getClass().getSimpleName());
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(AggTxSystemStatisticsInfoServiceActor.class, aggTxHelperActor, actorId);
    }

    @Override
    protected boolean handleMsg(Object msg) {

        // Only logged: no invocation is sent, but the message still counts as handled.
        if (msg instanceof ConnectionManagerEvent.NoConnectionStats) {

            final ConnectionManagerEvent.NoConnectionStats stats = (ConnectionManagerEvent.NoConnectionStats) msg;
            logger.debug("***SystemStatisticsInfoService***  no connection stats received for node " + stats.address().host());
        } else if (msg instanceof ConnectionManagerEvent.ConnectionStats) {

            final ConnectionManagerEvent.ConnectionStats stats = (ConnectionManagerEvent.ConnectionStats) msg;
            logger.debug("***SystemStatisticsInfoService***  Received connection stats from server to node  " + stats.address().host());
            if (null != stats && null != stats.address()) {
                // Built before the target is known; if no actor is bound to the address it is
                // simply dropped.
                final InvocationMsg writeMsg = new InvocationMsg(nextMsgId(), UPDATE_SERVER_TO_NODE_RTT, new Object[]{
                        stats.roundTripTime(),
                        stats.messageStats().bytesSent(),
                        stats.messagesPending()
                });
                // The BiMap inverse maps the stats address back to the node service actor bound by
                // the latest stateUpdated from that address.
                final ActorRef nodeActorRef = addressToNodeServiceActorRefMap.inverse().get(stats.address());
                if (null != nodeActorRef) {
                    tell(addressToNodeServiceActorRefMap.inverse().get(stats.address()), writeMsg);
                }
            }
        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            final ActorRef nodeServiceActorRef = addedMsg.getService();

            // No binding is made here; the address is recorded only when this actor later sends a
            // stateUpdated listener invocation.
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);
            logger.debug("***SystemStatisticsInfoService*** Added service AggRxSystemStatisticsInfoServiceActor " + nodeServiceActorRef.toString() + " reference");

        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {

            final AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            final ActorRef nodeServiceActorRef = removedMsg.getService();
            // Dropping the binding makes later ConnectionStats for that address find no target and
            // be discarded.
            addressToNodeServiceActorRefMap.remove(nodeServiceActorRef);
            logger.debug("***SystemStatisticsInfoService*** Removed service AggRxSystemStatisticsInfoServiceActor " + nodeServiceActorRef.toString() + " reference");

        } else if (msg instanceof InvocationMsg) {

            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            final Method method = invocationMsg.getMethod();
            if (method.getDeclaringClass().equals(NodeSystemStatisticsInfoListener.class)) {

                logger.debug("***SystemStatisticsInfoService*** Dispatching SystemStatisticsInfoListener invocation message to the listeners");
                // Dispatch the message to the listeners using the event dispatcher actor.
                tell(eventDispatcherActorRef, invocationMsg);


                if (method.getName().equals("stateUpdated")) {
                    // A node is being listened: remember its address and ask the connection manager for the
                    // statistics of the connection between the server and this node.
                    final ActorRef nodeServiceActorRef = getSender();
                    // Both the map entry and the stats request depend on this address; with none,
                    // the invocation is still dispatched but no statistics are requested.
                    final Address address = nodeServiceActorRef.path() != null ? nodeServiceActorRef.path().address() : null;


                    if (address != null) {
                        // forcePut replaces any earlier actor bound to the same address and any
                        // earlier address of this actor, keeping one actor per address; a plain
                        // put would throw on a repeated address.
                        addressToNodeServiceActorRefMap.forcePut(nodeServiceActorRef, address);
                        // The reply comes back to self as ConnectionStats or NoConnectionStats,
                        // handled in the branches above.
                        ConnectionManager.get(getContext().system()).tell(
                                new ConnectionManagerRequest.GetConnectionStats(address),
                                self()
                        );
                    }
                }
            } else if (invocationMsg.getMethod().getDeclaringClass().equals(NodeReplicateSystemStatisticsInfoService.class)) {

                // Any other method of NodeReplicateSystemStatisticsInfoService lands here; the
                // handler receives the original sender so its response goes back to the caller.
                logger.debug("***SystemStatisticsInfoService*** Sending service method invocation request to the service invoker actor");
                final ServerSystemStatisticsInvocationHandler handler =
                        new ServerSystemStatisticsInvocationHandler(getSender(), invocationMsg);

                // The invocation calls the matching method on the handler; for example an
                // addNodeListener call reaches the handler's addNodeListener with the same
                // listener argument.
                invocationMsg.getInvocation().invoke(handler);
            } else {
                // Warn about unhandled messages.
                logger.warning("***SystemStatisticsInfoService*** Unhandled invocation message of type " + invocationMsg.getMethod().getDeclaringClass().getName());
                return false;
            }
        } else if (msg instanceof ResultMsg) {

            // Results are only logged on failure and then reported as unhandled by returning
            // false, as unknown message types are.
            if (((ResultMsg) msg).getResult().isFailure()) {
                logger.debug("", ((ResultMsg) msg).getResult().getThrowable());
            }
            return false;

        } else {
            return false;
        }
        // Every branch that does not return earlier is reported as handled.
        return true;
    }


    /**
     * Created per service invocation with its sender and message, so each answer is tied to that
     * single request.
     */
    private class ServerSystemStatisticsInvocationHandler extends AbstractInvocationHandlers implements NodeReplicateSystemStatisticsInfoService {

        ServerSystemStatisticsInvocationHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addNodeListener(NodeSystemStatisticsInfoListener listener) {
            // A fresh id lets the dispatcher's acknowledgement be matched to this request.
            final int msgId = nextMsgId();
            logger.debug("***SystemStatisticsInfoService*** Sending request to invoke addNodeReplicateListener()");
            tell(eventDispatcherActorRef, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            // Answers the caller with a success result whether the dispatcher acknowledges or
            // becomes unreachable, so the caller is not left waiting.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        @Override
        public void removeNodeListener(NodeSystemStatisticsInfoListener listener) {
            final int msgId = nextMsgId();
            logger.debug("***SystemStatisticsInfoService*** Sending request to invoke removeNodeReplicateListener()");
            tell(eventDispatcherActorRef, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            // Same pattern as adding: the caller gets success on acknowledgement or on the
            // dispatcher becoming unreachable.
            onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatcherActorRef, null);
        }

        @Override
        public void fireNodeStats() {

        }

        @Override
        public void updateNodeToServerConnectionStats(FiniteDuration nodeToServerRtt, Integer nodeToServerEnqueuedMessage) {

        }

        @Override
        public void updateServerToNodeConnectionStats(FiniteDuration serverToNodeRtt, Long serverToNodeBytesSent, Integer serverToNodeEnqueuedMessage) {

        }

        @Override
        public void updateNodeSpecification() {

        }

        @Override
        public void fireDatabasesSizeAndGrowthRateStats() {

        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void shutdown() {

        }
    }
}
