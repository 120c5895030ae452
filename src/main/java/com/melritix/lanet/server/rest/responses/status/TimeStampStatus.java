package com.melritix.lanet.server.rest.responses.status;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * The server's current time in epoch millis.
 */
public class TimeStampStatus extends MetadataWrappedResponse {

    private final long timeStamp;

    public TimeStampStatus(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
