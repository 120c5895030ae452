package com.melritix.lanet.commons.core.tech.omni;

public class OmniConstants {
    public static final String OMNI_PEEK = "Peek";
    public static final String OMNI_PEEK_WEB = "OmniPeek Web";
    public static final String OMNI_ENABLED_PROPERTY = "omni.support.enabled";
    /**
     * Matched case-insensitively as an Omni tag, alongside the product tags built in
     * OmniProductConstants.
     */
    public static final String OMNIPLIANCE_TAG = "Omnipliance";

    /**
     * Path of the OmniPeek web forensics page on the Omni host.
     */
    public static final String OMNI_PEEK_WEB_PATH = "/omnipeek/forensics";

    /**
     * Default duration for Omni crosslaunch: 5 minutes
     */
    public static final long OMNI_PEEK_DEFAULT_DURATION = 5 * 60 * 1000;
}
