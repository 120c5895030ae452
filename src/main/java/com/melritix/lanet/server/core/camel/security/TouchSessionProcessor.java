/*
 * Refreshes the last-access time of the session belonging to the subject in the SecuritySubject
 * header.
 */
package com.melritix.lanet.server.core.camel.security;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * Resets the timeout of the session associated with the user's {@link Subject}
 */
public class TouchSessionProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void process(final Exchange exchange) throws Exception {
        final Message in = exchange.getIn();
        final Subject subject = in.getHeader("SecuritySubject", Subject.class);
        if (subject != null) {
            // Passing false means no session is created for a subject that has none. Without a
            // subject or a session nothing happens.
            final Session session = subject.getSession(false);
            if (session != null) {
                session.touch();
            }
        }
    }
}
