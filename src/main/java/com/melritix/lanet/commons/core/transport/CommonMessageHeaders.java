/*
 * String constants naming the message headers for session id, expired-session topic name and
 * invoked service; the private constructor prevents instances.
 */
package com.melritix.lanet.commons.core.transport;

public final class CommonMessageHeaders {
    // JMS MESSAGE AND INVOCATION HEADER NAMES
    public static final String SESSION_ID = "SessionId";
    public static final String SESSION_EXPIRED_TOPIC_NAME = "SessionExpiredTopicName";
    public static final String INVOCATION_SERVICE = "InvocationService";

    private CommonMessageHeaders() {
    }
}
