package com.melritix.lanet.commons.core.topology.groups;

/**
 * Stores some constants related to debug logging of the group service.
 *
 */
public class GroupServiceDebugLogging {
    /**
     * When set to true, a logging message is shown for actor invocations.
     */
    public static final boolean SHOW_ACTOR_INVOCATIONS = false;
    /**
     * When set to true, a logging message is shown for service invocations.
     */
    public static final boolean SHOW_SERVICE_INVOCATIONS = false;

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private GroupServiceDebugLogging() {
    }
}
