/*
 * An ActiveMQ broker filter. On each send, it writes the producing connection's id, as a string,
 * into the "ConnectionId" property, then passes the message down the broker chain. Messages whose
 * context has no connection id are forwarded without the property.
 */
package com.melritix.lanet.server.core.activemq;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.ConnectionId;
import org.apache.activemq.command.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionIdPropertyBroker extends BrokerFilter {

    private static final Logger LOGGER = LogManager.getLogger();

    public ConnectionIdPropertyBroker(Broker next) {
        super(next);
    }

    @Override
    public void send(ProducerBrokerExchange producerExchange, Message message) throws Exception {
        ConnectionId connectionId = producerExchange.getConnectionContext().getConnectionId();

        if(connectionId != null) {
            // Tag the message with the id of the producing connection
            message.setProperty("ConnectionId", connectionId.toString());
        }

        // Forwarding happens on every path, so this filter never drops a message.
        next.send(producerExchange, message);
    }
}
