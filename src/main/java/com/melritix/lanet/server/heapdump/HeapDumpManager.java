package com.melritix.lanet.server.heapdump;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Cluster-level heap dump operations: start generation on one node, list dumps for every node,
 * fetch a file and delete a file. Only one generation may run at a time.
 */
public interface HeapDumpManager {

    /**
     * Check if heap dump generation process is already running in the cluster.
     * @return true if heap dump generation process is already running, or false otherwise.
     */
    boolean isHeapDumpGenerationProcessRunning();

    /**
     * Start sanitized heap dump generation process on the node with given node id.
     * @param nodeId
     * @throws IllegalArgumentException if invalid node Id is provided.
     * @throws HeapDumpProcessAlreadyRunningException if heap dump generation process is already running.
     */
    void startSanitizedHeapDumpProcess(final NodeId nodeId) throws IllegalArgumentException, HeapDumpProcessAlreadyRunningException;

    /**
     * Provides list of heap dump results for the node.
     * @return map of heap dump results for each node in the cluster.
     */
    Map<NodeId, List<HeapDumpResult>> getSanitizedHeapDumps();

    /**
     * Provides heap dump file for a specific node.
     * @param nodeId
     * @param fileName
     */
    File getHeapDump(final NodeId nodeId, final String fileName);

    /**
     * Deletes heap dump from the node.
     * @param nodeId
     * @param fileName
     */
    boolean deleteHeapDump(final NodeId nodeId, final String fileName) throws HeapDumpException;

}
