package com.melritix.lanet.server.core.camel.security;

import com.melritix.commons.util.ValidationUtils;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.shiro.util.ThreadContext;

/**
 * Removes the value a BindPropertyProcessor bound to the thread context under the given name.
 */
public final class UnbindPropertyProcessor implements Processor {

    private final String name;

    public UnbindPropertyProcessor(final String name) {
        ValidationUtils.checkEmptyString(name);
        this.name = name;
    }

    @Override
    public void process(final Exchange exchange) throws Exception {
        // Runs whether or not a value was bound, so a later exchange on this thread does not
        // inherit it.
        ThreadContext.remove(name);
    }
}
