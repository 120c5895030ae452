/*
 * Runs nodes inside this server process and drives each one toward the state callers last asked
 * for. startNode and stopNode record a requested state per node, and setEnabled switches all nodes
 * on or off together. The actual start or stop of a NodeContainer happens in a task, which reports
 * back through startSucceeded, stopSucceeded or failed. Node records, the enabled flag and the
 * close latch are shared under stateLock, and each state change made here is announced to
 * listeners as a LocalNodeEvent. close stops running nodes and waits for them before closing the
 * dispatcher.
 */
package com.melritix.lanet.server.node.container;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.node.container.NodeContainer;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalNodeManagerImpl implements LocalNodeManager {

    private static final Logger LOGGER = LogManager.getLogger();

    private final AppVersionManager appVersionManager;
    private final File baseDir;
    private final ServerSettings serverSettings;
    private final ActorSystem actorSystem;
    private final Address serverAddress;

    /**
     * The task threads also take this lock when they report results, so the recorded state and any
     * follow-up start or stop happen together.
     */
    private final Object stateLock = new Object();
    /**
     * Starts false. While false, no node is started and a node that reaches STARTED is stopped at
     * once; requested states are kept, so enabling again restarts those nodes.
     */
    @GuardedBy("stateLock")
    private boolean enabled;
    /**
     * Insertion order means setEnabled and close visit nodes in the order they were first started.
     * Entries are never removed until close clears the map.
     */
    @GuardedBy("stateLock")
    private final Map<NodeId, Node> nodeMap = new LinkedHashMap<>();
    /**
     * Null until close runs. Once set, every finished stop or failure counts it down.
     */
    @GuardedBy("stateLock")
    private CountDownLatch shutdownNodesLatch;

    /**
     * Delivers LocalNodeEvents to registered listeners, bound to the serial executor given to the
     * constructor.
     */
    private final EventDispatcher<LocalNodeListener> eventDispatcher;

    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    public LocalNodeManagerImpl(AppVersionManager appVersionManager,
                                File baseDir,
                                ServerSettings serverSettings,
                                ActorSystem actorSystem,
                                Address serverAddress) {
        // Uses the shared event dispatch executor from SerialExecutors.
        this(appVersionManager, baseDir, serverSettings, actorSystem, serverAddress, SerialExecutors.EVENT_DISPATCH_EXECUTOR);
    }

    public LocalNodeManagerImpl(AppVersionManager appVersionManager,
                                File baseDir,
                                ServerSettings serverSettings,
                                ActorSystem actorSystem,
                                Address serverAddress,
                                SerialExecutor serialExecutor) {
        if (appVersionManager == null) throw new IllegalArgumentException("appVersionManager is null");
        if (baseDir == null) throw new IllegalArgumentException("baseDir is null");
        if (serverSettings == null) throw new IllegalArgumentException("server settings is null");
        if (actorSystem == null) throw new IllegalArgumentException("actorSystem is null");
        if (serverAddress == null) throw new IllegalArgumentException("serverAddress is null");
        if (serialExecutor == null) throw new IllegalArgumentException("serialExecutor is null");
        this.appVersionManager = appVersionManager;
        this.baseDir = baseDir;
        this.serverSettings = serverSettings;
        this.actorSystem = actorSystem;
        this.serverAddress = serverAddress;
        eventDispatcher = EventDispatcher.makeDispatcher(LocalNodeListener.class, serialExecutor);
    }

    public void close() {
        // When shutdown.shutdown() returns false, the method does nothing.
        if (shutdown.shutdown()) {
            synchronized (stateLock) {
                // One count per node: nodes already STOPPED or FAILED count down here, and the
                // rest count down in stopSucceeded or failed. Example: with nodes STOPPED, STARTED
                // and FAILED, the latch starts at 3, drops to 1 in this loop, and reaches 0 when
                // the STARTED node's stop task reports.
                shutdownNodesLatch = new CountDownLatch(nodeMap.size());
                for (Node node : nodeMap.values()) {
                    NodeState state = node.getState();
                    // A STARTED node is stopped directly. A STARTING node is given requested STOP
                    // and is stopped by startSucceeded once it comes up, so it still counts down.
                    if (state != NodeState.STOPPED && state != NodeState.FAILED) stopNodeInternal(node);
                    else shutdownNodesLatch.countDown();
                }
            }
            // Waits outside stateLock because the task threads need that lock to report the stops
            // that count the latch down.
            ThreadUtils.awaitUninterruptibly(shutdownNodesLatch);
            synchronized (stateLock) {
                // Cleared only after every stop has reported, since stopSucceeded and failed look
                // nodes up in this map.
                nodeMap.clear();
            }
            eventDispatcher.close();
            shutdown.waitForShutdown();
        }
    }

    @Override
    public void addLocalNodeListener(LocalNodeListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        // Throws IllegalStateException when acquire fails, as after close; the release in finally
        // pairs with each successful acquire.
        if (!shutdown.acquire()) throw new IllegalStateException("local node manager is closed");
        try {
            eventDispatcher.addListener(listener);
        }
        finally {
            shutdown.release();
        }
    }

    @Override
    public void removeLocalNodeListener(LocalNodeListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener is null");
        if (!shutdown.acquire()) throw new IllegalStateException("local node manager is closed");
        try {
            eventDispatcher.removeListener(listener);
        }
        finally {
            shutdown.release();
        }
    }

    @Override
    public void setEnabled(boolean newEnabled) {
        if (!shutdown.acquire()) throw new IllegalStateException("local node manager is closed");
        try {
            synchronized (stateLock) {
                // An unchanged value is a no-op. Enabling starts each STOPPED node whose requested
                // state is START. Disabling stops each STARTED node but keeps its request, and a
                // node still STARTING is stopped when startSucceeded sees the manager disabled.
                if (enabled != newEnabled) {
                    enabled = newEnabled;
                    for (Node node : nodeMap.values()) {
                        if (newEnabled) {
                            if (node.getState() == NodeState.STOPPED && node.getRequestedState() == RequestedState.START) doStart(node);
                        }
                        else {
                            if (node.getState() == NodeState.STARTED) doStop(node);
                        }
                    }
                }
            }
        }
        finally {
            shutdown.release();
        }
    }

    @Override
    public void startNode(NodeId nodeId, String nodeName) {
        if (!shutdown.acquire()) throw new IllegalStateException("local node manager is closed");
        try {
            synchronized (stateLock) {
                Node node = nodeMap.get(nodeId);
                // nodeName is used only when the id is first seen; later calls with the same id
                // keep the first name.
                if (node == null) {
                    node = new Node(nodeId, nodeName);
                    nodeMap.put(nodeId, node);
                }
                // Only a STOP-to-START change acts, so repeated calls are ignored. A node still
                // STOPPING is started later by stopSucceeded, once its stop completes.
                if (node.getRequestedState() == RequestedState.STOP) {
                    node.setRequestedState(RequestedState.START);
                    if (enabled && node.getState() == NodeState.STOPPED) doStart(node);
                }
            }
        }
        finally {
            shutdown.release();
        }
    }

    @Override
    public void stopNode(NodeId nodeId) {
        if (!shutdown.acquire()) throw new IllegalStateException("local node manager is closed");
        try {
            synchronized (stateLock) {
                Node node = nodeMap.get(nodeId);
                // Unknown ids are ignored.
                if (node != null) stopNodeInternal(node);
            }
        }
        finally {
            shutdown.release();
        }
    }

    /**
     * Acts only when the node was requested to start. The stop happens here only for a STARTED
     * node; a STARTING node is stopped when startSucceeded sees the STOP request.
     */
    private void stopNodeInternal(Node node) {
        if (node == null) throw new IllegalArgumentException("node is null");
        if (node.getRequestedState() == RequestedState.START) {
            node.setRequestedState(RequestedState.STOP);
            if (node.getState() == NodeState.STARTED) doStop(node);
        }
    }

    /**
     * A fresh NodeContainer is built for each start, timestamped now, and kept on the node so
     * doStop can hand the same container to its stop task. The state moves to STARTING and is
     * announced before the task runs; the outcome arrives through startSucceeded or failed.
     */
    private void doStart(Node node) {
        long localNodeStartTime = System.currentTimeMillis();
        NodeContainer container = new NodeContainer(
                node.getNodeId(),
                node.getNodeName(),
                true,
                localNodeStartTime,
                serverAddress,
                appVersionManager,
                makeNodeFileLocations(baseDir, node.getNodeName()),
                serverSettings,
                null,
                null,
                actorSystem);

        node.setContainer(container);
        node.setState(NodeState.STARTING);
        fireNodeStateChanged(node);
        ThreadManagement.performInThread(new StartNodeTask(container));
    }

    private void doStop(Node node) {
        // Callers invoke this only for a STARTED node, whose container was set by doStart, so the
        // stop task receives a non-null container even though the node's reference is cleared
        // here.
        NodeContainer container = node.getContainer();
        node.setContainer(null);
        node.setState(NodeState.STOPPING);
        fireNodeStateChanged(node);
        ThreadManagement.performInThread(new StopNodeTask(container));
    }

    /**
     * Called from the start task. It marks the node STARTED and announces that, then stops it at
     * once if the manager was disabled or stopNode was called during the start, so the node ends
     * in the state last asked for.
     */
    private void startSucceeded(NodeId nodeId) {
        synchronized (stateLock) {
            Node node = nodeMap.get(nodeId);
            node.setState(NodeState.STARTED);
            fireNodeStateChanged(node);
            if (!enabled || node.getRequestedState() == RequestedState.STOP) {
                doStop(node);
            }
        }
    }

    /**
     * Restarts the node if a start was requested during the stop and the manager is enabled.
     * During close the request is always STOP, so there is no restart, and the count-down here is
     * what close waits for.
     */
    private void stopSucceeded(NodeId nodeId) {
        synchronized (stateLock) {
            Node node = nodeMap.get(nodeId);
            node.setState(NodeState.STOPPED);
            fireNodeStateChanged(node);
            if (enabled && node.getRequestedState() == RequestedState.START) doStart(node);
            if (shutdownNodesLatch != null) {
                shutdownNodesLatch.countDown();
            }
        }
    }

    /**
     * No path in this class moves a node out of FAILED: startNode and setEnabled start only
     * STOPPED nodes. A failure also counts toward close's latch.
     */
    private void failed(NodeId nodeId) {
        synchronized (stateLock) {
            Node node = nodeMap.get(nodeId);
            node.setState(NodeState.FAILED);
            fireNodeStateChanged(node);
            if (shutdownNodesLatch != null) {
                shutdownNodesLatch.countDown();
            }
        }
    }

    /**
     * Runs with stateLock held. The event captures the node's state at this moment and is passed
     * to the dispatcher's proxy.
     */
    private void fireNodeStateChanged(Node node) {
        if (node == null) throw new IllegalArgumentException("node is null");
        eventDispatcher.getDispatchingProxy().localNodeEvent(new LocalNodeEvent(node.getNodeId(), node.getState()));
    }

    /**
     * Example: baseDir nodes and nodeName alpha give data dir nodes/alpha/data and shared dir
     * nodes/alpha/shared. The resource dir is the process work dir from FileUtils and is the same
     * for every node. A blank name such as two spaces is rejected.
     */
    private static FileLocations makeNodeFileLocations(File baseDir, String nodeName) {
        if (baseDir == null) throw new IllegalArgumentException("baseDir cannot be null");
        if (nodeName == null) throw new IllegalArgumentException("nodeName cannot be null");
        if (nodeName.trim().isEmpty()) throw new IllegalArgumentException("nodeName must not be empty");
        File parent = new File(baseDir, nodeName);
        File dataDir = new File(parent, "data");
        File sharedDir = new File(parent, "shared");
        File resourceDir = FileUtils.getWorkDir();
        return new FileLocationsImpl(dataDir, sharedDir, resourceDir);
    }

    /**
     * What callers last asked for, as opposed to NodeState, which tracks the container; the two
     * are compared whenever a start or stop completes.
     */
    private enum RequestedState {
        START,
        STOP
    }

    /**
     * Mutable per-node record, read and written by the manager only under stateLock. It begins
     * STOPPED, with requested STOP and no container.
     */
    private static class Node {
        private final NodeId nodeId;
        private final String nodeName;
        private NodeState state;
        private RequestedState requestedState;
        /**
         * Set by doStart and cleared by doStop, so it is non-null from a start until the following
         * stop is issued.
         */
        private NodeContainer container;

        public Node(NodeId nodeId, String nodeName) {
            this.state = NodeState.STOPPED;
            this.requestedState = RequestedState.STOP;
            if (nodeId == null) throw new IllegalArgumentException("nodeId is null");
            if (nodeName == null) throw new IllegalArgumentException("nodeName is null");
            this.nodeId = nodeId;
            this.nodeName = nodeName;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        public String getNodeName() {
            return nodeName;
        }

        public NodeState getState() {
            return state;
        }

        public void setState(NodeState state) {
            this.state = state;
        }

        public RequestedState getRequestedState() {
            return requestedState;
        }

        public void setRequestedState(RequestedState requestedState) {
            if (requestedState == null) throw new IllegalArgumentException("requestedState is null");
            this.requestedState = requestedState;
        }

        public void setContainer(NodeContainer container) {
            this.container = container;
        }

        public NodeContainer getContainer() {
            return container;
        }
    }

    /**
     * An exception from start() marks the node FAILED. An exception thrown by startSucceeded is
     * only logged and does not mark the node FAILED.
     */
    private class StartNodeTask implements Runnable {

        private final NodeContainer nodeContainer;

        public StartNodeTask(NodeContainer nodeContainer) {
            if (nodeContainer == null) throw new IllegalArgumentException("nodeContainer is null");
            this.nodeContainer = nodeContainer;
        }

        @Override
        public void run() {
            try {
                nodeContainer.start();
                try {
                    startSucceeded(nodeContainer.getNodeId());
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
            catch (Exception e) {
                LOGGER.error("failed to start node", e);
                failed(nodeContainer.getNodeId());
            }
        }
    }

    /**
     * An exception from stop() marks the node FAILED, which also counts down close's latch. An
     * exception thrown by stopSucceeded is only logged.
     */
    private class StopNodeTask implements Runnable {

        private final NodeContainer nodeContainer;

        public StopNodeTask(NodeContainer nodeContainer) {
            if (nodeContainer == null) throw new IllegalArgumentException("nodeContainer is null");
            this.nodeContainer = nodeContainer;
        }

        @Override
        public void run() {
            try {
                nodeContainer.stop();
                try {
                    stopSucceeded(nodeContainer.getNodeId());
                }
                catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
            catch (Exception e) {
                LOGGER.error("failed to stop node", e);
                failed(nodeContainer.getNodeId());
            }
        }
    }

}
