package com.melritix.lanet.server.core.userdefinedsampleratio;

/**
 * Provides facilities for logging diagnostic information for user defined sample ratio service.
 *
 */
public class UserDefinedSampleRatioDebugLogging {

    /**
     * Prepended to diagnostic messages of this service. The trailing space is part of the marker.
     */
    public static final String USER_DEFINED_SAMPLE_RATIO_DEBUG_LOGGING_ID = "***UserDefinedSampleRatio*** ";

    /**
     * If guard flag is enabled, print call backs received from actor.
     */
    public static final boolean SHOW_ACTOR_INVOCATIONS = false;
}
