/*
 * Turns node manager events into per-node connection-changed notifications for registered
 * listeners. NodeStatusListener is registered on the node manager at construction and removed by
 * close. It keeps only state changes of remote nodes into STARTED, STOPPED or FAILED, and passes
 * each one to a per-node generator on one serial executor. A generator notifies only when a state
 * differs from the last one it reported. It holds back STOPPED for five minutes and drops it if
 * another handled state for that node arrives first.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections15.map.LazyMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerNodeConnectionWatcherImpl implements ServerNodeConnectionWatcher {
    private final NodeManager nodeManager;
    private final NodeManagerListener listener;
    private final EventDispatcher<NodeConnectionChangedListener> eventDispatcher = EventDispatcher.makeDispatcher(NodeConnectionChangedListener.class);

    public ServerNodeConnectionWatcherImpl(NodeManager nodeManager) {
        ValidationUtils.checkNull(nodeManager);
        this.nodeManager = nodeManager;
        // The status listener shares this dispatcher, so its notifications reach the listeners
        // added through addListener.
        this.listener = new NodeStatusListener(eventDispatcher);
        this.nodeManager.addNodeManagerListener(listener);
    }

    /**
     * Only unregisters from the node manager. Delayed STOPPED notifications that are already
     * scheduled are not cancelled here.
     */
    public void close() {
        nodeManager.removeNodeManagerListener(listener);
    }

    public void addListener(NodeConnectionChangedListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.addListener(listener);
    }

    public void removeListener(NodeConnectionChangedListener listener) {
        ValidationUtils.checkNull(listener);
        eventDispatcher.removeListener(listener);
    }

    private static class NodeStatusListener implements NodeManagerListener {
        private static final Logger LOGGER = LogManager.getLogger();
        private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

        private final EventDispatcher<NodeConnectionChangedListener> eventDispatcher;
        private static final Set<NodeState> HANDLED_NODE_STATES = EnumSet.of(
                NodeState.STARTED,
                NodeState.STOPPED,
                NodeState.FAILED);

        /**
         * All generator work runs on this one serial executor. Because of this, the plain HashMap
         * behind the lazy map and each generator's lastKnownState and delayedStopEvent are touched
         * by one task at a time.
         */
        private final SerialExecutor eventProcessingExecutor = new SerializingExecutor("NodeStatusListener.eventProcessingExecutor");
        /**
         * A generator is created on first lookup for a node id, and entries are never removed.
         */
        private final Map<NodeId, NodeConnectionChangedEventGenerator> nodeEventGeneratorMap = LazyMap.decorate(new HashMap<>(), () -> new NodeConnectionChangedEventGenerator());

        NodeStatusListener(EventDispatcher<NodeConnectionChangedListener> eventDispatcher) {
            this.eventDispatcher = eventDispatcher;
        }

        @Override
        public void nodeManagerEvent(NodeManagerEvent event) {
            // only state changes of remote nodes are handled
            if (event.getType() == NodeManagerEvent.Type.NODE_STATE_CHANGED) {
                NodeInfo nodeInfo = event.getNodeInfo();
                if (nodeInfo.isLocal()) {
                    return;
                }

                // Changes into any other state are ignored and not logged.
                if (HANDLED_NODE_STATES.contains(nodeInfo.getState())) {
                    LOGGER.info(getNotificationMessage(nodeInfo));
                    eventProcessingExecutor.execute(() -> nodeEventGeneratorMap.get(nodeInfo.getNodeId()).generateEvent(nodeInfo));
                }
            }
        }

        private static String getNotificationMessage(NodeInfo nodeInfo) {
            if (nodeInfo == null) {
                throw new IllegalArgumentException("nodeInfo is null");
            }

            String nodeName = nodeInfo.getName();

            // Produces two lines, such as "Node State Changed:" followed by "[name] has" and the
            // state's display name.
            return String.format("Node State Changed:\n[%s] has %s", nodeName, nodeInfo.getStateDisplayName());
        }

        private class NodeConnectionChangedEventGenerator {
            /**
             * 5 * 60 * 1000 = 300000 ms.
             */
            private static final long STOP_EVENT_DELAY_MILLIS = 5 * 60 * 1000;  // five minutes

            private NodeState lastKnownState;
            private Cancellable<?> delayedStopEvent;

            void generateEvent(final NodeInfo nodeInfo) {
                if (nodeInfo == null) {
                    throw new IllegalArgumentException("nodeInfo is null");
                }

                // Any new handled state cancels a pending stop. Trace: STOPPED at minute 0 is
                // scheduled, then STARTED at minute 2 cancels it. If STARTED was the last state
                // reported, nothing is sent, so a brief stop produces no notification.
                if (delayedStopEvent != null) {
                    delayedStopEvent.cancel();
                    delayedStopEvent = null;
                }

                if (nodeInfo.getState() == NodeState.STOPPED) {
                    delayedStopEvent = new Cancellable<Void>() {
                        private volatile boolean cancelled;

                        @Override
                        public Void call() throws Exception {
                            // call runs on a scheduler thread but sends its work back to the
                            // serial executor. This keeps the check and the dispatch in order with
                            // other events. A cancel queued on that executor before this task
                            // always wins.
                            eventProcessingExecutor.execute(() -> {
                                if (!cancelled) {
                                    sendNodeInfoIfStateChanged(nodeInfo);
                                }
                            });

                            return null;
                        }

                        @Override
                        public void cancel() {
                            cancelled = true;
                        }
                    };
                    // The future from schedule is not kept. Cancelling only sets the flag, so the
                    // timer still fires and its task then does nothing.
                    SCHEDULER.schedule(delayedStopEvent, STOP_EVENT_DELAY_MILLIS, TimeUnit.MILLISECONDS);
                } else {
                    sendNodeInfoIfStateChanged(nodeInfo);
                }
            }

            private void sendNodeInfoIfStateChanged(NodeInfo nodeInfo) {
                if (nodeInfo == null) {
                    throw new IllegalArgumentException("nodeInfo is null");
                }

                // lastKnownState starts as null, so the first handled state is always reported. A
                // repeated state, such as FAILED followed by FAILED, is reported once.
                if (lastKnownState != nodeInfo.getState()) {
                    lastKnownState = nodeInfo.getState();
                    eventDispatcher.getDispatchingProxy().nodeConnectionChanged(nodeInfo);
                }
            }
        }
    }
}
