/*
 * Reports an upload's message, progress number, log type and download link as a fixed value that
 * Jackson builds through the annotated constructor. Unlike most responses in this package, it does
 * not extend MetadataWrappedResponse.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UploadStatusResponse {
    private final String message;
    private final int progress;
    private final String logType;
    private final String downloadLink;

    @JsonCreator
    public UploadStatusResponse(@JsonProperty("message") String message,
                                @JsonProperty("progress") int progress,
                                @JsonProperty("logType") String logType,
                                @JsonProperty("downloadLink") String downloadLink) {

        // No field is checked, so any of the strings can be null and progress is stored without
        // any range limit.
        this.message = message;
        this.progress = progress;
        this.logType = logType;
        this.downloadLink = downloadLink;
    }

    public String getMessage() {
        return message;
    }

    public int getProgress() {
        return progress;
    }

    public String getLogType() {
        return logType;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
