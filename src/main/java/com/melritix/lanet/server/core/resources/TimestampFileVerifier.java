package com.melritix.lanet.server.core.resources;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;

/**
 * Verifies that the last modified time of {@link File} matches the given expected timestamp
 */
public class TimestampFileVerifier implements FileResourceVerifier{

    private long timestamp;

    /**
     *
     * @param timestamp to compare with {@link File#lastModified()}
     */
    public TimestampFileVerifier(long timestamp){
        // Negative timestamps are rejected.
        ValidationUtils.checkNegative(timestamp);
        this.timestamp = timestamp;
    }

    @Override
    public boolean verify(File file) {
        // This is exact equality, so a missing file (lastModified 0) matches only timestamp 0.
        return file.lastModified() == timestamp;
    }
}
