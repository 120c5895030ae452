/*
 * An ActiveMQ broker filter. On each send, it checks whether the producing connection is a network
 * connection, such as a link from another broker. If so, it records that connection's remote
 * address in the "RemoteConnectionAddress" property. Messages from ordinary client connections
 * pass through unmarked.
 */
package com.melritix.lanet.server.core.activemq;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.ProducerBrokerExchange;
import org.apache.activemq.command.Message;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkConnectionPropertyBroker extends BrokerFilter {

    private static final Logger LOGGER = LogManager.getLogger();

    public NetworkConnectionPropertyBroker(Broker next) {
        super(next);
    }

    @Override
    public void send(ProducerBrokerExchange producerExchange, Message message) throws Exception {
    	// Tag messages arriving over a network connection with the remote address
        if(producerExchange.getConnectionContext().getConnection().isNetworkConnection()) {
            message.setProperty("RemoteConnectionAddress", producerExchange.getConnectionContext().getConnection().getRemoteAddress());    
        }
        
        // Forwarded whether or not the property was added, so this filter never drops a message.
        next.send(producerExchange, message);
    }
}
