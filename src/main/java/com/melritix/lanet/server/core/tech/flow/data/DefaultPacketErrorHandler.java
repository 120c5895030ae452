package com.melritix.lanet.server.core.tech.flow.data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DefaultPacketErrorHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String GET_CALLER_TARGET_METHOD_NAME = "handleError";

    /**
     * Only logs the message and exception at error level; nothing is rethrown to the caller.
     */
    public static final PacketErrorHandler INSTANCE = (message, exception) -> {

        // Get the name of the class whose method called handleError().
        // Use that in the logger construction if we can.  If we can't then just use
        // the logger that we already have in DefaultPacketErrorHandler.
        String callerName = getCallerClassName();

        // If we get a caller name, construct a "local" logger.  That allows the
        // logging framework to know the correct source of the error.
        Logger logger = (callerName != null) ? LogManager.getLogger(callerName) : LOGGER;

        // Log the error provided to this method.
        logger.error(String.format("[DefaultPacketErrorHandler] %s", message), exception);

    };

    /**
     * Returns the class of the first frame after the first run of frames named handleError.
     * Matching is by method name only, so a delegating method also named handleError is skipped
     * over. Returns null if no such frame follows.
     */
    private static String getCallerClassName() {

        // Walk the stack looking for the name of the class that called
        // PacketErrorHandler.handleError().

        // If no such caller is found we just return null.  Then above
        // we'll use the logger field that we already have.

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();

        boolean foundPrevious = false;

        for (int i = 0; i < trace.length; i++) {

            if (trace[i].getMethodName().equals(GET_CALLER_TARGET_METHOD_NAME)) {
                // This element is for the method above; the caller comes after it.
                foundPrevious = true;
            } else if (foundPrevious) {
                // First element after the method above: the caller of our method.
                return trace[i].getClassName();
            }

        }

        return null;

    }

}
