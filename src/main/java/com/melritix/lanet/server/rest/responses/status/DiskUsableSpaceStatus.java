package com.melritix.lanet.server.rest.responses.status;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * Usable space of the data directory in bytes and as a percentage of its total space.
 */
public class DiskUsableSpaceStatus extends MetadataWrappedResponse {

    private final long usableBytes;
    private final double usablePercent;

    public DiskUsableSpaceStatus(long usableBytes, double usablePercent) {
        this.usableBytes = usableBytes;
        this.usablePercent = usablePercent;
    }

    public long getUsableBytes() {
        return usableBytes;
    }

    public double getUsablePercent() {
        return usablePercent;
    }
}
