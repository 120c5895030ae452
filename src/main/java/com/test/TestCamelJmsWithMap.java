/*
 * Starts a Camel context inside this JVM with an ActiveMQ component, routes a direct endpoint into
 * a queue and logs each body read back off that queue. It then sends one body per second, forever,
 * built by a BodyFactory. The factories differ only in the shape of the body: a map of integers, a
 * map holding a TestObject, a Wrapper around such a map, or a bare TestObject. main uses the
 * TestObject map. A failed send is logged and the loop goes on.
 */
package com.test;

import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.activemq.camel.component.ActiveMQComponent;
import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCamelJmsWithMap {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DIRECT_URL = "direct:start";
    private static final String QUEUE_URL = "activemq:queue:myqueue";

    /**
     * test calls createBody once on each pass of its loop, so every send gets a new body object.
     */
    public interface BodyFactory {
        Object createBody();
    }

    public static void main(String... args) throws Exception {
        test(new TestObjectMapBodyFactory());
    }

    public static void test(final BodyFactory bodyFactory) throws Exception {
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);

        CamelContext context = new DefaultCamelContext();
        // The vm transport with broker.persistent=false runs a broker inside this JVM that keeps
        // nothing on disk, so the queue starts empty on each run.
        context.addComponent("activemq", ActiveMQComponent.activeMQComponent("vm://localhost?broker.persistent=false"));
        context.addRoutes(new RouteBuilder() {
            public void configure() throws Exception {
                // The first route fills the queue from the direct endpoint and the second drains
                // it, so each body is both sent and received within this process.
                from(DIRECT_URL).to(QUEUE_URL);
                from(QUEUE_URL).log("received message: ${body}");
            }
        });

        context.start();

        ProducerTemplate producerTemplate = context.createProducerTemplate();
        // Nothing breaks out of this loop; the program runs until the JVM is stopped.
        while (true) {
            try {
                producerTemplate.sendBody(DIRECT_URL, bodyFactory.createBody());
            } catch (Exception e) {
                // Catching here keeps one failed send from ending the loop.
                LOGGER.error("", e);
            }

            // throttle the messages
            Thread.sleep(1000);
        }
    }

    static class PrimitiveMapBodyFactory implements BodyFactory {
        @Override
        public Object createBody() {
            Map<Integer, Integer> map = new HashMap<>();
            map.put(1, 2);
            return map;
        }
    }

    static class TestObjectMapBodyFactory implements BodyFactory {
        @Override
        public Object createBody() {
            Map<Integer, TestObject> map = new HashMap<>();
            map.put(1, new TestObject());
            return map;
        }
    }

    static class WrappedObjectBodyFactory implements BodyFactory {
        @Override
        public Object createBody() {
            Map<Integer, TestObject> map = new HashMap<>();
            map.put(1, new TestObject());
            // contents is declared as Object, so the body's top-level type is Wrapper rather than
            // Map.
            return new Wrapper(map);
        }
    }

    static class TestObjectBodyFactory implements BodyFactory {
        @Override
        public Object createBody() {
            return new TestObject();
        }
    }

    static class TestObject implements Serializable {
        @Override
        public String toString() {
            return "This is a test.";
        }
    }

    static class Wrapper implements Serializable {
        private Object contents;

        public Wrapper(Object contents) {
            this.contents = contents;
        }

        @Override
        public String toString() {
            // Throws NullPointerException if the Wrapper was built with null contents.
            return contents.toString();
        }
    }
}
