/*
 * Aggregates the bandwidth services of several receiving-side service actors into one
 * transmit-side actor. The helper actor reports services as they appear and disappear, and callers
 * reach this actor with NodeBandwidthService invocations that an inner handler executes against
 * local state. Bandwidth and LAN listeners are held by two child EventDispatcherActors. Size
 * reports from the bandwidth dispatcher become AddListener or RemoveListener strings for every
 * known service, so services are asked to push events only while someone listens. Events pushed
 * back are relayed to the matching dispatcher, and the last LAN device set is stored and replayed
 * to each service that appears later.
 */
package com.melritix.lanet.server.core.tech.basic.actor;

import akka.actor.ActorRef;
import akka.actor.IllegalActorStateException;
import akka.actor.Props;

import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.node.services.NodeBandwidthService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthListener;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthEvent;
import com.melritix.lanet.remote.service.bandwidth.LanBandwidthListener;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AggTxBandwidthServiceActor extends AbstractActor {

    /**
     * Plain string messages compared with equals; AggRxBandwidthServiceActor matches on the first
     * two by value.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";
    public static final String REMOVE_LISTENER_MSG = "RemoveListener";
    public static final String ADD_LAN_LISTENER_MSG = "AddLanListener";
    public static final String REMOVE_LAN_LISTENER_MSG = "RemoveLanListener";

    /**
     * Service actors currently reported by the helper; each one receives the listener, LAN and
     * device-set messages below.
     */
    private final Set<ActorRef> services = new HashSet<>();
    private final ActorRef listeners;
    private final ActorRef lanListeners;
    /**
     * Starts empty, so a service added before any setLanBandwidthListenerDevices call is sent an
     * empty set; it is replaced rather than mutated, since stored sets are unmodifiable copies.
     */
    private Set<DeviceSerial> lanBandwidthListenerDevices = Collections.emptySet();
    /**
     * Last size reported by the bandwidth dispatcher, used to detect transitions: 0 to 2 sends
     * AddListener to each service, 2 to 1 sends nothing, 1 to 0 sends RemoveListener.
     */
    private int numBandwidthListeners = 0;

    private AggTxBandwidthServiceActor(ActorRef aggTxHelperActor, ActorId actorId) {
        if (aggTxHelperActor == null) {
            throw new IllegalArgumentException("aggTxHelperActor is null");
        } else if (actorId == null) {
            throw new IllegalArgumentException("actorId is null");
        }

        // Create actors dispatching events from this actor to its listeners!
        listeners = getContext().actorOf(EventDispatcherActor.props(BandwidthListener.class, getSelf()));
        // Only the bandwidth dispatcher is given this actor's ref; the size tracking in handleMsg
        // concerns bandwidth listeners alone.
        lanListeners = getContext().actorOf(EventDispatcherActor.props(LanBandwidthListener.class, null));

        // Watch the Rx services for the given actor id!
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), actorId));
    }

    public static Props props(ActorRef aggTxHelperActor, ActorId actorId) {
        return Props.create(
                AggTxBandwidthServiceActor.class,
                aggTxHelperActor,
                actorId
        );
    }

    private void logLanBandwidthInvocation(String prefix, final InvocationMsg invocationMsg) {
    }

    private void logLanBandwidthMessage(final String message) {
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof EventDispatcherActor.ListenersSizeMsg) {

            // Keep track of the number of listeners!
            EventDispatcherActor.ListenersSizeMsg sizeMsg = (EventDispatcherActor.ListenersSizeMsg) msg;
            int listenersSize = sizeMsg.getListenersSize();
            // Send "AddListener" or "RemoveListener" messages to Rx nodes when needed!
            if (numBandwidthListeners == 0 && listenersSize > 0) {
                for (ActorRef service : services) {
                    tell(service, ADD_LISTENER_MSG);
                }
            }
            if (numBandwidthListeners > 0 && listenersSize == 0) {
                for (ActorRef service : services) {
                    tell(service, REMOVE_LISTENER_MSG);
                }
            }
            numBandwidthListeners = listenersSize;
            return true;

        }
        else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {

            // Send "AddListener" message to Rx nodes when needed!
            AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg) msg;
            ActorRef service = addedMsg.getService();
            services.add(service);
            // A late service catches up here: the transition messages went out before it was
            // known, so it is told to start only if listeners already exist.
            if (numBandwidthListeners > 0) {
                tell(service, ADD_LISTENER_MSG);
            }

            // The LAN listener request and the current device set go to every new service
            // regardless of listener count.
            tell(service, ADD_LAN_LISTENER_MSG);
            logLanBandwidthMessage("Sending \"AddListener\"");
            // The proxy turns the call into an InvocationMsg sent to the service, replaying the
            // stored set.
            NodeBandwidthService nodeSenderProxy = AsyncInvocationSender.create(service, NodeBandwidthService.class);
            nodeSenderProxy.setLanBandwidthListenerDevices(lanBandwidthListenerDevices);
            logLanBandwidthMessage("Invoking setLanBandwidthListenerDevices() with " + lanBandwidthListenerDevices);
            return true;

        }
        else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {

            // Remove Rx service when needed!
            AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg) msg;
            ActorRef service = removedMsg.getService();
            // The service is only forgotten; no RemoveListener is sent to a service the helper
            // reports as gone.
            services.remove(service);
            return true;

        }
        else if (msg instanceof InvocationMsg) {

            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // BandwidthListener invocations are events pushed by services, and they go straight to
            // the dispatcher for fan-out.
            if (method.getDeclaringClass().equals(BandwidthListener.class)) {
                tell(listeners, invocationMsg);

            } else if (method.getDeclaringClass().equals(LanBandwidthListener.class)) {
                // Invoking the message's invocation on the handler calls the handler method that
                // matches the invoked method, with its arguments.
                LanBandwidthListenerInvocationHandler handler = new LanBandwidthListenerInvocationHandler(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
                logLanBandwidthInvocation("", invocationMsg);

            } else {
                // Other invocations run against a handler that implements NodeBandwidthService and
                // replies to the sender captured here.
                BandwidthServiceInvocationHandler handler = new BandwidthServiceInvocationHandler(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
            return true;

        }
        else {
            return false;
        }
    }

    /**
     * Receives LAN bandwidth events from a service, relays the original message to the LAN
     * dispatcher and acknowledges the sending service at once.
     */
    private class LanBandwidthListenerInvocationHandler extends AbstractInvocationHandlers implements LanBandwidthListener {

        public LanBandwidthListenerInvocationHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        /**
         * The event argument is not read; the whole invocation message is relayed, so listeners
         * get the same call.
         */
        public void lanBandwidthEvent(LanBandwidthEvent event) {
            tell(lanListeners, invocationMsg);
            respondWithSuccessResult(null);
        }

    }

    /**
     * Runs one caller's NodeBandwidthService request with the sender and invocationMsg passed in.
     * Each method ends by replying to that caller, either at once or when the dispatcher answers.
     */
    private class BandwidthServiceInvocationHandler extends AbstractInvocationHandlers implements NodeBandwidthService {

        public BandwidthServiceInvocationHandler(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        public void addBandwidthListener(BandwidthListener bandwidthListener) {
            int msgId = nextMsgId();
            // Listener registration is delegated to the child dispatcher, whose later size report
            // drives the AddListener fan-out to services.
            tell(listeners, new EventDispatcherActor.AddListenerMsg(msgId, bandwidthListener));
            // Captured in a local so the callback, which runs after this handler call returns,
            // replies to this invocation's caller.
            ActorRef sender = this.sender;
            onResponseOrUnreachable(msgId, this.sender, new MsgProcessor() {
                public void process(Object msg) throws Exception {
                    // An Unreachable message yields a failure naming the unreachable actor; any
                    // other reply counts as success with a null value.
                    tell(sender, createResultMsg(
                            (msg instanceof Unreachable)
                                    ? Result.failure(new IllegalActorStateException("Service is unreachable: " + ((Unreachable) msg).actorRef()))
                                    : Result.success(null)
                    ));
                }
            });
        }

        public void removeBandwidthListener(BandwidthListener bandwidthListener) {
            int msgId = nextMsgId();
            // Mirrors addBandwidthListener; if this empties the dispatcher, its size report of 0
            // sends RemoveListener to every service.
            tell(listeners, new EventDispatcherActor.RemoveListenerMsg(msgId, bandwidthListener));
            ActorRef sender = this.sender;
            onResponseOrUnreachable(msgId, this.sender, new MsgProcessor() {
                public void process(Object msg) throws Exception {
                    tell(sender, createResultMsg(
                            (msg instanceof Unreachable)
                                    ? Result.failure(new IllegalActorStateException("Service is unreachable: " + ((Unreachable) msg).actorRef()))
                                    : Result.success(null)
                    ));
                }
            });
        }

        public void addLanBandwidthListener(LanBandwidthListener lanBandwidthListener) {
            int msgId = nextMsgId();
            // LAN listeners are kept by the LAN dispatcher only, so adding one does not change the
            // messages sent to services.
            tell(lanListeners, new EventDispatcherActor.AddListenerMsg(msgId, lanBandwidthListener));
            onResponseOrUnreachable(msgId, sender, new MsgProcessor() {
                public void process(Object msg) throws Exception {
                    ResultMsg resultMsg;
                    if (msg instanceof Unreachable) {
                        Unreachable unreachableMsg = (Unreachable) msg;
                        resultMsg = createFailureResultMsg(new IllegalActorStateException("Service is unreachable: " + unreachableMsg.actorRef()));
                    } else {
                        resultMsg = createSuccessResultMsg(null);
                    }
                    tell(sender, resultMsg);
                }
            });
        }

        public void removeLanBandwidthListener(LanBandwidthListener lanBandwidthListener) {
            int msgId = nextMsgId();
            tell(lanListeners, new EventDispatcherActor.RemoveListenerMsg(msgId, lanBandwidthListener));
            onResponseOrUnreachable(msgId, sender, new MsgProcessor() {
                public void process(Object msg) throws Exception {
                    ResultMsg resultMsg;
                    if (msg instanceof Unreachable) {
                        Unreachable unreachableMsg = (Unreachable) msg;
                        resultMsg = createFailureResultMsg(new IllegalActorStateException("Service is unreachable: " + unreachableMsg.actorRef()));
                    } else {
                        resultMsg = createSuccessResultMsg(null);
                    }
                    tell(sender, resultMsg);
                }
            });
        }

        public void setLanBandwidthListenerDevices(Set<DeviceSerial> devices) {
            // Copied into an unmodifiable set so later changes to the caller's set do not alter
            // what is replayed to new services; a null argument throws NullPointerException before
            // anything is stored or sent.
            lanBandwidthListenerDevices = Collections.unmodifiableSet(new HashSet<>(devices));
            for (ActorRef rxActor : services) {
                tell(rxActor, invocationMsg);
            }
            // Success is reported without waiting for the services, so it only means the request
            // was sent out.
            respondWithSuccessResult(null);
        }

        public void fireBandwidthState() {
            for (ActorRef service : services) {
                // Fans the request out to every service; with no services, only the success reply
                // is sent.
                tell(service, invocationMsg);
            }
            respondWithSuccessResult(null);
        }

        public void fireLanBandwidthState(final DeviceSerial deviceSerial) {
            for (ActorRef rxActor : services) {
                // The device serial travels inside the resent invocation message and is not read
                // here.
                tell(rxActor, invocationMsg);
            }
            respondWithSuccessResult(null);
        }

    }

}
