/*
 * Creates and starts a Camel context for the node, with routes from the registered RouteBuilder
 * and an ActiveMQ component that reaches the node's embedded broker in-VM, then registers the
 * context as a service. The component is added under the name appbroker, so routes address the
 * broker through appbroker: endpoints. The broker name is sanitized with the same pattern as in
 * AppBrokerBundleActivator; any other pattern would point the vm URL at a broker that create=false
 * will not create. stop releases the registration, the context and the grabber in that order.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceRegistration;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;

import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

public final class CamelBundleActivator implements BundleActivator {

    private static final String ACTIVEMQ_VM_CONNECTOR_URL_PATTERN = "vm://%s?create=false";
    private static final String CAMEL_ACTIVEMQ_PROTOCOL = "appbroker";
    private static final long GATEWAY_REQUEST_TIMEOUT_MILLIS = 120000L;

    /**
     * Kept open while the context runs and closed only in stop.
     */
    private ServiceGrabber grabber;
    private CamelContext camelContext;
    private ServiceRegistration registration;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        grabber = new ServiceGrabber(context);
        final NetworkNodeConfig config = grabber.getService(NetworkNodeConfig.class);

        final RouteBuilder routeBuilder = grabber.getService(RouteBuilder.class);

        CamelContext camelContext = createCamelContext(config, routeBuilder);
        // The component must be added before start so routes using appbroker: endpoints can
        // resolve it.
        camelContext.addComponent(CAMEL_ACTIVEMQ_PROTOCOL, makeAppBrokerActiveMQComponent(config.getBrokerName().replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_")));
        camelContext.start();
        registration = context.registerService(CamelContext.class, camelContext, new ImmutablePair[0]);

        this.camelContext = camelContext;
    }

    private static ActiveMQComponent makeAppBrokerActiveMQComponent(final String brokerName) {
        ActiveMQComponent component = ActiveMQComponent.activeMQComponent();
        // Request-reply exchanges through this component wait at most 120000 ms (2 minutes) for an
        // answer.
        component.setRequestTimeout(GATEWAY_REQUEST_TIMEOUT_MILLIS);
        String connectionUrl = String.format(ACTIVEMQ_VM_CONNECTOR_URL_PATTERN, brokerName);
        component.setBrokerURL(connectionUrl);
        return component;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        // The nested finally blocks run every step even if an earlier one throws, and all fields
        // are cleared at the end; an exception from a later step replaces an earlier one.
        try {
            registration.unregister();
        } finally {
            try {
                camelContext.stop();
            } finally {
                try {
                    grabber.close();
                } finally {
                    registration = null;
                    camelContext = null;
                    grabber = null;
                }
            }
        }
    }

    private static CamelContext createCamelContext(final NetworkNodeConfig config, final RouteBuilder routeBuilder) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        final CamelContext camelContext = new DefaultCamelContext();
        camelContext.addRoutes(routeBuilder);

        return camelContext;
    }

}
