/*
 * Handles uncaught throwables by logging them and, once an AdvisoryManager has been set, also
 * sending a durable error advisory to all users. The volatile field lets setAdvisoryManager be
 * called from another thread; until it is called, only the log entry is written. An out-of-memory
 * error found in the nested exceptions gives a critical message with no payload, while any other
 * error carries its printed stack trace as the payload.
 */
package com.melritix.lanet.server.main;

import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    private volatile AdvisoryManager advisoryManager;

    public void setAdvisoryManager(AdvisoryManager advisoryManager) {
        this.advisoryManager = advisoryManager;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOGGER.error("Uncaught Exception", e);
        // Read once into a local, so the null check and the send use the same manager even if the
        // setter runs in between.
        AdvisoryManager advisoryManager = this.advisoryManager;
        if (advisoryManager != null) {
            try {
                String title;
                String message;
                String detail = null;

                // ExceptionUtils searches e and its nested exceptions, so a wrapped
                // OutOfMemoryError still selects the critical message.
                if (ExceptionUtils.containsNestedException(e, OutOfMemoryError.class)) {
                    title = "Critical Server Error";
                    message = "The LiveNX server ran out of memory, and cannot continue to run stably\n" +
                            "and reliably.  It is HIGHLY recommended that the server be restarted.";
                } else {
                    title = "Server Error";
                    message = "An unhandled error occurred in the LiveNX server, which may have left " +
                            "the application in an unstable state.  It is recommended that the server " +
                            "be restarted.";

                    StringWriter detailBuffer = new StringWriter();
                    PrintWriter detailPrintWriter = new PrintWriter(detailBuffer);
                    // Closing the PrintWriter flushes the trace into the StringWriter before
                    // toString reads it.
                    e.printStackTrace(detailPrintWriter);
                    detailPrintWriter.close();
                    detail = detailBuffer.toString();
                }

                AdvisoryParams params = AdvisoryParamsBuilder.create(title, message)
                        .asDurable().asError().withPayload(detail).finish();
                // Any failure here is caught below, so the handler never throws back into the
                // terminating thread.
                advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
            } catch (ServiceUnavailableException ignored) {
                // the advisory could not be delivered; nothing more to do
            } catch (Exception e1) {
                // Errors other than an unavailable service are logged alongside the original
                // error.
                LOGGER.error("Exception while processing uncaught exception", e1);
            }
        }
    }
}
