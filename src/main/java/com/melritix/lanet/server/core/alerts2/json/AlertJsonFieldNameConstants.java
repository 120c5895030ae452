package com.melritix.lanet.server.core.alerts2.json;

/**
 * This class contains the constants that define how the json object is mapped
 */
public class AlertJsonFieldNameConstants {

    private AlertJsonFieldNameConstants() {
        //no instantiation
    }

    /**
     * Changing these values changes the JSON keys that clients send and read.
     */
    public static final String TIME_OVER_MINUTES = "timeOverMinutes";
    public static final String THRESHOLDS = "thresholds";
    public static final String FILTER = "filter";


}
