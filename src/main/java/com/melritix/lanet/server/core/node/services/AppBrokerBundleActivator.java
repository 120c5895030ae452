/*
 * Runs an embedded, non-persistent message broker for the node and publishes a connection factory
 * for it. start reads NetworkNodeConfig, builds and starts the broker, and waits until it is up.
 * Only then does it register an in-VM ConnectionFactory tagged type=appBroker, which
 * ComponentBundleActivator looks up by that tag. The broker may listen on a TCP port and opens a
 * one-way link to each configured neighbor broker. stop reverses start, unregistering the factory
 * before stopping the broker.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.ServiceRegistration;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.lanet.commons.core.node.NeighborConfig;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.server.core.activemq.NetworkConnectionPropertyBrokerPlugin;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.activemq.network.DiscoveryNetworkConnector;
import org.apache.activemq.network.NetworkConnector;

public final class AppBrokerBundleActivator implements BundleActivator {

    /**
     * A vm URL with create=false attaches to the broker already running under that name instead of
     * creating a new one. The name must therefore be sanitized exactly as the broker name is.
     */
    private static final String VM_CONNECTION_URL_PATTERN = "vm://%s?create=false";

    private static final String CONNECTION_USERNAME = null;
    private static final String CONNECTION_PASSWORD = null;

    /**
     * Reconnect timing for neighbor links, in milliseconds: with multiplier 4 the delay grows 1 s,
     * 4 s, 16 s, then stays capped at 60 s.
     */
    private static final long NETWORK_CONNECTOR_INITIAL_RECONNECT_DELAY = 1000L;
    private static final long NETWORK_CONNECTOR_MAX_RECONNECT_DELAY = 60000L;
    private static final int NETWORK_CONNECTOR_BACKOFF_MULTIPLIER = 4;

    private BrokerService brokerService;
    private ServiceRegistration registration;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        final ServiceGrabber grabber = new ServiceGrabber(context);
        final NetworkNodeConfig config = grabber.getService(NetworkNodeConfig.class);
        grabber.close();

        // The broker is kept in a local variable and stored in the field only after registration
        // succeeds; stop expects both fields to be set.
        final BrokerService brokerService = createBrokerService(config);
        brokerService.start();
        // The wait ensures the broker is up before any in-VM connection with create=false can be
        // made through the registered factory.
        brokerService.waitUntilStarted();

        final ConnectionFactory connectionFactory = createConnectionFactory(config);

        registration = context.registerService(ConnectionFactory.class, connectionFactory, new ImmutablePair<>("type", "appBroker"));
        this.brokerService = brokerService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        final BrokerService brokerService = this.brokerService;
        this.brokerService = null;
        registration.unregister();
        brokerService.stop();
        brokerService.waitUntilStopped();
    }

    private static BrokerService createBrokerService(NetworkNodeConfig config) throws Exception {
        final BrokerService brokerService = new BrokerService();
        // Characters other than letters, digits, '.', '_', '-' and ':' become '_', so 'node A/1'
        // becomes 'node_A_1'. The same expression is used in createConnectionFactory and
        // CamelBundleActivator and must stay identical in all three places.
        brokerService.setBrokerName(config.getBrokerName().replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_"));
        brokerService.setUseJmx(config.isEnableBrokerJmx());
        // No shutdown hook: the broker's life is driven only by this activator's stop. There is no
        // scheduler and no message store.
        brokerService.setUseShutdownHook(false);
        brokerService.setSchedulerSupport(false);
        brokerService.setPersistent(false);

        final List<BrokerPlugin> plugins = new ArrayList<>();
        plugins.add(new NetworkConnectionPropertyBrokerPlugin());
        brokerService.setPlugins(plugins.toArray(new BrokerPlugin[plugins.size()]));

        final ManagementContext managementContext = new ManagementContext();
        // When JMX is enabled, the broker registers its beans without opening its own JMX
        // connector.
        managementContext.setCreateConnector(false);
        brokerService.setManagementContext(managementContext);

        // A null port adds no TCP transport connector, so only in-VM clients and the outgoing
        // neighbor links reach the broker.
        final Integer port = config.getBrokerPort();
        if (port != null) {
            final String url = String.format("tcp://0.0.0.0:%s?keepAlive=true&wireFormat.maxInactivityDuration=%s", port, 120000L);
            brokerService.addConnector(url);
        }

        for (NeighborConfig neighbor : config.getBrokerNeighbors()) {
            final String brokerUrl = String.format(
                    "static:(tcp://%s:%s?keepAlive=true&wireFormat.maxInactivityDuration=%s)&initialReconnectDelay=%s&maxReconnectDelay=%s&backOffMultiplier=%s",
                    neighbor.getAddress(),
                    neighbor.getPort(),
                    120000L,
                    NETWORK_CONNECTOR_INITIAL_RECONNECT_DELAY,
                    NETWORK_CONNECTOR_MAX_RECONNECT_DELAY,
                    NETWORK_CONNECTOR_BACKOFF_MULTIPLIER
            );
            final NetworkConnector connector = new DiscoveryNetworkConnector(new URI(brokerUrl));
            // The neighbor's TTL limits how many broker hops messages and subscriptions travel.
            // With duplex off the link is one-way, so traffic in the other direction needs a
            // connector configured on the neighbor.
            connector.setNetworkTTL(neighbor.getTtl());
            connector.setDuplex(false);
            connector.setDynamicOnly(config.isNetworkDynamicOnly());
            connector.setConduitSubscriptions(config.isConduitNetworkSubscriptions());
            brokerService.addNetworkConnector(connector);
        }

        return brokerService;
    }

    private static ConnectionFactory createConnectionFactory(NetworkNodeConfig config) {
        return new ActiveMQConnectionFactory(
                CONNECTION_USERNAME,
                CONNECTION_PASSWORD,
                String.format(VM_CONNECTION_URL_PATTERN, config.getBrokerName().replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_"))
        );
    }
}
