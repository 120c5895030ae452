/*
 * Relays system statistics between an invoker actor for NodeReplicateSystemStatisticsInfoService
 * and remote listener actors. The constructor registers, through the invoker, a
 * NodeSystemStatisticsInfoListener that AsyncInvocationSender creates for this actor's own ref;
 * listener invocations that reach this actor are copied to every actor in listeners. Listeners
 * join by sending the string "AddListener" and are watched for reachability: Unreachable removes
 * one, and Reachable re-adds it. Each join or re-add asks the service to fire node and database
 * statistics. After a stateUpdated call it requests connection stats for serverAddress and passes
 * the round-trip time and pending count to the service.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Address;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.ConnectionManager;
import com.melritix.drawbridge.ConnectionManagerEvent;
import com.melritix.drawbridge.ConnectionManagerRequest;
import com.melritix.drawbridge.reachwatch.Reachable;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.Invocation;
import com.melritix.lanet.server.akka.util.bridge.InvocationUtils;
import com.melritix.lanet.server.core.nodestore.NodeReplicateSystemStatisticsInfoService;
import com.melritix.lanet.server.core.nodestore.NodeSystemStatisticsInfoListener;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import scala.concurrent.duration.FiniteDuration;

public class AggRxSystemStatisticsInfoServiceActor extends AbstractActor
{
    // Invocation Messages
    private static final Method ADD_LISTENER_METHOD = InvocationUtils.getDeclaredMethod(NodeReplicateSystemStatisticsInfoService.class,
        "addNodeListener", NodeSystemStatisticsInfoListener.class);
    private static final Method FIRE_NODE_STATS = InvocationUtils.getDeclaredMethod(NodeReplicateSystemStatisticsInfoService.class,
        "fireNodeStats");
    private static final Method FIRE_DATABASE_SIZE_GROWTH_RATE_STATS = InvocationUtils.getDeclaredMethod(NodeReplicateSystemStatisticsInfoService.class,
        "fireDatabasesSizeAndGrowthRateStats");
    /**
     * The FiniteDuration and Integer parameters match roundTripTime and messagesPending from
     * ConnectionStats.
     */
    private static final Method UPDATE_NODE_TO_SERVER_RTT = InvocationUtils.getDeclaredMethod(NodeReplicateSystemStatisticsInfoService.class,
        "updateNodeToServerConnectionStats", FiniteDuration.class, Integer.class);

    /**
     * Actors that receive a copy of each listener invocation; a set, so re-adding on Reachable
     * creates no duplicate.
     */
    private final Set<ActorRef> listeners = new HashSet<ActorRef>();

    private final ActorRef invokerActorRef;

    /**
     * Address of the most recent AddListener sender; null until the first one, and until then no
     * connection stats are requested.
     */
    Address serverAddress;

    private AggRxSystemStatisticsInfoServiceActor(final ActorRef invokerActorRef)
    {
        logger.debug("***SystemStatisticsInfoService*** Constructing " + getClass().getSimpleName());
        ValidationUtils.checkNull(invokerActorRef);
        this.invokerActorRef = invokerActorRef;

        // This listener is the one registered with the service, so its calls are expected back
        // here as InvocationMsgs with NodeSystemStatisticsInfoListener as the declaring class.
        final NodeSystemStatisticsInfoListener replicateListener = AsyncInvocationSender.create(getSelf(), NodeSystemStatisticsInfoListener.class);
        tell(this.invokerActorRef, new InvocationMsg(nextMsgId(), ADD_LISTENER_METHOD, new Object[] { replicateListener }));
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception
    {
        if (msg instanceof ConnectionManagerEvent.NoConnectionStats) {
            logger.debug("***SystemStatisticsInfoService***  no connection stats received from server");
            return true;
        }
        else if (msg instanceof ConnectionManagerEvent.ConnectionStats) {
            final ConnectionManagerEvent.ConnectionStats stats = (ConnectionManagerEvent.ConnectionStats) msg;
            logger.debug("***SystemStatisticsInfoService***  Received connection stats from node to server");
            // Stats without an address are dropped, not passed to the service.
            if (stats.address() != null) {
                InvocationMsg writeMsg = new InvocationMsg(nextMsgId(), UPDATE_NODE_TO_SERVER_RTT, new Object[] { stats.roundTripTime(), stats.messagesPending() });
                tell(invokerActorRef, writeMsg);
            }
            return true;
        }
        else if (msg.equals("AddListener")) {
            final ActorRef listenerActor = getSender();
            // Watching makes Reachable and Unreachable messages for this listener arrive here.
            watchReachable(listenerActor);
            
            // Overwritten on every AddListener, so with several listeners only the last one's
            // address is used for connection stats.
            serverAddress = (listenerActor.path() != null ? listenerActor.path().address() : null);
            
            listeners.add(listenerActor);
            // Asks the service to fire its node and database statistics, so a new listener starts
            // with current values.
            forward(invokerActorRef, new InvocationMsg(nextMsgId(), new Invocation(FIRE_NODE_STATS)));
            forward(invokerActorRef, new InvocationMsg(nextMsgId(), new Invocation(FIRE_DATABASE_SIZE_GROWTH_RATE_STATS)));

            logger.debug("***SystemStatisticsInfoService***  Added AggTxSystemStatisticsInfoServiceActor " + listenerActor.toString() + " as a listener");
            return true;
        }
        else if (msg instanceof Reachable) {
            final ActorRef listener = ((Reachable) msg).actorRef();
            // A listener that is reachable again rejoins the fan-out and triggers the same two
            // fire calls as AddListener.
            listeners.add(listener);
            forward(invokerActorRef, new InvocationMsg(nextMsgId(), new Invocation(FIRE_NODE_STATS)));
            forward(invokerActorRef, new InvocationMsg(nextMsgId(), new Invocation(FIRE_DATABASE_SIZE_GROWTH_RATE_STATS)));
            logger.debug("***SystemStatisticsInfoService*** AggTxSystemStatisticsInfoServiceActor " + listener.toString() + " became reachable and was re-added as a listener");
            return true;
        }
        else if (msg instanceof Unreachable) {
            final ActorRef listener = ((Unreachable) msg).actorRef();
            // Dropped from the fan-out until a Reachable for it arrives.
            listeners.remove(listener);
            logger.debug("***SystemStatisticsInfoService***  AggTxSystemStatisticsInfoServiceActor " + listener.toString() + " became unreachable and was removed as a listener");
            return true;
        }
        else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            // Each listener gets its own InvocationMsg with a fresh id, but all copies share the
            // same args array.
            if (invocationMsg.getMethod().getDeclaringClass().equals(NodeSystemStatisticsInfoListener.class)) {
                logger.debug("***SystemStatisticsInfoService***  Received SystemStatisticsInfoListener invocation message");
                Method method = invocationMsg.getMethod();
                Object[] args = invocationMsg.getArgs();
                for (ActorRef listener : listeners) {
                    final int msgId = nextMsgId();
                    InvocationMsg updatedInvocationMsg = new InvocationMsg(msgId, method, args);
                    tell(listener, updatedInvocationMsg);
                }
                //Grab current connect stats to send down to node
                if (method.getName().equals("stateUpdated"))
                {
                	// The stats reply comes back as ConnectionStats or NoConnectionStats, which
                	// the first two branches handle.
                	if (serverAddress != null) {
						ConnectionManager.get(getContext().system()).tell(new ConnectionManagerRequest.GetConnectionStats(serverAddress), self());
					}
                }

                return true;
            }
            else if (invocationMsg.getMethod().getDeclaringClass().equals(NodeReplicateSystemStatisticsInfoService.class)) {
                logger.debug("***SystemStatisticsInfoService*** Forwarding invocation message to invoker actor");
                // Calls aimed at the service itself are passed on to the invoker actor unchanged.
                forward(invokerActorRef, invocationMsg);
                return true;
            }
            else {
                // This case then reaches the final return false, so the message counts as
                // unhandled.
                logger.warning("***SystemStatisticsInfoService***  Unhandled invocation message of type " + invocationMsg.getMethod().getDeclaringClass().getName());
            }
        }
        else if (msg instanceof ResultMsg) {
            // A failure is only logged; both outcomes return false.
            if (((ResultMsg) msg).getResult().isFailure()) {
                logger.debug("***SystemStatisticsInfoService*** ", ((ResultMsg) msg).getResult().getThrowable());
            }
            return false;
        }
        return false;
    }

    public static Props props(final ActorRef invokerActorRef)
    {
        ValidationUtils.checkNull(invokerActorRef);
        return Props.create(AggRxSystemStatisticsInfoServiceActor.class, invokerActorRef);
    }
}
