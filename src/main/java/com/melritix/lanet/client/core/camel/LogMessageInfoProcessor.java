/*
 * Camel processor that writes one info log line per message, giving its JMS destination, a short
 * description of its body and its size, without changing the exchange. The out message is used
 * when present, otherwise the in message. A BeanInvocation body is shown as Class.method(), and
 * any other body by its class's simple name. A private helper can log all headers sorted by name.
 */
package com.melritix.lanet.client.core.camel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.component.bean.BeanInvocation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LogMessageInfoProcessor implements Processor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * {@inheritDoc} Logs the destination, content and size of the message. Only logs anything if the message has a
     * body, an integer {@code MessageSize} header and a {@code JMSDestination} header.
     */
    @Override
    public void process(Exchange exchange) throws Exception {
        // Choosing the out message when one exists makes the line describe what the exchange
        // currently carries.
        Message message = exchange.hasOut() ? exchange.getOut() : exchange.getIn();
        Object body = null;
        if ((body = message.getBody()) != null) {
            Object size = message.getHeader("MessageSize");
            // A size header of any other type, such as a Long or a String, skips logging entirely.
            if (size != null && size instanceof Integer) {
                Object jmsDestination = message.getHeader("JMSDestination");
                if (jmsDestination != null) {
                    String content;
                    if (body instanceof BeanInvocation) {
                        BeanInvocation bi = (BeanInvocation) body;
                        content = String.format("%s.%s()",
                                bi.getMethod().getDeclaringClass().getSimpleName(),
                                bi.getMethod().getName());
                    } else {
                        content = body.getClass().getSimpleName();
                    }

                    LOGGER.info(String.format("%s <-- %s (%,d bytes)", jmsDestination, content, size));
                }
            }
        }
    }

    /**
     * Logs a heading line, then one "name = value" line per header in alphabetical order. Each
     * value is read again by name after the keys are sorted.
     */
    private static void logHeaders(Message message) {
        LOGGER.info("MESSAGE HEADERS:");
        List<String> headerNames = new ArrayList<>();

        for (Map.Entry<String, Object> entry : message.getHeaders().entrySet()) {
            headerNames.add(entry.getKey());
        }

        Collections.sort(headerNames);

        for (String headerName : headerNames) {
            LOGGER.info(String.format("%s = %s", headerName, message.getHeader(headerName)));
        }
    }
}
