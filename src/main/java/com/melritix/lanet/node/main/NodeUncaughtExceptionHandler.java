/*
 * Handles uncaught exceptions on node threads. It always logs the exception. Once an
 * AdvisoryForwarder has been set, it also sends a durable error advisory to all users, worded by
 * whether the error chain holds an OutOfMemoryError. The node name and forwarder are set
 * separately through volatile fields and may still be null when an exception arrives.
 */
package com.melritix.lanet.node.main;

import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.text.ThrowableToStringParser;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs uncaught exceptions and forwards an advisory about them to all users.
 */
public class NodeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Turns a throwable into text for the advisory payload.
     */
    private final ThrowableToStringParser throwableToStringParser = new ThrowableToStringParser(null);

    private volatile String nodeName;
    private volatile AdvisoryForwarder advisoryForwarder;

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setAdvisoryForwarder(AdvisoryForwarder advisoryForwarder) {
        this.advisoryForwarder = advisoryForwarder;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.error("Uncaught Exception", e);

        // Copies the volatile field once, so a concurrent setter cannot change it between the null
        // check and the call.
        AdvisoryForwarder advisoryForwarder = this.advisoryForwarder;
        if (advisoryForwarder != null) {
            try {
                String detail = null;
                // A node name that was never set appears as "(Unknown)".
                String resolvedNodeName = nodeName != null ? nodeName : "(Unknown)";
                String title;
                String message;
                // Only the chain is searched for OutOfMemoryError; in that case detail stays null,
                // so no stack text is built or sent.
                if (ExceptionUtils.containsNestedException(e, OutOfMemoryError.class)) {
                    title = "Critical Node Error";
                    message =
                            "The LiveNX node \"" + resolvedNodeName + "\" ran out of memory, and cannot continue to run stably\n" +
                            "and reliably.  It is HIGHLY recommended that the node be restarted.";
                } else {
                    title = "Node Error";
                    message =
                            "An unhandled error occurred in the LiveNX node \"" + resolvedNodeName + "\", which may have left" +
                            " the application in an unstable state.  It is recommended that the node be restarted.";
                    detail = throwableToStringParser.parse(e);
                }
                // A ServiceUnavailableException from forwarding is dropped silently; any other
                // exception is logged, never rethrown.
                AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asDurable().asError().withPayload(detail).finish();
                advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
            } catch (ServiceUnavailableException ignored) {
            } catch (Exception e2) {
                // yes, swallow any error here
                LOGGER.error("Exception while processing uncaught exception", e2);
            }
        }
    }
}
