/*
 * Names the destinations as plain string constants. Unlike CommonMessageHeaders and
 * RemoteServiceNames, this class is neither final nor given a private constructor, so the language
 * lets it be instantiated or subclassed.
 */
package com.melritix.lanet.commons.core.transport;

public class JmsDestinationNames {
    // JMS QUEUES AND TOPICS
    public static final String LOGIN_QUEUE = "Login";
    public static final String SERVICE_QUEUE = "ServiceExport";
    public static final String SESSION_REFRESH_QUEUE = "SessionRefresh";
    public static final String CONNECTION_REFRESH_QUEUE = "ConnectionRefresh";
    public static final String SERVER_MANAGEMENT = "ManagementServiceExport";
    public static final String SERVER_MANAGEMENT_TOGGLE = "ManagementServiceStart";
    public static final String SERVICE_OUT_DUMMY = "ServiceOutDummy";
    public static final String DEV_NULL = "DevNull";
}
