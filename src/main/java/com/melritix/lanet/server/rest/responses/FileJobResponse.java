/*
 * Immutable record of one file job's result, built by Jackson through the annotated constructor.
 * It carries the job id, the file's path, name, modification time and size, whether file data can
 * be fetched, a failure message and the nodes involved. Each JSON property is mapped onto a final
 * field, and plain getters read the fields back.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Response containing information of a file job, used in the results of the file job.
 *
 */
public class FileJobResponse extends MetadataWrappedResponse implements Serializable {

    private final UUID fileJobId;
    private final String path;
    private final String fileName;
    /**
     * Boxed so it can stay null when the modified time is unknown; fileSize on the next line works
     * the same way.
     */
    private final Long lastModifiedDate;
    private final Long fileSize;
    /**
     * Primitive, unlike the boxed parameter it is filled from, so this field can never hold null.
     */
    private final long startTimeMillis;
    /**
     * Primitive, so a JSON payload without this key yields false under Jackson's default settings.
     */
    private final boolean fileDataAvailable;
    private final String failureMessage;
    private final ImmutableList<NodeIdNameResponse> nodes;

    @JsonCreator
    public FileJobResponse(@JsonProperty("fileJobId") UUID fileJobId, @JsonProperty("path") String path,
                           @JsonProperty("fileName") String fileName, @JsonProperty("lastModifiedDate") Long lastModifiedDate,
                           @JsonProperty("fileSize") Long fileSize, @JsonProperty("startTimeMillis") Long startTimeMillis,
                           @JsonProperty("fileDataAvailable") boolean fileDataAvailable, @JsonProperty("failureMessage") String failureMessage,
                           @JsonProperty("nodes") ImmutableList<NodeIdNameResponse> nodes) {
        // Runs before any field is assigned, on the job id, the node list and the start time.
        ValidationUtils.checkAllNull(fileJobId, nodes, startTimeMillis);
        this.fileJobId = fileJobId;
        this.path = path;
        this.fileName = fileName;
        this.lastModifiedDate = lastModifiedDate;
        this.fileSize = fileSize;
        // Unboxing the Long parameter into the primitive field throws NullPointerException if
        // startTimeMillis is null.
        this.startTimeMillis = startTimeMillis;
        this.fileDataAvailable = fileDataAvailable;
        this.failureMessage = failureMessage;
        this.nodes = nodes;
    }

    public UUID getFileJobId() {
        return fileJobId;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public boolean isFileDataAvailable() {
        return fileDataAvailable;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    /**
     * Returns the stored ImmutableList typed as a plain List.
     */
    public List<NodeIdNameResponse> getNodes() {
        return nodes;
    }
}
