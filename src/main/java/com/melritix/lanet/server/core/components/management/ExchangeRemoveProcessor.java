/*
 * Camel processor that removes each exchange it handles from its context's inflight repository;
 * the context is fixed at construction, and a null one is rejected there by
 * ValidationUtils.checkNull.
 */
package com.melritix.lanet.server.core.components.management;

import com.melritix.commons.util.ValidationUtils;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class ExchangeRemoveProcessor implements Processor {
    private final CamelContext context;

    public ExchangeRemoveProcessor(final CamelContext context) {
        ValidationUtils.checkNull(context);

        this.context = context;
    }

    @Override
    public void process(final Exchange exchange) throws Exception {
        context.getInflightRepository().remove(exchange);
    }

}
