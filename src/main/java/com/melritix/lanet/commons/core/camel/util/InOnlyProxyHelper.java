/*
 * Turns interface method calls into one-way Camel messages. The proxy's handler wraps each call's
 * method and arguments in a BeanInvocation and sends it as the body of an InOnly exchange through
 * one shared producer. It then returns null without waiting for a reply. The only feedback the
 * caller gets is an exception recorded on the exchange, which the handler rethrows after
 * processing.
 */
package com.melritix.lanet.commons.core.camel.util;

import com.melritix.commons.lang.reflect.ProxyUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.camel.Endpoint;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Producer;
import org.apache.camel.RuntimeCamelException;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.camel.impl.DefaultExchange;

/**
 * Camel in only proxy helper.
 */
public final class InOnlyProxyHelper {

    private InOnlyProxyHelper() {}

    public static <T> T createProxy(final Endpoint endpoint, final Producer producer, final Class<T>... interfaces) {
        return (T) ProxyUtils.newProxyInstance(new InOnlyCamelInvocationHandler(endpoint, producer), interfaces);
    }

    public static <T> T createProxy(final Endpoint endpoint, final Class<T>... interfaces) throws Exception {
        // Creates a fresh producer from the endpoint for each proxy built through this overload.
        return createProxy(endpoint, endpoint.createProducer(), interfaces);
    }

    //
    // InOnlyCamelInvocationHandler.
    //

    private static class InOnlyCamelInvocationHandler implements InvocationHandler {

        //
        // Private members.
        //

        private final Endpoint endpoint;
        private final Producer producer;

        //
        // Constructor.
        //

        public InOnlyCamelInvocationHandler(final Endpoint endpoint, final Producer producer) {
            this.endpoint = endpoint;
            this.producer = producer;
        }

        //
        // InvocationHandler implementation.
        //

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            BeanInvocation invocation = new BeanInvocation(method, args);
            Exchange exchange = new DefaultExchange(endpoint, ExchangePattern.InOnly);
            exchange.getIn().setBody(invocation);

            // Processing completes before returning, so any exception is already on the exchange
            // when it is read below.
            producer.process(exchange);

            Throwable fault = exchange.getException();
            if (fault != null) {
                // A RuntimeCamelException wrapping a RuntimeException is unwrapped so the caller
                // sees the original. Other causes keep the wrapper, and non-Camel exceptions are
                // thrown as they are.
                if (fault instanceof RuntimeCamelException) {
                    // Unwrap the RuntimeCamelException
                    if (fault.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) ((RuntimeCamelException) fault).getCause();
                    }
                    throw ((RuntimeCamelException) fault);
                }
                throw fault;
            }

            return null;
        }
    }

}
