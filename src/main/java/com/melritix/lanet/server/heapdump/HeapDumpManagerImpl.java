/*
 * Coordinates heap dump work across nodes from a cached view of node states. The constructor seeds
 * nodeInfoMap from NodeManager and registers as a listener, so nodeManagerEvent keeps the cache
 * current until shutdown unregisters. A start requires a STARTED node, claims a single per-manager
 * flag with compareAndSet, and runs the supervisor call on a background thread that records any
 * failure and clears the flag when done. Listing queries every STARTED node in parallel and
 * appends the last recorded failure to each node's list; delete goes to the supervisor, while
 * getHeapDump searches only local files.
 */
package com.melritix.lanet.server.heapdump;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.HeapDumpUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapDumpManagerImpl implements HeapDumpManager, NodeManagerListener{

    /**
     * <p> log4j Logger. </p>
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private HeapDumpSupervisor supervisor;
    private NodeManager nodeManager;

    /**
     * Keyed by node id; a later event for the same node replaces its NodeInfo.
     */
    private Map<NodeId, NodeInfo> nodeInfoMap = new ConcurrentHashMap<>();

    private final Object failedHeapDumpResultLock = new Object();
    @GuardedBy("failedHeapDumpResultLock")
    private HeapDumpResult lastFailedHeapDumpResult = null;

    /**
     * True from a successful compareAndSet in startSanitizedHeapDumpProcess until the background
     * task's finally block resets it.
     */
    private final AtomicBoolean isHeapDumpGenerationProcessRunning = new AtomicBoolean();

    public HeapDumpManagerImpl(HeapDumpSupervisor supervisor, final NodeManager nodeManager) {
        ValidationUtils.checkAllNull(supervisor, nodeManager);
        this.supervisor = supervisor;
        this.nodeManager = nodeManager;

        // Seeds the cache so requests work before any node event arrives.
        for (NodeInfo nodeInfo : this.nodeManager.getNodeInfos()) {
            nodeInfoMap.put(nodeInfo.getNodeId(), nodeInfo);
        }

        this.nodeManager.addNodeManagerListener(this);
    }

    @Override
    public boolean isHeapDumpGenerationProcessRunning() {
        return this.isHeapDumpGenerationProcessRunning.get();
    }

    @Override
    public void startSanitizedHeapDumpProcess(NodeId nodeId) throws HeapDumpProcessAlreadyRunningException {
        ValidationUtils.checkNull(nodeId);
        NodeInfo nodeInfo = nodeInfoMap.get(nodeId);
        // Unknown ids and nodes not in STARTED are rejected before the flag is touched, so a bad
        // request never blocks a later start.
        if (nodeInfo == null) {
            throw new IllegalArgumentException("Invalid Node ID");
        }
        if (nodeInfo.getState() != NodeState.STARTED) {
            throw new IllegalArgumentException(String.format("Provided node id %s was not in running state", nodeId));
        }
        // Only one of two concurrent callers sees false and proceeds; the other gets
        // HeapDumpProcessAlreadyRunningException. The method does not wait for the dump, so
        // completion is visible only through isHeapDumpGenerationProcessRunning.
        if (!isHeapDumpGenerationProcessRunning.compareAndSet(false, true)) {
            throw new HeapDumpProcessAlreadyRunningException();
        }
        ThreadManagement.performInThread(() -> {
            try {
                synchronized (failedHeapDumpResultLock) {
                    this.lastFailedHeapDumpResult = null;
                }
                this.supervisor.generateSanitizedHeapDump(nodeInfo.getNodeId());
            } catch (Exception e) {
                LOGGER.error("Heap Dump generation failure", e);
                synchronized (failedHeapDumpResultLock) {
                    // Stamped with the current time; getSanitizedHeapDumps then appends it to
                    // every node's list.
                    this.lastFailedHeapDumpResult = HeapDumpResult.newFailedHeapDumpResult(System.currentTimeMillis(), e);
                }
            } finally {
                // Resetting in finally frees the flag even when the supervisor throws.
                this.isHeapDumpGenerationProcessRunning.set(false);
            }
        }, "HeapDumpManagerImpl.startSanitizedHeapDumpGenerationTask");
    }

    @Override
    public Map<NodeId, List<HeapDumpResult>> getSanitizedHeapDumps() {
        final ImmutableMapBuilder<NodeId, List<HeapDumpResult>> nodeHeapDumpResultsMapBuilder = new ImmutableMapBuilder<>();
        // Only STARTED nodes are queried; any other node gets no entry in the returned map.
        final List<NodeId> nodeIds = nodeInfoMap.values().stream()
                .filter(nodeInfo -> nodeInfo.getState() == NodeState.STARTED)
                .map(NodeInfo::getNodeId)
                .collect(Collectors.toList());
        // One supervisor call per node runs concurrently; a HeapDumpException becomes an empty
        // list for that node, while other exceptions appear below as unsuccessful results.
        final Parallel<NodeId, List<HeapDumpResult>> parallel = Parallel.run(nodeIds, nodeId -> {
            try {
                return this.supervisor.getAllSanitizedHeapDumps(nodeId);
            } catch (HeapDumpException e) {
                LOGGER.error("Unable to obtain heap dump for " + nodeId, e);
                return new ArrayList<>();
            }
        });

        for (final KeyedResult<NodeId, List<HeapDumpResult>> heapDumpResults : parallel) {
            final ImmutableListBuilder<HeapDumpResult> heapDumpResultListBuilder = new ImmutableListBuilder<>();
            // An unsuccessful node still gets an entry, holding only the appended failure if one
            // exists.
            if (heapDumpResults.isSuccess()) {
                heapDumpResultListBuilder.addAll(heapDumpResults.getValue());
            } else {
                LOGGER.error(String.format("Exception occurred while getting heap dumps list from node: %s",
                        heapDumpResults.getKey().getUuid().toString()), heapDumpResults.getException());
            }

            // The recorded failure is not tied to a node: with three STARTED nodes and one
            // recorded failure, each of the three lists ends with its own result built from that
            // failure's time and exception.
            synchronized (this.failedHeapDumpResultLock) {
                if (this.lastFailedHeapDumpResult != null) {
                    heapDumpResultListBuilder.add(HeapDumpResult.newFailedHeapDumpResult(this.lastFailedHeapDumpResult.getLastModifiedDate(),
                            this.lastFailedHeapDumpResult.getHeapDumpException()));
                }
            }
            nodeHeapDumpResultsMapBuilder.put(heapDumpResults.getKey(), heapDumpResultListBuilder.freeze());
        }
        return nodeHeapDumpResultsMapBuilder.freeze();
    }

    @Override
    public File getHeapDump(final NodeId nodeId, final String fileName) {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(fileName);
        // Looks only at files HeapDumpUtils lists in this process; nodeId is checked for null but
        // not used in the search. Name matching is case-sensitive, and an unmatched name yields
        // null.
        final List<File> heapDumpFiles = HeapDumpUtils.getSanitizedHeapDumpFiles();
        return heapDumpFiles.stream().filter(heapDumpFile -> heapDumpFile.getName()
                .equals(fileName)).findFirst().orElse(null);
    }

    @Override
    public boolean deleteHeapDump(final NodeId nodeId, final String fileName) throws HeapDumpException {
        ValidationUtils.checkAllNull(nodeId, fileName);
        // A HeapDumpException from the supervisor propagates to the caller.
        return this.supervisor.deleteHeapDump(nodeId, fileName);
    }

    public void shutdown() {
        // After this, node events no longer update nodeInfoMap.
        nodeManager.removeNodeManagerListener(this);
    }

    @Override
    public void nodeManagerEvent(final NodeManagerEvent event) {
        // NODE_ADDED and NODE_STATE_CHANGED both replace the entry with the event's NodeInfo;
        // other event types are ignored.
        switch (event.getType()) {
            case NODE_ADDED:
                this.nodeInfoMap.put(event.getNodeId(), event.getNodeInfo());
                break;
            case NODE_REMOVED:
                this.nodeInfoMap.remove(event.getNodeId());
                break;
            case NODE_STATE_CHANGED:
                this.nodeInfoMap.put(event.getNodeId(), event.getNodeInfo());
                break;
            default:
                break;
        }
    }
}
