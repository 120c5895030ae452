/*
 * Holds one shared ActiveMQ setting: a maximum inactivity duration of 120000.
 */
package com.melritix.lanet.commons.core.transport;

public class CommonConnectionSettings {
    // *** ACTIVEMQ ***
    public static final long ACTIVEMQ_MAX_INACTIVITY_DURATION = 120000;
}
