/*
 * Logs the exception that the route recorded on the exchange under Exchange.EXCEPTION_CAUGHT, or
 * logs a warning when none is there. When ExceptionUtils finds a StackOverflowError nested in that
 * exception, it also renders the in-message body's object graph to a string, with non-serializable
 * objects annotated, and logs it as a second error.
 */
package com.melritix.lanet.commons.core.camel.processor;

import com.melritix.commons.debug.ObjectGraphDumper;
import com.melritix.commons.ex.ExceptionUtils;

import java.io.StringWriter;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogExceptionProcessor implements Processor {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void process(Exchange exchange) throws Exception {

        /*
         * Get the exception object from the exchange.
         */
        Throwable t = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        // A missing property means there is nothing to log but a warning.
        if (t != null) {

            /*
             * Log the error.
             */
            LOGGER.error("", t);

            /*
             * On a stack overflow, dump the message body's object graph.
             */
            if (ExceptionUtils.containsNestedException(t, StackOverflowError.class)) {
                // Only the in-message body is dumped, whatever the exchange's out message holds.
                Object body = exchange.getIn().getBody();
                if (body != null) {
                    try {
                        StringWriter writer = new StringWriter();
                        ObjectGraphDumper dumper = new ObjectGraphDumper(writer);
                        dumper.setAnnotateNonSerializableObjects(true);
                        dumper.dump(body);
                        writer.flush();
                        LOGGER.error("message body:\n" + writer.toString());
                    }
                    catch (Exception e) {
                        // A failure while dumping is caught and logged here, so it does not escape
                        // this processor after the original error has been logged.
                        LOGGER.error("failed to dump message body", e);
                    }
                }
            }
        }
        else {

            /*
             * Log a generic warning.
             */
            LOGGER.warn("no exception object on exchange");
        }
    }
}
