/*
 * An Akka actor that sits between a downstream aggregating service actor and an upstream delegate
 * implementing DataStreamQueryService, relaying listener registration, stream requests and data
 * callbacks. At construction it asks the helper actor to watch the service identified by
 * actorTxId, and ServiceAddedMsg and ServiceRemovedMsg then set or clear the downstream reference.
 * Stream add and remove calls are tracked in activeStreams before being forwarded to the delegate.
 * When the watched service is removed, the actor can unregister its listener and remove each
 * tracked stream upstream. DataListener callbacks are passed downstream only while the downstream
 * reference is set.
 */
package com.melritix.lanet.server.core.tech.qos.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.FailureMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.RequestTimeoutMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AggRxDataServiceActor<T> extends AbstractActor {

    /**
     * handleMsg reacts to the ServiceAddedMsg and ServiceRemovedMsg carrying this actor's
     * actorTxId.
     */
    private final ActorRef aggRxHelperActor;
    /**
     * Every DataStreamQueryService proxy built by getAsyncInvocationSender targets this actor, and
     * the handlers forward client invocations to it.
     */
    private final ActorRef delegate;
    private final ActorId actorTxId;

    /**
     * Streams added through the handlers and not yet removed; being a HashSet, equal requests are
     * tracked once.
     */
    private final Set<DataStreamRequest> activeStreams = new HashSet<DataStreamRequest>();

    /**
     * Null until a ServiceAddedMsg with a matching id arrives, and reset to null on a matching
     * ServiceRemovedMsg; listener callbacks are dropped while it is null.
     */
    private ActorRef aggTxDataServiceActorRef;
    /**
     * Listener proxy registered with the delegate, built with getSelf() as target so its calls
     * come back to this actor as messages.
     */
    private DataListener<T> implListener;

    private AggRxDataServiceActor(ActorRef aggRxHelperActor, ActorRef delegate, ActorId actorTxId) {
        logger.info("Created " + getSelf());
        ValidationUtils.checkNull(delegate, "delegate is null");
        ValidationUtils.checkNull(aggRxHelperActor, "aggRxHelperActor is null");
        this.aggRxHelperActor = aggRxHelperActor;
        this.delegate = delegate;
        this.actorTxId = actorTxId;

        implListener = AsyncInvocationSender.create(getSelf(), DataListener.class);

        // Sent during construction, so service events for actorTxId can reach this actor before
        // any client request does.
        AggRxHelperActor.WatchServiceMsg watchServiceMsg = new AggRxHelperActor.WatchServiceMsg(nextMsgId(), this.actorTxId);
        tell(this.aggRxHelperActor, watchServiceMsg);
    }

    /**
     * Arguments are checked here as well, so a null is rejected when the Props are built rather
     * than only inside actor creation.
     */
    public static Props props(ActorRef aggRxHelperActor, ActorRef delegate, ActorId actorId) {
        ValidationUtils.checkNull(delegate, "delegate is null");
        ValidationUtils.checkNull(aggRxHelperActor, "aggRxHelperActor is null");
        return Props.create(AggRxDataServiceActor.class, new Object[]{
                aggRxHelperActor, delegate, actorId
        });
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggRxHelperActor.ServiceAddedMsg) {
            AggRxHelperActor.ServiceAddedMsg sam = ((AggRxHelperActor.ServiceAddedMsg) msg);
            final ActorRef service = sam.getService();
            // Events for other service ids, or with a null service, are ignored; a later matching
            // event replaces an earlier reference.
            if ((service != null) && (actorTxId.equals(sam.getServiceId()))) {
                aggTxDataServiceActorRef = service;
            }
        } else if (msg instanceof AggRxHelperActor.ServiceRemovedMsg) {
            final AggRxHelperActor.ServiceRemovedMsg srm = ((AggRxHelperActor.ServiceRemovedMsg) msg);
            ActorId serviceId = srm.getServiceId();
            // The reference is cleared before cleanup, so listener callbacks arriving afterwards
            // are dropped instead of sent downstream.
            if (actorTxId.equals(serviceId)) {
                aggTxDataServiceActorRef = null;
                removeAllActiveDataStreams();
            }
        } else if (msg instanceof AggTxDataServiceActor.AddListenerBasicRequestMsg) {
            final AggTxDataServiceActor.AddListenerBasicRequestMsg typedMsg = (AggTxDataServiceActor.AddListenerBasicRequestMsg) msg;
            // A fresh message id ties the delegate's reply to the MsgProcessor registered just
            // below.
            final int addDataListenerMsgId = nextMsgId();
            final DataStreamQueryService<T> keyDataService = getAsyncInvocationSender(addDataListenerMsgId);
            keyDataService.addDataListener(implListener);
            // The reply goes downstream carrying the original request's msg id, so the requester
            // can match it.
            onResponseOrUnreachable(addDataListenerMsgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    // Unreachable becomes a FailureMsg; any other reply is reported as success.
                    if (msg instanceof Unreachable) {
                        tell(aggTxDataServiceActorRef, new FailureMsg(nextMsgId(), typedMsg.getMsgId(),
                                new RuntimeException(delegate + " service unreachable while adding listener!")));
                    } else {
                        tell(aggTxDataServiceActorRef, new BasicResponseMsg(nextMsgId(), typedMsg.getMsgId()));
                    }
                }
            });
        } else if (msg instanceof AggTxDataServiceActor.RemoveListenerBasicRequestMsg) {
            final AggTxDataServiceActor.RemoveListenerBasicRequestMsg typedMsg = (AggTxDataServiceActor.RemoveListenerBasicRequestMsg) msg;
            final int removeDataListenerMsgId = nextMsgId();
            final DataStreamQueryService<T> keyDataService = getAsyncInvocationSender(removeDataListenerMsgId);
            // Same pattern as adding: the proxy call sends the request, and the processor turns
            // the outcome into a reply.
            keyDataService.removeDataListener(implListener);
            onResponseOrUnreachable(removeDataListenerMsgId, delegate, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        tell(aggTxDataServiceActorRef, new FailureMsg(nextMsgId(), typedMsg.getMsgId(),
                                new RuntimeException(delegate + " service unreachable while removing listener! " + getSelf())));
                    } else {
                        tell(aggTxDataServiceActorRef, new BasicResponseMsg(nextMsgId(), typedMsg.getMsgId()));
                    }
                }
            });
        } else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();
            // DataListener calls come from implListener carrying upstream data and are relayed
            // unchanged. Any other invocation is treated as a DataStreamQueryService call and
            // dispatched to the matching handler method, which keeps the original sender.
            if (method.getDeclaringClass().equals(DataListener.class)) {
                if (aggTxDataServiceActorRef != null) {
                    tell(aggTxDataServiceActorRef, invocationMsg);
                }
            } else {
                AggRxDataServiceActor<T>.DataServiceInvocationHandlers handler = new DataServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }
        }
        // Every message is reported as handled, including types not matched above.
        return true;
    }

    /**
     * Method unsubscribes this rx service from upstream service and removes all known (active) streams
     * associated with this rx service from upstream service as well.
     * This service will no longer pass any data received from upstream service to downstream service.
     */
    private void removeAllActiveDataStreams() {
        // One id covers the listener removal; each stream removal below gets its own id.
        final int removeDataListenerMsgId = nextMsgId();
        logger.info(getSelf() + ": stopping all data stream processing (" + activeStreams.size() + ") due to server going down");
        final DataStreamQueryService<T> keyDataService = getAsyncInvocationSender(removeDataListenerMsgId);
        keyDataService.removeDataListener(implListener);
        // The processor runs on a reply, on unreachability, or after a timeout of 5 * 60 * 1000 =
        // 300000.
        onResponseOrUnreachableOrTimeout(removeDataListenerMsgId, delegate, 5 * 60 * 1000, new MsgProcessor() {
            @Override
            public void process(Object msg) throws Exception {
                // Streams are removed upstream only after the listener removal was answered; on
                // Unreachable or RequestTimeoutMsg no removal calls are sent.
                if ((!(msg instanceof Unreachable)) && (!(msg instanceof RequestTimeoutMsg))) {
                    for (DataStreamRequest activeStream : activeStreams) {
                        logger.info(getSelf() + "- removing data stream: " + activeStream);
                        int removeDataStreamMsgID = nextMsgId();
                        DataStreamQueryService<T> keyDataService = getAsyncInvocationSender(removeDataStreamMsgID);
                        keyDataService.removeDataStream(activeStream);
                    }
                }
                // Cleared in every outcome, so tracking starts empty if the service is added
                // again.
                activeStreams.clear();
            }
        });
    }

    /**
     * Builds a proxy whose call is sent to the delegate with this actor as sender and the given
     * message id; despite the parameter name, it is used for every call.
     */
    private DataStreamQueryService<T> getAsyncInvocationSender(int removeDataListenerMsgId) {
        return AsyncInvocationSender.builder(delegate, DataStreamQueryService.class)
                .setSender(getSelf())
                .setMessageId(removeDataListenerMsgId)
                .build();
    }

    /**
     * A new instance is built per client invocation; each method updates stream tracking if
     * needed, then forwards the original InvocationMsg to the delegate.
     */
    private class DataServiceInvocationHandlers extends AbstractInvocationHandlers implements DataStreamQueryService<T> {

        public DataServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addDataStream(DataStreamRequest request) {
            // The contains check only gates the debug log, since adding to a set is idempotent.
            if (!activeStreams.contains(request)) {
                logger.debug(getSelf() + ": started tracking data stream: " + request);
                activeStreams.add(request);
            }
            forwardToDelegate();
        }

        @Override
        public void removeDataStream(DataStreamRequest request) {
            // Removing an untracked request still forwards it, so the delegate sees every removal.
            if (activeStreams.contains(request)) {
                logger.debug(getSelf() + "stopped tracking data stream: " + request);
                activeStreams.remove(request);
            }
            forwardToDelegate();
        }

        @Override
        public T getData(DataRequest request) {
            // The handler itself returns null.
            forwardToDelegate();
            //Not supported!
            return null;
        }

        @Override
        public T getData(DataRequest request, Date start, Date end) {
            forwardToDelegate();
            //Not supported!
            return null;
        }

        @Override
        public void addDataListener(DataListener<T> listener) {
            forwardToDelegate();
        }

        @Override
        public void removeDataListener(DataListener<T> listener) {
            forwardToDelegate();
        }

        /**
         * Sends the invocation this handler was built for to the delegate.
         */
        public void forwardToDelegate() {
            forward(delegate, invocationMsg);
        }
    }
}
