/*
 * An ActiveMQ broker filter. On each send, it stores the message's size in its "MessageSize"
 * property and then forwards the message unchanged down the broker chain.
 */
package com.melritix.lanet.server.core.activemq;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Register the size of the incoming ActiveMQ message as a message property.
 */
public class MessageSizePropertyBroker extends BrokerFilter {

    private static final Logger LOGGER = LogManager.getLogger();

    public MessageSizePropertyBroker(Broker next) {
        super(next);
    }

    @Override
    public void send(ProducerBrokerExchange producerExchange, Message message) throws Exception {
    	
    	// The size is read before the property is set on the message.
    	message.setProperty("MessageSize", message.getSize());
    	
        // Forwarding happens on every send, so this filter never drops a message.
        next.send(producerExchange, message);
    }
}
