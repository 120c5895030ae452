package com.melritix.lanet.server.core.camel.security;

import com.melritix.commons.util.ValidationUtils;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.util.ThreadContext;

/**
 * Binds the request header of the given name (a JMS message property such as "ConnectionId") to
 * the thread context under the same name, for the code the exchange goes on to.
 */
public final class BindPropertyProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String name;

    public BindPropertyProcessor(final String name) {
        ValidationUtils.checkEmptyString(name);
        this.name = name;
    }

    @Override
    public void process(final Exchange exchange) throws Exception {
        final Object value = exchange.getIn().getHeader(name);
        if (value != null) {
            // The binding stays on this thread until UnbindPropertyProcessor runs on it.
            ThreadContext.put(name, value);
        } else {
            LOGGER.info("did not bind {} to thread (no such header on request)", name);
        }
    }
}
