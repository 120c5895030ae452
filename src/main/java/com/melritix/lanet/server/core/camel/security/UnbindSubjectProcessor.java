/*
 * Removes whatever subject is bound to the current thread, undoing BindSubjectProcessor. It runs
 * whatever the headers contain.
 */
package com.melritix.lanet.server.core.camel.security;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.util.ThreadContext;

/**
 * Unbinds a previously bound subject from the thread context
 */
public final class UnbindSubjectProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void process(final Exchange exchange) throws Exception {
        ThreadContext.unbindSubject();
    }
}
