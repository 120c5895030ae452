package com.melritix.lanet.commons.core.resources;

/**
 * Media types used by the LiveAction application.
 */
public class LiveActionMediaType {

    /**
     * Media type for comma-separated values, used wherever a MIME string is expected.
     */
    public static final String TEXT_CSV = "text/csv";

    private LiveActionMediaType() {
    }

}
