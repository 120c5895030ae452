/*
 * Rebuilds a Shiro Subject from the SessionId header and stores it under SecuritySubject, where
 * BindSubjectProcessor and TouchSessionProcessor look for it.
 */
package com.melritix.lanet.server.core.camel.security;

import java.io.Serializable;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.subject.Subject;

/**
 * Retrieves a {@link Subject} from the session id in the request headers
 */
public final class LookupSubjectProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void process(final Exchange exchange) throws Exception {
        final Message in = exchange.getIn();
        final Serializable sessionId = in.getHeader("SessionId", Serializable.class);

        Subject subject = null;
        if (sessionId != null) {
            try {
                // Failures while building the subject are logged and swallowed, so the exchange
                // carries on without the header.
                subject = new Subject.Builder().sessionId(sessionId).buildSubject();
            } catch (final Exception e) {
                LOGGER.info("failed to retrieve session", e);
            }
        }

        if (subject != null) {
            in.setHeader("SecuritySubject", subject);
        } else {
            // Also reached when SessionId is missing. Any SecuritySubject header already present
            // is left as it is.
            LOGGER.info("subject lookup failed");
        }
    }
}
