package com.melritix.lanet.server.core.nodestore;

/**
 * Compile-time switches for this feature's debug logging. LOGGING_ID prefixes messages so they can
 * be filtered.
 */
public class SystemSpecificationInfoDebugLogging {
    //Logging ID
    public static final String LOGGING_ID = "***System Specification Info*** ";
    //Show cache actor population
    public static final boolean SHOW_SERVER_CACHE_POPULATION = false;
    //Show events fired in actor
    public static final boolean SHOW_METHOD_AND_EVENT_INVOCATIONS = true;
    //Show results of cache update
    public static final boolean SHOW_CACHE_UPDATE_RESULTS = true;
    //Show the detail of DB persistence
    public static final boolean SHOW_PERSISTENCE_DETAIL = true;
    //Show the details of the DTO validation errors found during persistence
    public static final boolean SHOW_PERSISTENCE_VALIDATION_ERRORS = false;
    //Show the calling of actions and listeners by and outside the actor respectively
    public static final boolean SHOW_ACTOR_INVOCATIONS = false;
    //Show the activator states
    public static final boolean SHOW_BUNDLE_ACTIVATOR_STATES = false;
    //Show the update events from external services
    public static final boolean SHOW_EXTERNAL_SERVICE_UPDATE_EVENTS = false;

    /**
     * Private so the holder cannot be instantiated.
     */
    private SystemSpecificationInfoDebugLogging() {

    }

}
