/*
 * Immutable description of one heap dump file on one node, built by Jackson through the annotated
 * constructor. It holds the file's location, name, modification time and size, whether its data
 * can be fetched, a failure message and the node. Unlike the file job response it checks nothing,
 * so every reference argument may be null.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Response containing information of a heap dump, to be used in the results of the heap dump.
 *
 */
public class HeapDumpInfoResponse extends MetadataWrappedResponse implements Serializable {

    private final String path;
    private final String fileName;
    /**
     * Boxed, so null can mean the time is unknown; fileSize below is boxed for the same reason.
     */
    private final Long lastModifiedDate;
    private final Long fileSize;
    /**
     * Primitive, so a missing JSON key yields false under Jackson's default settings.
     */
    private final boolean fileDataAvailable;
    private final String failureMessage;
    /**
     * Filled from the JSON key "node", which differs from this field's name and from its getter's
     * name.
     */
    private final NodeIdNameResponse nodeIdNameResponse;

    @JsonCreator
    public HeapDumpInfoResponse(@JsonProperty("path") String path, @JsonProperty("fileName") String fileName,
                                @JsonProperty("lastModifiedDate") Long lastModifiedDate,
                                @JsonProperty("fileSize") Long fileSize,
                                @JsonProperty("fileDataAvailable") boolean fileDataAvailable,
                                @JsonProperty("failureMessage") String failureMessage,
                                @JsonProperty("node") NodeIdNameResponse nodeIdNameResponse) {
        this.path = path;
        this.fileName = fileName;
        this.lastModifiedDate = lastModifiedDate;
        this.fileSize = fileSize;
        this.fileDataAvailable = fileDataAvailable;
        this.failureMessage = failureMessage;
        this.nodeIdNameResponse = nodeIdNameResponse;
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

    public boolean isFileDataAvailable() {
        return fileDataAvailable;
    }

    public String getFailureMessage() {
        return failureMessage;
    }

    public NodeIdNameResponse getNodeIdNameResponse() {
        return nodeIdNameResponse;
    }
}
