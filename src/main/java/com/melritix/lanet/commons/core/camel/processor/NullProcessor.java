package com.melritix.lanet.commons.core.camel.processor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * A dummy route {@link Processor} that does nothing.
 */
public class NullProcessor implements Processor {

    /**
     * Leaves the exchange untouched; use it where a route needs a processor that does nothing.
     */
    @Override
    public void process(Exchange exchange) throws Exception {
        // deliberate no-op
    }
}
