/*
 * Binds the Shiro Subject carried in the SecuritySubject header to the current thread so later
 * Shiro calls on that thread see it. When the header is absent it logs at info level and leaves
 * the thread unchanged. UnbindSubjectProcessor undoes the binding.
 */
package com.melritix.lanet.server.core.camel.security;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * Retrieves a {@link Subject} from the request headers and binds it to the thread
 */
public final class BindSubjectProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void process(final Exchange exchange) throws Exception {
        final Message in = exchange.getIn();
        final Subject subject = in.getHeader("SecuritySubject", Subject.class);
        if (subject != null) {
            ThreadContext.bind(subject);
        } else {
            LOGGER.info("did not bind subject to thread (no subject on request)");
        }
    }
}
