package com.melritix.lanet.commons.core.mediatrace;

import java.io.Serializable;

/**
 * Immutable summary of one request. The hop counters are stored as given, with no check that they
 * add up to numberHopsResponded.
 */
public class MediatraceRequest implements Serializable {

    /** Unique identifier. */
    private final int bucketId;

    /** Time of collection as epoch time in milliseconds. */
    private final long timestamp;

    /** Status of request. */
    private final String status;

    /** Number of hops that responded (good or bad). */
    private final int numberHopsResponded;

    /** Number of hops returning valid data. */
    private final int numberHopsWithValidData;

    /** Number of hops returning an error code. */
    private final int numberHopsWithError;

    /** Number of hops that have not responded. */
    private final int numberHopsWithNoData;

    /**
     * No argument is validated, so status may be null and negative counts are kept.
     */
    public MediatraceRequest(int bucketId, long timestamp, String status, int numberHopsResponded, int numberHopsWithValidData, int numberHopsWithError,
            int numberHopsWithNoData) {
        this.bucketId = bucketId;
        this.timestamp = timestamp;
        this.status = status;
        this.numberHopsResponded = numberHopsResponded;
        this.numberHopsWithValidData = numberHopsWithValidData;
        this.numberHopsWithError = numberHopsWithError;
        this.numberHopsWithNoData = numberHopsWithNoData;
    }

    /**
     * bucketId is stored as an int and widened to long here, so callers never see values outside
     * the int range.
     */
    public long getBucketId() {
        return bucketId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    public int getNumberHopsResponded() {
        return numberHopsResponded;
    }

    public int getNumberHopsWithValidData() {
        return numberHopsWithValidData;
    }

    public int getNumberHopsWithError() {
        return numberHopsWithError;
    }

    public int getNumberHopsWithNoData() {
        return numberHopsWithNoData;
    }

    @Override
    public String toString() {
        return "MediatraceRequest [bucketId=" + bucketId + ", timestamp=" + timestamp + ", status=" + status + ", numberHopsResponded=" + numberHopsResponded
                + ", numberHopsWithValidData=" + numberHopsWithValidData + ", numberHopsWithError=" + numberHopsWithError + ", numberHopsWithNoData="
                + numberHopsWithNoData + "]";
    }

}
