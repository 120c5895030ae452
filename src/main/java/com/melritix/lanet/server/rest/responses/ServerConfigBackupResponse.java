/*
 * Describes one backup file by path, name, last-modified value and size as an immutable object;
 * Jackson builds it through the annotated constructor, which checks its input first.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * The response representation of a backup
 */
public class ServerConfigBackupResponse extends MetadataWrappedResponse implements Serializable {

    private final String fileName;
    private final String filePath;
    private final Long lastModifiedDate;
    private final Long fileSize;

    /**
     * filePath and fileName go through checkEmptyString and fileSize through checkNull before any
     * field is set; lastModifiedDate is not checked and may be null. The JSON property names, not
     * the argument positions, bind the values, and path comes before name here.
     */
    @JsonCreator
    public ServerConfigBackupResponse(@JsonProperty("filePath") String filePath,
                                @JsonProperty("fileName") String fileName,
                                @JsonProperty("lastModifiedDate") Long lastModifiedDate,
                                @JsonProperty("fileSize") Long fileSize){
        ValidationUtils.checkEmptyString(filePath, "file path is null");
        ValidationUtils.checkEmptyString(fileName, "file Name is null");
        ValidationUtils.checkNull(fileSize, "fileSize is null");
        this.filePath = filePath;
        this.fileName = fileName;
        this.lastModifiedDate = lastModifiedDate;
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public Long getFileSize() { return fileSize; }
}
