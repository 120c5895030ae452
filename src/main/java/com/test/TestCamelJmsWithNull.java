/*
 * Uses the same embedded-broker setup as the map test, but sends a null body once a second to a
 * queue endpoint that asks for JMS object messages. The second route logs whatever body comes back
 * off the queue. A failed send is logged and the loop goes on.
 */
package com.test;

import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCamelJmsWithNull {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DIRECT_URL = "direct:start";
    /**
     * jmsMessageType=Object makes Camel's JMS component send an ObjectMessage whatever the body
     * is, here a null.
     */
    private static final String QUEUE_URL = "activemq:queue:myqueue?jmsMessageType=Object";

    public static void main(String... args) throws Exception {
        test();
    }

    public static void test() throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

        CamelContext context = new DefaultCamelContext();
        context.addComponent("activemq", ActiveMQComponent.activeMQComponent("vm://localhost?broker.persistent=false"));
        context.addRoutes(new RouteBuilder() {
            public void configure() throws Exception {
                from(DIRECT_URL).to(QUEUE_URL);
                from(QUEUE_URL).log("received message: ${body}");
            }
        });

        context.start();

        ProducerTemplate producerTemplate = context.createProducerTemplate();
        while (true) {
            try {
                // The body is null on every pass, so each send checks how a null object payload
                // goes through the queue.
                producerTemplate.sendBody(DIRECT_URL, null);
            } catch (Exception e) {
                LOGGER.error("", e);
            }

            // throttle the messages
            Thread.sleep(1000);
        }
    }
}
