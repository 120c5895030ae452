/*
 * Exposes a node's discovery manager to actor messaging and fans its completion events out to
 * subscribed actors. The constructor creates a child invocation actor over the same manager, asks
 * the helper to watch the server, and registers a completion listener proxy that sends its calls
 * to this actor. Actors subscribe by sending the string "AddCompletedListener" and are dropped
 * when reported unreachable. Completion invocations go to every subscriber. Other invocations are
 * dispatched to an inner handler: the three long-running discovery calls run asynchronously with
 * progress listeners pointed at the caller, and the rest are forwarded to the child actor. Server
 * removal cancels the manager's requests.
 */
package com.melritix.lanet.server.core.discoverymanager.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryCompletedListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.core.devicediscovery.NodeDiscoveryManager;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Aggregation Publisher actor for a {@link DiscoveryManager}.
 */
public class AggRxDiscoveryManagerActor extends AbstractActor {

    /**
     * Used directly for the asynchronous calls and for cancelling requests, alongside the child
     * actor that wraps the same manager.
     */
    private final NodeDiscoveryManager discoveryManager;
    /**
     * Child actor that executes the invocations forwarded to it against the discovery manager.
     */
    private final ActorRef delegate;
    /**
     * A set, so an actor that subscribes twice is stored and notified only once.
     */
    private final Set<ActorRef> onCompletedListeners = new HashSet<>();

    /**
     * Creates a new instance with a delegate.
     *
     * @param aggRxHelper The parent aggregation helper actor
     * @param discoveryManager A discovery manager to delegate the request to
     */
    private AggRxDiscoveryManagerActor(ActorRef aggRxHelper, NodeDiscoveryManager discoveryManager) {
        if (aggRxHelper == null) {
            throw new IllegalArgumentException("aggRxHelper is null");
        }
        if (discoveryManager == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        this.discoveryManager = discoveryManager;
        this.delegate = context().actorOf(InvocationActor.props(discoveryManager));

        tell(aggRxHelper, new AggRxHelperActor.WatchServerMsg(nextMsgId()));

        // Completion callbacks from the manager arrive as InvocationMsg to this actor and are
        // fanned out in handleMsg.
        DiscoveryCompletedListener listener = AsyncInvocationSender.builder(getSelf(), DiscoveryCompletedListener.class).build();
        asyncProxy(this.discoveryManager).addDiscoveryCompletedListener(listener);
    }

    /**
     * Create props for an actor of this type.
     *
     * @param aggRxHelper The parent aggregation helper actor
     * @param discoveryManager A discovery manager to delegate the request to
     * @return a props for creating this actor
     */
    public static Props props(ActorRef aggRxHelper, final NodeDiscoveryManager discoveryManager) {
        if (discoveryManager == null) {
            throw new IllegalArgumentException("delegate is null");
        }

        return Props.create(AggRxDiscoveryManagerActor.class, aggRxHelper, discoveryManager);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        // Subscription is a plain string message. The sender is the subscriber, and reachability
        // is watched so that an Unreachable message later removes it.
        if (msg.equals("AddCompletedListener")) {
            ActorRef listener = getSender();
            watchReachable(listener, true);
            onCompletedListeners.add(listener);
            return true;
        } else if (msg instanceof Unreachable) {
            ActorRef actorRef = ((Unreachable) msg).actorRef();
            onCompletedListeners.remove(actorRef);
            return true;
        } else if (msg instanceof AggRxHelperActor.ServerAddedMsg) {
            // Server arrival needs no action here and is only acknowledged.
            return true;
        } else if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {
            // Outstanding requests on the manager are cancelled when the server is reported
            // removed.
            asyncProxy(discoveryManager).cancelRequests("Server Removed");

            return true;
        } else if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;

            Method method = invocationMsg.getMethod();
            if (method.getDeclaringClass().equals(DiscoveryCompletedListener.class)) {

                // Every current subscriber receives the same message. With no subscribers nothing
                // is sent, but the success reply below is still sent.
                for (ActorRef listener : onCompletedListeners) {
                    tell(listener, invocationMsg);
                }
                // we always reply from here in this case
                respond(new ResultMsg<>(nextMsgId(), invocationMsg.getMsgId(), Result.success(null)));

            } else {
                // The sender is captured now because getSender reflects only the message being
                // handled. The invocation then calls the matching DiscoveryManager method on the
                // handler, and that method does its own replying.
                DiscoveryManagerInvocationHandlers handler =  new DiscoveryManagerInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;
        }

        return false;
    }

    /**
     * Acts as the DiscoveryManager target for one incoming invocation. Each method either starts
     * the call asynchronously and answers the captured sender later, or forwards the original
     * message to the child actor.
     */
    private class DiscoveryManagerInvocationHandlers extends AbstractActor.AbstractInvocationHandlers implements DiscoveryManager {

        DiscoveryManagerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public DiscoveryManagerResult nextHopDiscovery(UUID requestId, NextHopDiscoveryParams params,
                DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {

            // The caller's listener argument is replaced by a proxy that sends each progress
            // callback as a message to the captured sender.
            DeviceDiscoveryProcessListener listener = AsyncInvocationSender.builder(sender, DeviceDiscoveryProcessListener.class).build();
            // The null returned below is not the answer. The real result reaches the sender when
            // the asynchronous call completes.
            invokeAsyncWithResponse(sender, manager -> {
                try {
                    return manager.nextHopDiscovery(requestId, params, listener);
                } catch (NodeUnavailableException e) {
                    logger.error("Problem with accessing the node for next hop discovery", e);
                    // A null result makes invokeAsyncWithResponse send no reply, so the caller
                    // gets no ResultMsg when the node is unavailable.
                    return null;
                }
            });
            return null;
        }

        @Override
        public DiscoveryManagerResult rangeDiscovery(UUID requestId, List<DeviceModel> previousDeviceModels,
                RangeDiscoveryParams params, DeviceDiscoveryProcessListener deviceDiscoveryProcessListener) {

            DeviceDiscoveryProcessListener listener = AsyncInvocationSender.builder(sender, DeviceDiscoveryProcessListener.class).build();
            invokeAsyncWithResponse(sender, manager -> {
                try {
                    return manager.rangeDiscovery(requestId, previousDeviceModels, params, listener);
                } catch (NodeUnavailableException e) {
                    logger.error("Problem with accessing the node for range discovery", e);
                    return null;
                }
            });
            return null;
        }

        @Override
        public DeviceModel snmpConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel,
                boolean isInterfacesNeeded) {
            // Calls without a process listener are forwarded unchanged to the child actor, which
            // runs them against the manager.
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public DeviceModel cliConnectionTestForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel,
                DeviceConnectionType deviceConnectionType) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public DiscoveryManagerResult validateDevices(UUID requestId, NodeId nodeId, boolean isEditConfigMode,
                List<DeviceModel> deviceModels, DeviceDiscoveryManagerProcessListener processListener) {

            DeviceDiscoveryManagerProcessListener listener
                    = AsyncInvocationSender.builder(sender, DeviceDiscoveryManagerProcessListener.class).build();
            invokeAsyncWithResponse(sender, manager -> {
                try {
                    return manager.validateDevices(requestId, nodeId, isEditConfigMode, deviceModels, listener);
                } catch (NodeUnavailableException e) {
                    logger.error("Problem with accessing the node for validate devices", e);
                    return null;
                }
            });
            return null;
        }

        @Override
        public DeviceModel validateDevice(UUID requestId, NodeId nodeId, boolean isEditConfigMode,
                DeviceModel deviceModel) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public void cancelRequest(UUID requestId) {
            forward(delegate, invocationMsg);
        }

        @Override
        public UUID generateRequestId() {
            // Request ids are generated on the server, so an invocation of this method throws
            // instead of producing one.
            throw new UnsupportedOperationException("Request Id is generated on the server.");
        }

        @Override
        public DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId,
                List<DeviceModel> validatedDeviceModels) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public DeviceModel updateDeviceConfigForDevice(UUID requestId, NodeId nodeId,
                DeviceModel deviceModel) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId,
                List<DeviceModel> validatedDeviceModels) {
            forward(delegate, invocationMsg);
            return null;
        }

        @Override
        public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId,
                DeviceModel deviceModel) {
            forward(delegate, invocationMsg);
            return null;
        }

        /**
         * Runs the function on the discovery manager through invokeAsync. On completion, a
         * non-null result is wrapped in a success ResultMsg and sent to the given sender; a null
         * result sends nothing.
         */
        private <R> void invokeAsyncWithResponse(ActorRef sender, Function<DiscoveryManager, R> function) {
            invokeAsync(discoveryManager, function, result -> {
                if (result != null) {
                    ResultMsg<?> resultMsg = createSuccessResultMsg(result);
                    tell(sender, resultMsg);
                }
            });
        }
    }

}
