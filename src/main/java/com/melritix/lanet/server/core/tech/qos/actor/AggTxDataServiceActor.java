/*
 * Serves data-stream query and listener calls that arrive as InvocationMsg by finding which node
 * owns the requested device and passing the call on to that node's service actor. The constructor
 * creates a child event dispatcher behind an asynchronous DataListener proxy. It also asks the
 * helper actor to watch services for rxActorId. ServiceAddedMsg and ServiceRemovedMsg then keep
 * activeServices current. A data call makes two asynchronous hops: a device-to-node lookup through
 * deviceNodeMapActor, then a forward to that node's service. The reply goes back to the original
 * sender. When a hop is unreachable or no service is known for the node, the actor logs the error
 * and answers with a success carrying empty data or null.
 */
package com.melritix.lanet.server.core.tech.qos.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryServiceEmptyDataFactory;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.MsgProcessor;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.FailureMsg;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;
import com.melritix.lanet.server.node.actor.DeviceNodeMapActor;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Actor used to represent aggregated services; forwards data-service invocations
 * to the node-side service actor that handles the requested device.
 */
public class AggTxDataServiceActor<T> extends AbstractActor {

    public static final String ADD_LISTENER_MSG = "AddListener";
    public static final String REMOVE_LISTENER_MSG = "RemoveListener";

    /**
     * Builds the placeholder value returned for a getData request when its forward cannot reach a
     * node.
     */
    private final DataStreamQueryServiceEmptyDataFactory<T> emptyDataFactory;

    private final ActorRef aggTxHelperActor;
    private final ActorRef deviceNodeMapActor;
    /**
     * Identifies the services this actor watches; it is sent only once, in the WatchServiceMsg
     * built by the constructor.
     */
    private final ActorId rxActorId;

    /**
     * Child actor that holds the locally registered DataListeners and fans events out to them.
     */
    private final ActorRef dispatcherActorRef;
    /**
     * Proxy whose DataListener calls become messages to dispatcherActorRef, so the fan-out runs in
     * the dispatcher rather than here.
     */
    private final DataListener<T> sspListeners;

    /**
     * Maps each node to its node-side service actor. Entries come only from ServiceAddedMsg and
     * are dropped by ServiceRemovedMsg; a node with no entry sends forwards into the empty-result
     * path.
     */
    private final Map<NodeId, ActorRef> activeServices = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static Props props(ActorRef aggTxHelperActor,
                              ActorRef deviceNodeMapActor,
                              ActorId actorRxId,
                              DataStreamQueryServiceEmptyDataFactory<?> emptyDataFactory) {
        // Props.create matches these arguments to the private constructor reflectively; the
        // wildcard factory becomes FactoryT through that unchecked construction.
        return Props.create(AggTxDataServiceActor.class, aggTxHelperActor, deviceNodeMapActor, actorRxId, emptyDataFactory);
    }

    @SuppressWarnings("unchecked")
    private AggTxDataServiceActor(
            ActorRef aggTxHelperActor,
            ActorRef deviceNodeMapActor,
            ActorId actorRxId,
            DataStreamQueryServiceEmptyDataFactory<T> emptyDataFactory) {
        ValidationUtils.checkNull(aggTxHelperActor, "aggTxHelperActor is null");
        ValidationUtils.checkNull(deviceNodeMapActor, "deviceNodeMapActor is null");
        ValidationUtils.checkNull(actorRxId, "actorRxId is null");
        ValidationUtils.checkNull(emptyDataFactory, "emptyDataFactory is null");

        this.aggTxHelperActor = aggTxHelperActor;
        this.deviceNodeMapActor = deviceNodeMapActor;
        this.rxActorId = actorRxId;
        this.emptyDataFactory = emptyDataFactory;
        // The child's name is built from the two simple class names, so each parent gets exactly
        // one such dispatcher.
        this.dispatcherActorRef = getContext().actorOf(EventDispatcherActor.props(DataListener.class), EventDispatcherActor.class.getSimpleName() + "." + DataListener.class.getSimpleName());
        this.sspListeners = AsyncInvocationSender.create(dispatcherActorRef, DataListener.class);


        // Registers interest in services for rxActorId with the helper; activeServices is filled
        // only by the ServiceAddedMsg messages handled below.
        AggTxHelperActor.WatchServiceMsg watchNodeServiceMsg = new AggTxHelperActor.WatchServiceMsg(
                nextMsgId(), rxActorId);
        tell(this.aggTxHelperActor, watchNodeServiceMsg);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof InvocationMsg) {
            InvocationMsg invocationMsg = (InvocationMsg) msg;
            Method method = invocationMsg.getMethod();

            // Events pushed from nodes are DataListener calls; every other method is treated as a
            // data-service call. Each message gets a fresh handler holding its sender and message,
            // so later asynchronous callbacks answer the right caller.
            if (method.getDeclaringClass().equals(DataListener.class)) {
                DataListenerInvocationHandlers handler = new DataListenerInvocationHandlers(getSender(), invocationMsg);
                // Replays the recorded call on the handler; the value it returns is discarded, and
                // any answer is sent from callbacks.
                invocationMsg.getInvocation().invoke(handler);
            } else {
                DataServiceInvocationHandlers handler = new DataServiceInvocationHandlers(getSender(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);
            }

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg sam = (AggTxHelperActor.ServiceAddedMsg) msg;
            NodeId nodeId = sam.getNodeId();
            ActorRef service = sam.getService();
            // Null node ids or services are ignored. A second ServiceAddedMsg for the same node
            // replaces the earlier actor.
            if (nodeId != null && service != null) {
                activeServices.put(nodeId, service);
            }
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg srm = (AggTxHelperActor.ServiceRemovedMsg) msg;
            NodeId nodeId = srm.getNodeId();
            if (nodeId != null) {
                // Forwards already in flight keep waiting on the old actor; only new lookups see
                // the removal.
                activeServices.remove(nodeId);
            }
        }

        // Every message, including unknown ones, is reported as handled.
        return true;
    }

    private class DataListenerInvocationHandlers extends AbstractInvocationHandlers implements DataListener<T> {
        public DataListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void dataFired(T event) {
            // Rebroadcasts the node's event to all local listeners through the dispatcher proxy.
            sspListeners.dataFired(event);
        }
    }

    private class DataServiceInvocationHandlers extends AbstractInvocationHandlers implements DataStreamQueryService<T> {
        /**
         * Set only by the getData overloads. When it is non-null, a failed forward answers with
         * factory-made empty data instead of null.
         */
        private DataRequest request;

        public DataServiceInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public void addDataStream(DataStreamRequest request) {
            DeviceSerial serial = request.getSerial();
            forwardAddOrRemoveDataStreamToAggRxNode(serial, true);
        }

        @Override
        public void removeDataStream(DataStreamRequest request) {
            DeviceSerial serial = request.getSerial();
            forwardAddOrRemoveDataStreamToAggRxNode(serial, false);
        }

        @Override
        public T getData(DataRequest request) {
            this.request = request;
            DeviceSerial serial = request.getSerial();
            forwardMsgToAggRxNode(serial);
            // The null here is not the caller's result; the real reply comes from
            // forwardMsgToAggRxNode's callbacks.
            return null;
        }

        @Override
        public T getData(DataRequest request, Date start, Date end) {
            logger.info(getSelf() + ":getData(" + request + ", start:" + start + ", end:" + end + ")");
            this.request = request;
            DeviceSerial serial = request.getSerial();
            forwardMsgToAggRxNode(serial);
            return null;
        }

        /**
         * Three asynchronous steps: look up the device's node, send an add or remove request to
         * that node's service, and only after it answers, forward the original invocation to the
         * same node. For example, an addDataStream for a device mapped to node N sends
         * AddListenerBasicRequestMsg to N's service, then the copied addDataStream call.
         */
        private void forwardAddOrRemoveDataStreamToAggRxNode(DeviceSerial serial, final boolean shouldFwdAddDataStream) {
            int lookupNodeMsgId = nextMsgId();
            DeviceNodeMapActor.LookupNodeForDeviceMsg lookupNodeMsg = new DeviceNodeMapActor.LookupNodeForDeviceMsg(lookupNodeMsgId, serial);
            tell(deviceNodeMapActor, lookupNodeMsg);

            onResponseOrUnreachable(lookupNodeMsgId, deviceNodeMapActor, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        logFailureButReturnSuccessResult(deviceNodeMapActor,
                                "Device node-map actor unreachable while " + ((shouldFwdAddDataStream) ? "adding " : "removing ") + "a data stream.");
                    } else {
                        DeviceNodeMapActor.LookupNodeForDeviceResultMsg result = (DeviceNodeMapActor.LookupNodeForDeviceResultMsg) msg;
                        final NodeId nodeId = result.getNodeId();
                        // The node must be known and have an active service; a lookup that returns
                        // null falls to the else branch.
                        if (nodeId != null && activeServices.containsKey(nodeId)) {
                            final ActorRef activeService = activeServices.get(nodeId);
                            int msgId = nextMsgId();
                            BasicRequestMsg requestMsg = (shouldFwdAddDataStream) ?
                                    new AddListenerBasicRequestMsg(msgId, nodeId) :
                                    new RemoveListenerBasicRequestMsg(msgId, nodeId);
                            tell(activeService, requestMsg);

                            onResponseOrUnreachable(msgId, activeService, new MsgProcessor() {
                                @Override
                                public void process(Object msg) throws Exception {
                                    // Here a FailureMsg is handled like an unreachable actor and
                                    // produces a success result, unlike the later forward, which
                                    // relays failures.
                                    if (msg instanceof Unreachable || msg instanceof FailureMsg) {
                                        logFailureButReturnSuccessResult(activeService, "Node-side service actor unreachable while "
                                                + ((shouldFwdAddDataStream) ? "adding " : "removing ") + "a data stream.");
                                    } else {
                                        // Once the node has acknowledged the listener change, it
                                        // forwards the original addDataStream or removeDataStream
                                        // call itself.
                                        forwardMsgToAggRxNode(nodeId);
                                    }
                                }
                            });
                        } else {
                            // Passing null leaves the "Unreachable service" line out of the log.
                            logFailureButReturnSuccessResult(null,
                                    "Node-side service actor not available yet, while " + ((shouldFwdAddDataStream) ? "adding " : "removing ") + "a data stream.");
                        }
                    }
                }
            });
        }

        /**
         * Resolves the device's node and hands the result to the NodeId overload, which also
         * handles a null node id.
         */
        private void forwardMsgToAggRxNode(DeviceSerial serial) {
            int lookupNodeMsgId = nextMsgId();
            DeviceNodeMapActor.LookupNodeForDeviceMsg lookupNodeMsg = new DeviceNodeMapActor.LookupNodeForDeviceMsg(lookupNodeMsgId, serial);
            tell(deviceNodeMapActor, lookupNodeMsg);

            onResponseOrUnreachable(lookupNodeMsgId, deviceNodeMapActor, new MsgProcessor() {
                @Override
                public void process(Object msg) throws Exception {
                    if (msg instanceof Unreachable) {
                        logFailureButReturnSuccessResult(deviceNodeMapActor,
                                "Device node-map actor is unreachable while processing");
                    } else {
                        DeviceNodeMapActor.LookupNodeForDeviceResultMsg result = (DeviceNodeMapActor.LookupNodeForDeviceResultMsg) msg;
                        NodeId nodeId = result.getNodeId();
                        forwardMsgToAggRxNode(nodeId);
                    }
                }
            });
        }

        @SuppressWarnings("unchecked")
        private void forwardMsgToAggRxNode(NodeId nodeId) {
            if (nodeId != null && activeServices.containsKey(nodeId)) {
                final ActorRef activeService = activeServices.get(nodeId);
                int msgId = nextMsgId();
                // The copy takes a fresh msgId so the node's reply matches the callback registered
                // just below.
                tell(activeService, InvocationMsg.copy(msgId, invocationMsg));
                onResponseOrUnreachable(msgId, activeService, new MsgProcessor() {
                    @Override
                    public void process(Object msg) throws Exception {
                        if (msg instanceof Unreachable) {
                            logFailureButReturnSuccessResult(activeService,
                                    "Node-side service actor unreachable while forwarding a msg to the node.");
                        } else if (msg instanceof ResultMsg) {
                            ResultMsg resultMsg = (ResultMsg) msg;
                            // A successful remote result is relayed with its value, and a failed
                            // one is relayed with its throwable, so only unreachability becomes an
                            // empty success.
                            if (resultMsg.getResult().isSuccess()) {
                                Object value = resultMsg.getResult().getValue();
                                respondWithSuccessResult(value);
                            } else {
                                Throwable throwable = resultMsg.getResult().getThrowable();
                                respondWithFailureResult(throwable);
                            }
                        } else {
                            // Any reply that is neither Unreachable nor ResultMsg is reported to
                            // the caller as a failure.
                            respondWithFailureResult(new RuntimeException(getSelf() + ": Unexpected return msg type: " + msg
                                    + " in actor " + getSelf()));
                        }
                    }
                });
            } else {
                logFailureButReturnSuccessResult(null, "Node-side service actor unavailable or unreachable for " + nodeId);
            }
        }

        /**
         * Logs the context, then still answers the sender with success. A getData call gets
         * emptyDataFactory.getEmptyData(request); addDataStream and removeDataStream, which never
         * set request, get null.
         */
        private void logFailureButReturnSuccessResult(ActorRef unreachableService, String description) {
            String erMsg = "-- Error processing msg in " + getSelf();
            String smethod = "-- " + invocationMsg.getMethod();
            String errMsg = "-- Unreachable service: " + unreachableService;
            String descr = "-- " + description;
            String last = "-- Logging error and returning " + ((request != null) ? "empty result." : " null.");
            logger.error(erMsg);
            logger.error(smethod);
            if (unreachableService != null) {
                logger.error(errMsg);
            }
            logger.error(descr);
            logger.error(last);
            if (request != null) {
                T emptyData = emptyDataFactory.getEmptyData(request);
                respondWithSuccessResult(emptyData);
            } else {
                respondWithSuccessResult(null);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void addDataListener(DataListener<T> listener) {
            // Registration stays local to the dispatcher and is never sent to nodes. The caller
            // gets a null success once the dispatcher replies or proves unreachable.
            int msgId = nextMsgId();
            tell(dispatcherActorRef, new EventDispatcherActor.AddListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, dispatcherActorRef, null);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void removeDataListener(DataListener<T> listener) {
            int msgId = nextMsgId();
            // Mirrors addDataListener: only the local dispatcher is updated, and the caller gets a
            // null success on reply or unreachability.
            tell(dispatcherActorRef, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
            onResponseOrUnreachableRespondWithSuccessResult(msgId, dispatcherActorRef, null);
        }
    }

    /**
     * Request sent to a node's service before an addDataStream is forwarded; it carries the target
     * node id with the correlation id.
     */
    public static class AddListenerBasicRequestMsg extends BasicRequestMsg {
        private final NodeId nodeId;

        public AddListenerBasicRequestMsg(int msgId, NodeId nodeId) {
            super(msgId);
            this.nodeId = nodeId;
        }

        public NodeId getNodeId() {
            return nodeId;
        }
    }

    /**
     * Counterpart sent before a removeDataStream is forwarded; an Unreachable or FailureMsg reply
     * stops the forward and gives a null success.
     */
    public static class RemoveListenerBasicRequestMsg extends BasicRequestMsg {
        private final NodeId nodeId;

        public RemoveListenerBasicRequestMsg(int msgId, NodeId nodeId) {
            super(msgId);
            this.nodeId = nodeId;
        }

        public NodeId getNodeId() {
            return nodeId;
        }
    }
}
