package com.melritix.lanet.server.core.camel.security;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Filter the incoming headers to remove any Subject instance
 */
public class SubjectFilter implements Processor {

    @Override
    public void process(final Exchange exchange) throws Exception {
        // Later steps see no subject unless a processor adds one again.
        exchange.getIn().removeHeader("SecuritySubject");
    }
}
