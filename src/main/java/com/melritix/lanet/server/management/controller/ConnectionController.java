/*
 * Manages one Camel context that reaches a JMS broker through ActiveMQ and uses it to send a
 * boolean to a management toggle endpoint. The constructor builds the context with the broker
 * component and the management routes but does not start it. connect starts the context, first
 * building a new one if disconnect has cleared it. Each build also creates a pooled connection
 * factory, kept in a field so that disconnect can stop it together with the context.
 */
package com.melritix.lanet.server.management.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementRoutes;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.activemq.pool.PooledConnectionFactory;
import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionController {

    /**
     * The JMS request timeout, in milliseconds; 300000 is five minutes.
     */
    private static final long ACTIVEMQ_REQUEST_TIMEOUT = 300000L;
    /**
     * The context's shutdown timeout, in the shutdown strategy's time unit, which is seconds by
     * default.
     */
    private static final long CAMEL_SHUTDOWN_TIMEOUT = 10L;

    private CamelContext camelContext;
    private PooledConnectionFactory pooledConnectionFactory;
    private final String url;
    private final String port;

    private static final Logger LOGGER = LogManager.getLogger();

    public ConnectionController(String url, String port) {
        ValidationUtils.checkNull(url);
        ValidationUtils.checkNull(port);

        this.url = url;
        this.port = port;

        // A failure is logged rather than thrown, so the object is still constructed and the error
        // shows only in the log.
        try {
            initCamelContext();
        } catch (Exception e) {
            LOGGER.fatal("Failed to add camel routes.", e);
        }
    }

    private void initCamelContext() throws Exception {
        // Rebuilding tears down any existing context and its pool first, so only one pool stays
        // open.
        if (camelContext != null) {
            disconnect();
        }

        camelContext = new DefaultCamelContext();
        camelContext.addComponent("activemq", createActivemqComponent(url, port));
        camelContext.addRoutes(new ManagementRoutes());
        camelContext.getShutdownStrategy().setTimeout(CAMEL_SHUTDOWN_TIMEOUT);
    }

    public void connect() throws Exception {
        if (camelContext == null) {
            initCamelContext();
        }
        camelContext.start();
    }

    public void disconnect() throws Exception {
        if (camelContext != null) {
            camelContext.stop();
        }
        // Clearing the field makes the next connect build a fresh context, component and pool
        // instead of restarting the stopped one.
        camelContext = null;
        if (pooledConnectionFactory != null) {
            pooledConnectionFactory.stop();
            pooledConnectionFactory = null;
        }
    }

    public Endpoint createEndpoint(String url) {
        ValidationUtils.checkNull(url);
        return camelContext.getEndpoint(url);
    }

    public void sendStartMessage() {
        // Start and stop go to the same toggle endpoint and differ only in the body: true here,
        // false in sendStopMessage.
        Endpoint endpoint = camelContext.getEndpoint(ManagementRoutes.SERVER_MANAGEMENT_TOGGLE_URL);
        ProducerTemplate producerTemplate = camelContext.createProducerTemplate();

        try {
            producerTemplate.sendBody(endpoint, true);
        } finally {
            stopProducerTemplate(producerTemplate);
        }
    }

    public void sendStopMessage() {
        Endpoint endpoint = camelContext.getEndpoint(ManagementRoutes.SERVER_MANAGEMENT_TOGGLE_URL);
        ProducerTemplate producerTemplate = camelContext.createProducerTemplate();

        try {
            producerTemplate.sendBody(endpoint, false);
        } finally {
            stopProducerTemplate(producerTemplate);
        }
    }

    /**
     * Stop failures are only logged, so they never replace an exception thrown by the send before
     * the finally block runs.
     */
    private void stopProducerTemplate(ProducerTemplate producerTemplate) {
        try {
            producerTemplate.stop();
        } catch (Exception e) {
            LOGGER.warn("Failed to stop producer template.", e);
        }
    }

    private ActiveMQComponent createActivemqComponent(String jmsBrokerHost, String jmsBrokerPort) throws Exception {
        ValidationUtils.checkNull(jmsBrokerHost);
        ValidationUtils.checkNull(jmsBrokerPort);

        ActiveMQComponent activemqComponent = ActiveMQComponent.activeMQComponent();
        activemqComponent.setRequestTimeout(ACTIVEMQ_REQUEST_TIMEOUT);
        // With the connection tested on startup, an unreachable broker makes start fail at once
        // rather than on first use.
        activemqComponent.setTestConnectionOnStartup(true);
        activemqComponent.setConnectionFactory(createConnectionFactory(jmsBrokerHost, jmsBrokerPort));

        return activemqComponent;
    }

    private ConnectionFactory createConnectionFactory(String jmsBrokerHost, String jmsBrokerPort) throws Exception {
        if (jmsBrokerHost == null) {
            throw new IllegalArgumentException("jmsBrokerHost is null");
        }
        if (jmsBrokerPort == null) {
            throw new IllegalArgumentException("jmsBrokerPort is null");
        }

        String jmsBrokerUrl = String.format("tcp://%s:%s?keepAlive=true&wireFormat.maxInactivityDuration=%s", jmsBrokerHost, jmsBrokerPort, 120000L);
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsBrokerUrl);
        // Wrap the connection factory in a single-connection pool
        PooledConnectionFactory pooledConnectionFactory = new PooledConnectionFactory(connectionFactory);
        // One pooled connection is shared by up to 500 sessions, and idle connections are released
        // after 30000 ms.
        pooledConnectionFactory.setMaxConnections(1);
        pooledConnectionFactory.setMaximumActiveSessionPerConnection(500);
        pooledConnectionFactory.setIdleTimeout(30000);
        this.pooledConnectionFactory = pooledConnectionFactory;
        return pooledConnectionFactory;
    }
}
