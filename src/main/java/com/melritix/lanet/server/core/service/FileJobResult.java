/*
 * Holds the outcome of one file job: its id, the file, when it started, which nodes took part,
 * per-node error messages and any overall exception. All fields are final and set once in the
 * constructor. The node list and error map use the library's immutable collection types.
 */
package com.melritix.lanet.server.core.service;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.util.UUID;

public class FileJobResult {
    private final UUID fileJobId;
    private final File file;
    private final long startTimeMillis;
    private final ImmutableList<NodeId> nodeIds;
    private final ImmutableMap<NodeId, String> nodeErrors;
    private final Exception exception;

    public FileJobResult(UUID fileJobId, File file, long startTimeMillis, ImmutableList<NodeId> nodeIds,
                         ImmutableMap<NodeId, String> nodeErrors, Exception exception) {
        // Only fileJobId and nodeIds are passed to the check; file, nodeErrors and exception are
        // stored as given and may be null.
        ValidationUtils.checkAllNull(fileJobId, nodeIds);
        this.fileJobId = fileJobId;
        this.file = file;
        this.startTimeMillis = startTimeMillis;
        this.nodeIds = nodeIds;
        this.nodeErrors = nodeErrors;
        this.exception = exception;
    }

    public UUID getFileJobId() {
        return fileJobId;
    }

    public File getFile() {
        return file;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public ImmutableList<NodeId> getNodeIds() {
        return nodeIds;
    }

    public ImmutableMap<NodeId, String> getNodeErrors() {
        return nodeErrors;
    }

    public Exception getException() {
        return exception;
    }
}
