/*
 * Fans out NodeLanResolverService calls to every known per-node resolver service actor and merges
 * their set results into a single reply to the caller. Node service actors are added and removed
 * through ServiceAddedMsg and ServiceRemovedMsg, which come from the helper actor asked in the
 * constructor to watch them. Each incoming invocation creates an AggregationResultHandler, stored
 * in invocationRequestIdToHandlerMap under a fresh message id, and sends a copy of the call to
 * every node. handleMsg routes each ResultMsg to its handler by request id, and node removals are
 * passed to every pending handler. Once every targeted node has answered or gone away, the handler
 * sends one success ResultMsg to the original sender and removes itself from the map.
 */
package com.melritix.lanet.server.core.lan.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.lan.FullDeviceInterfaceEntry;
import com.melritix.lanet.commons.core.lan.FullIpToMacMappingEntry;
import com.melritix.lanet.commons.core.lan.FullMacAddressForwardingEntry;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.DebugLoggingUtils;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.core.lan.NodeLanResolverService;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Aggregating front for the per-node resolver services; every field here is read and changed from
 * handleMsg and from the handlers it calls.
 */
public class AggTxLanResolverServiceActor extends AbstractActor {

    /**
     * Sent to a node service actor on every ServiceAddedMsg, including repeated ones for an actor
     * that is already known.
     */
    public static final String ADD_LISTENER_MSG = "AddListener";

    // Maps AggRxLanResolverServiceActor ActorRefs to NodeIds
    private final Map<ActorRef, NodeId> nodeServiceActorRefs = new HashMap<ActorRef, NodeId>();

    // Maps aggregated invocation request IDs to result handlers
    private final Map<Integer, AggregationResultHandler> invocationRequestIdToHandlerMap = new HashMap<Integer, AggregationResultHandler>();

    private final ActorRef deviceNodeMap;

    /**
     * Arguments are passed to Props in constructor order, so Akka picks the three-argument
     * constructor below.
     */
    public static Props props(final ActorRef deviceNodeMap, final ActorRef aggTxHelperActor, final ActorId rxActorId) {
        return Props.create(AggTxLanResolverServiceActor.class, deviceNodeMap, aggTxHelperActor, rxActorId);
    }

    /**
     * Rejects null arguments before anything else, then asks the helper actor to watch rxActorId.
     * Until the first ServiceAddedMsg arrives, nodeServiceActorRefs is empty, so any invocation
     * completes at once with an empty set.
     */
    public AggTxLanResolverServiceActor(final ActorRef deviceNodeMap, final ActorRef aggTxHelperActor, final ActorId rxActorId) {
        logDebugMessage("Constructing " + this.getClass().getSimpleName());

        ValidationUtils.checkNull(deviceNodeMap);
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(rxActorId);

        this.deviceNodeMap = deviceNodeMap;

        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), rxActorId));

        logDebugMessage("Constructed " + this.getClass().getSimpleName());
    }

    private void logDebugMessage(final String message) {
    }

    private void logDebugInvocationMessage(final String message, final InvocationMsg invocationMsg) {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected boolean handleMsg(final Object msg) {
        // A node service became available: register it so that later invocations include it.
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            final AggTxHelperActor.ServiceAddedMsg addedMsg = (AggTxHelperActor.ServiceAddedMsg)msg;

            final ActorRef nodeServiceActorRef = addedMsg.getService();
            final NodeId nodeId = addedMsg.getNodeId();

            // The listener message is sent before the duplicate check, so a repeated added message
            // sends it again while the map keeps the NodeId stored first.
            tell(nodeServiceActorRef, ADD_LISTENER_MSG);

            if (!nodeServiceActorRefs.containsKey(nodeServiceActorRef)) {
                nodeServiceActorRefs.put(nodeServiceActorRef, nodeId);

                logDebugMessage("Added service AggRxLanResolverServiceActor " + nodeServiceActorRef.toString() + " reference (" + nodeId + ")");
            } else {
                logDebugMessage("AggRxLanResolverServiceActor " + nodeServiceActorRef.toString() + " already added as a service reference");
            }

            return true;
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            final AggTxHelperActor.ServiceRemovedMsg removedMsg = (AggTxHelperActor.ServiceRemovedMsg)msg;

            final ActorRef nodeServiceActorRef = removedMsg.getService();

            // Returns the stored NodeId, or null for an unknown ref; a null is still passed to the
            // handlers, where removing it from their pending sets changes nothing.
            final NodeId nodeId = nodeServiceActorRefs.remove(nodeServiceActorRef);

            // Update all handlers to remove this node as one we need to wait for
            // (iterate over a copy, since completed handlers remove themselves from the map)
            for (final AggregationResultHandler resultHandler : new ArrayList<AggregationResultHandler>(invocationRequestIdToHandlerMap.values())) {
                // A handler whose only pending node was this one completes here, replying with
                // whatever the other nodes already returned.
                resultHandler.handleNodeTermination(nodeId);
            }

            logDebugMessage("Removed AggRxLanResolverServiceActor node service with ID " + nodeId);

            logDebugMessage("Removed service AggRxLanResolverServiceActor " + nodeServiceActorRef.toString() + " reference");

            return true;
        } else if (msg instanceof InvocationMsg) {
            final InvocationMsg invocationMsg = (InvocationMsg)msg;

            final Method method = invocationMsg.getMethod();

            // Only methods declared by NodeLanResolverService are aggregated; any other invocation
            // returns false as not handled here.
            if (method.getDeclaringClass().equals(NodeLanResolverService.class)) {
                // invoke calls the matching method on this handler object, which registers an
                // AggregationResultHandler and sends the call to all nodes before returning.
                final NodeLanResolverServiceHandlers handler = new NodeLanResolverServiceHandlers(getSelf(), invocationMsg);
                invocationMsg.getInvocation().invoke(handler);

                return true;
            } else {
                logDebugInvocationMessage("Unhandled invocation message", invocationMsg);

                return false;
            }
        } else if (msg instanceof ResultMsg) {
            final ResultMsg resultMsg = (ResultMsg)msg;
            final int requestMsgId = resultMsg.getRequestId();
            // Handlers are keyed by the aggregated message id that was sent to the nodes, so a
            // node reply's request id finds its handler directly. A reply that arrives after its
            // handler has completed and removed itself finds nothing and is reported as unhandled.
            final AggregationResultHandler resultHandler = invocationRequestIdToHandlerMap.get(requestMsgId);
            if (resultHandler != null) {
                return resultHandler.handleResultMsg(resultMsg);
            } else {
                logDebugMessage("Unhandled result message " + msg);

                return false;
            }
        } else {
            logDebugMessage("Unhandled message " + msg);

            return false;
        }
    }

    /**
     * Tracks one fanned-out call: the caller to answer, the aggregated message id used toward the
     * nodes, and the NodeIds still owed a reply. Subclasses supply the merged value and decide how
     * to fold each node's result into it.
     */
    private abstract class AggregationResultHandler<T> {
        private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

        private final ActorRef originalSender;
        private final InvocationMsg originalInvocationMsg;
        private final int originalMsgId;
        private final int msgId;
        /**
         * NodeIds sent the call that have neither replied nor been removed; completion requires
         * this set to be empty.
         */
        private final Set<NodeId> nodes = new HashSet<NodeId>();
        private final long startTime = System.currentTimeMillis();

        /**
         * Completion is only allowed after invokeToAllNodes has sent to and registered every node,
         * so an empty pending set cannot be mistaken for a finished call.
         */
        private boolean finishedSending = false;

        public AggregationResultHandler(final InvocationMsg originalInvocationMsg, final int msgId) {
            ValidationUtils.checkNull(originalInvocationMsg);

            // The sender is captured in the constructor because handlers are built while the
            // invocation message is being processed. Later, while node results are being handled,
            // getSender would return a node instead.
            this.originalSender = getSender();
            this.originalInvocationMsg = originalInvocationMsg;
            this.originalMsgId = originalInvocationMsg.getMsgId();
            this.msgId = msgId;
        }

        /**
         * Builds the per-node copy: same method and arguments, but the aggregated msgId replaces
         * the caller's id and the target NodeId becomes the source id. Replies are then matched by
         * that id, and shouldHandleResultMsg expects each reply's source to be a NodeId.
         */
        private InvocationMsg updateInvocationMsg(final InvocationMsg invocationMsg, final int msgId, final NodeId nodeId) {
            final Method method = invocationMsg.getMethod();
            final Object[] args = invocationMsg.getArgs();
            final Object sourceId = nodeId;

            final InvocationMsg updatedInvocationMsg = new InvocationMsg(msgId, method, args, sourceId);

            return updatedInvocationMsg;
        }

        /**
         * Sends the call to every registered node service and records each NodeId as pending. With
         * no nodes registered, it finishes at once: finishedSending becomes true, nodes is empty,
         * and the caller receives an empty set.
         */
        public void invokeToAllNodes() {
            // Invoke method on all nodes
            for (final Map.Entry<ActorRef, NodeId> entry : nodeServiceActorRefs.entrySet()) {

                final ActorRef nodeService = entry.getKey();
        		final NodeId nodeServiceId = entry.getValue();

                final InvocationMsg modifiedInvocationMsg = updateInvocationMsg(originalInvocationMsg, msgId, nodeServiceId);
                final Object[] args = modifiedInvocationMsg.getArgs();

                logDebugMessage("Invoking " + originalInvocationMsg.getMethod().getName() + " with " + DebugLoggingUtils.getArgsToStringString(args));

                // The NodeId is recorded before the tell. Replies are handled only in later
                // messages, so every reply finds its node already pending.
                nodes.add(nodeServiceId);

                tell(nodeService, modifiedInvocationMsg);
            }

            finishedSending = true;

            // Covers the zero-node case; otherwise completion happens later from a result or a
            // node removal.
            checkForCompletedResult();
        }

        public boolean shouldHandleResultMsg(final ResultMsg resultMsg) {
            // Accepts only replies to this handler's aggregated id whose source is a NodeId; a
            // null message or any other source type is rejected.
            return resultMsg != null && resultMsg.getRequestId() == msgId && resultMsg.getSourceId() instanceof NodeId;
        }

        public abstract T getResultValue();

        /**
         * Marks the replying node as done whether its result was merged or failed, then checks for
         * completion. A source that is not a NodeId leaves the pending set unchanged.
         */
        public void finishedHandlingResultMsg(final ResultMsg resultMsg) {
            final Object sourceId = resultMsg.getSourceId();

        	if (sourceId instanceof NodeId) {
	            final NodeId nodeId = (NodeId) sourceId;

	            nodes.remove(nodeId);

	            checkForCompletedResult();
        	}
        }

        /**
         * Handles a result message from a node.
         * @return True if the result message belonged to this handler and was handled.
         */
        public abstract boolean handleResultMsg(final ResultMsg resultMsg);

        /**
         * Example: nodes A and B are sent msgId 7, so nodes = {A, B}. A's reply leaves {B}, and
         * B's reply or removal leaves {}, which sends the merged set to the caller once.
         */
        private void checkForCompletedResult() {
            if (finishedSending && nodes.isEmpty()) {
                // All results returned - Send final response message to original sender
                final int msgId = nextMsgId();
                // A fresh id is used for the reply itself, while originalMsgId links it back to
                // the caller's request. The result is always a success, even when some nodes
                // failed and contributed nothing.
                final ResultMsg resultMsg = new ResultMsg(msgId, originalMsgId, Result.success(getResultValue()));

                tell(originalSender, resultMsg);

                // Uses the field this.msgId, the map key, not the local msgId just generated for
                // the reply. Removing the handler also makes late replies for this request fall
                // through as unhandled.
                invocationRequestIdToHandlerMap.remove(this.msgId);

                final Object[] args = originalInvocationMsg.getArgs();

                logDebugMessage("Invoked " + originalInvocationMsg.getMethod().getName() + " with " + DebugLoggingUtils.getArgsToStringString(args) + " in " + timeIntervalFormat.format(System.currentTimeMillis() - startTime));
            }
        }

        /**
         * Stops waiting for a node that went away, so a pending call cannot hang on it; a node
         * this handler never sent to changes nothing.
         */
        public void handleNodeTermination(final NodeId nodeId) {
            nodes.remove(nodeId);

            checkForCompletedResult();
        }
    }

    /**
     * Implements each NodeLanResolverService method the same way: create a typed
     * AggregationResultHandler, register it under a new id, fan out, and return at once. The
     * merged set reaches the caller later in the ResultMsg sent by checkForCompletedResult.
     */
    private class NodeLanResolverServiceHandlers extends AbstractActor.AbstractInvocationHandlers implements NodeLanResolverService {

        public NodeLanResolverServiceHandlers(final ActorRef sender, final InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public Set<FullDeviceInterfaceEntry> getDeviceInterfaceEntries(final MacAddress macAddress) {
            // This id is the aggregated request id sent to the nodes and the key in
            // invocationRequestIdToHandlerMap.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullDeviceInterfaceEntry>> resultHandler = new AggregationResultHandler<Set<FullDeviceInterfaceEntry>>(invocationMsg, msgId) {
                // A LinkedHashSet merges entries from all nodes, dropping duplicates by equals and
                // keeping first-arrival order.
                private final Set<FullDeviceInterfaceEntry> resultValue = new LinkedHashSet<FullDeviceInterfaceEntry>();

                @Override
                public Set<FullDeviceInterfaceEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    // Returning false lets handleMsg report a reply that does not match this
                    // request as unhandled.
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullDeviceInterfaceEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullDeviceInterfaceEntry> nodeResultValue = nodeResult.get();

                            // Each node's entries are added to the shared set; if getting a node's
                            // result throws, that node adds nothing.
                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // Runs in finally so that a failed node result still counts as
                            // answered and cannot keep the call waiting forever.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Registered before fan-out because checkForCompletedResult removes the handler from
            // the map. With zero nodes, completion happens inside invokeToAllNodes, and putting it
            // in afterward would leave an entry that is never removed.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            // The empty set is only the immediate return of the invoked method; the aggregated
            // answer is delivered separately.
            return Collections.emptySet();
        }

        @Override
        public Set<FullIpToMacMappingEntry> getMacAddressMappings(final MacAddress macAddress) {
            // Same aggregation pattern, here for IP-to-MAC mapping entries looked up by MAC
            // address.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullIpToMacMappingEntry>> resultHandler = new AggregationResultHandler<Set<FullIpToMacMappingEntry>>(invocationMsg, msgId) {
                private final Set<FullIpToMacMappingEntry> resultValue = new LinkedHashSet<FullIpToMacMappingEntry>();

                @Override
                public Set<FullIpToMacMappingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullIpToMacMappingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullIpToMacMappingEntry> nodeResultValue = nodeResult.get();

                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // Failed or successful, the node is removed from the pending set here.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Put before invokeToAllNodes for the same zero-node reason as above.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            return Collections.emptySet();
        }

        @Override
        public Set<FullIpToMacMappingEntry> getMacAddressMappings(final IpAddress ipAddress) {
            // Same aggregation pattern, for IP-to-MAC mapping entries looked up by IP address.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullIpToMacMappingEntry>> resultHandler = new AggregationResultHandler<Set<FullIpToMacMappingEntry>>(invocationMsg, msgId) {
                private final Set<FullIpToMacMappingEntry> resultValue = new LinkedHashSet<FullIpToMacMappingEntry>();

                @Override
                public Set<FullIpToMacMappingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullIpToMacMappingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullIpToMacMappingEntry> nodeResultValue = nodeResult.get();

                            // Entries from each node merge into one set; duplicates across nodes
                            // appear once.
                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // The map entry lets handleMsg route this request's node replies back to this handler.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            return Collections.emptySet();
        }

        @Override
        public Set<FullIpToMacMappingEntry> getIpAddressMappings(MacAddress macAddress) {
            // Same aggregation pattern, for IP address mappings looked up by MAC address.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullIpToMacMappingEntry>> resultHandler = new AggregationResultHandler<Set<FullIpToMacMappingEntry>>(invocationMsg, msgId) {
                private final Set<FullIpToMacMappingEntry> resultValue = new LinkedHashSet<FullIpToMacMappingEntry>();

                @Override
                public Set<FullIpToMacMappingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullIpToMacMappingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullIpToMacMappingEntry> nodeResultValue = nodeResult.get();

                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // Counting the node as done happens even when its result could not be
                            // read.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Registration comes before fan-out so that a completion during invokeToAllNodes can
            // remove it.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            return Collections.emptySet();
        }

        @Override
        public Set<FullIpToMacMappingEntry> getIpAddressMappings(IpAddress ipAddress) {
            // Same aggregation pattern, for IP address mappings looked up by IP address.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullIpToMacMappingEntry>> resultHandler = new AggregationResultHandler<Set<FullIpToMacMappingEntry>>(invocationMsg, msgId) {
                private final Set<FullIpToMacMappingEntry> resultValue = new LinkedHashSet<FullIpToMacMappingEntry>();

                @Override
                public Set<FullIpToMacMappingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullIpToMacMappingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullIpToMacMappingEntry> nodeResultValue = nodeResult.get();

                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // Removing the node here may complete the call and send the merged
                            // set.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Keyed by this call's aggregated id, not the caller's message id.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            return Collections.emptySet();
        }

        @Override
        public Set<FullMacAddressForwardingEntry> getMacAddressForwardingEntries(final MacAddress macAddress) {
            // Same aggregation pattern, for MAC forwarding entries looked up by MAC address.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullMacAddressForwardingEntry>> resultHandler = new AggregationResultHandler<Set<FullMacAddressForwardingEntry>>(invocationMsg, msgId) {
                private final Set<FullMacAddressForwardingEntry> resultValue = new LinkedHashSet<FullMacAddressForwardingEntry>();

                @Override
                public Set<FullMacAddressForwardingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullMacAddressForwardingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullMacAddressForwardingEntry> nodeResultValue = nodeResult.get();

                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // A node that fails still counts as answered, so the call completes
                            // with the other nodes' entries.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Must precede invokeToAllNodes so that the zero-node completion finds and removes
            // this entry.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            return Collections.emptySet();
        }

        @Override
        public Set<FullMacAddressForwardingEntry> getInterfaceIndexIdForwardingEntries(final InterfaceIndexId interfaceIndexId) {
            // Same aggregation pattern, for MAC forwarding entries looked up by interface index
            // id.
            final int msgId = nextMsgId();

            final AggregationResultHandler<Set<FullMacAddressForwardingEntry>> resultHandler = new AggregationResultHandler<Set<FullMacAddressForwardingEntry>>(invocationMsg, msgId) {
                private final Set<FullMacAddressForwardingEntry> resultValue = new LinkedHashSet<FullMacAddressForwardingEntry>();

                @Override
                public Set<FullMacAddressForwardingEntry> getResultValue() {
                    return resultValue;
                }

                @Override
                public boolean handleResultMsg(final ResultMsg resultMsg) {
                    if (shouldHandleResultMsg(resultMsg)) {
                        final NodeId nodeId = (NodeId) resultMsg.getSourceId();

                        logDebugMessage("Handling " + invocationMsg.getMethod().getName() + " result for node ID " + nodeId);

                        final Result<Set<FullMacAddressForwardingEntry>> nodeResult = resultMsg.getResult();

                        try {
                            final Set<FullMacAddressForwardingEntry> nodeResultValue = nodeResult.get();

                            resultValue.addAll(nodeResultValue);
                        } catch (Throwable t) {
                            logger.error("", t);
                        } finally {
                            // The last pending node's reply triggers the single success reply to
                            // the original sender.
                            finishedHandlingResultMsg(resultMsg);
                        }

                        return true;
                    } else {
                        return false;
                    }
                }
            };

            // Registered under the new id so that replies and node removals reach this handler.
            invocationRequestIdToHandlerMap.put(msgId, resultHandler);

            resultHandler.invokeToAllNodes();

            // The real result follows later as a ResultMsg, once all nodes have replied or been
            // removed.
            return Collections.emptySet();
        }
    }
}
