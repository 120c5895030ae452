package com.melritix.lanet.server.heapdump;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

/**
 * Per-node heap dump operations. The aggregator's handler sends each call to the named node, while
 * the node implementation works on local files.
 */
public interface HeapDumpSupervisor {

    /**
     * Generates heap dump on given node.
     * @param nodeId
     */
    void generateSanitizedHeapDump(final NodeId nodeId) throws HeapDumpException;

    /**
     * Provides all the heap dumps on the node.
     * @param nodeId
     */
    List<HeapDumpResult> getAllSanitizedHeapDumps(final NodeId nodeId) throws HeapDumpException;

    /**
     * Delete heap dump with given name.
     * @param nodeId
     * @param fileName
     * @return true if the given file is deleted successfully, or false otherwise.
     * @throws HeapDumpException if the given file can't be deleted successfully.
     */
    boolean deleteHeapDump(final NodeId nodeId, final String fileName) throws HeapDumpException;

}
