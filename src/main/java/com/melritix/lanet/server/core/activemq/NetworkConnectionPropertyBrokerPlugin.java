/*
 * Broker plugin that wraps the given broker in a NetworkConnectionPropertyBroker, so each send
 * passes through it first.
 */
package com.melritix.lanet.server.core.activemq;

import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerPlugin;

public class NetworkConnectionPropertyBrokerPlugin implements BrokerPlugin {

    @Override
    public Broker installPlugin(Broker broker) throws Exception {
        return new NetworkConnectionPropertyBroker(broker);
    }
}
