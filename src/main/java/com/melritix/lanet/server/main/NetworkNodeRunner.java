/*
 * Builds network node settings from application properties and starts a node from them.
 * makeNetworkNodeConfig leaves the broker enabled only when a fixed name, a valid accept port and,
 * for the remote role, a valid central server are configured. runNetworkNode validates its
 * arguments, registers each component class with its resource and starts the node;
 * LiveActionServerMain feeds the first into the second.
 */
package com.melritix.lanet.server.main;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.node.NeighborConfig;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.server.core.node.NetworkNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkNodeRunner {
    private static final Logger LOGGER = LogManager.getLogger();

    public static NetworkNodeConfig makeBasicNetworkNodeConfig() {
        // A fixed node name with broker JMX on; the broker-enabled and port settings are left at
        // the config's defaults.
        return (new NetworkNodeConfig("mynode", true)).setEnableBrokerJmx(true);
    }

    public static NetworkNodeConfig makeNetworkNodeConfig() {
        // The broker stays disabled unless networknode.enabled is set to true.
        boolean brokerEnabled = ApplicationProperties.getBooleanProperty("networknode.enabled", false);
        String brokerRole = ApplicationProperties.getProperty("networknode.role");
        String brokerName = ApplicationProperties.getProperty("networknode.name");
        Integer brokerPort = ApplicationProperties.getIntProperty("networknode.accept.port");
        boolean brokerNameRandom = false;
        if (brokerName == null) {
            // Without a configured name, the node gets a random 12-letter lowercase name, and the
            // broker is then turned off in the final else branch.
            brokerName = StringUtils.createRandomGenerator("abcdefghijklmnopqrstuvwxyz", 12).get();
            brokerNameRandom = true;
        }

        NetworkNodeConfig config = (new NetworkNodeConfig(brokerName, brokerNameRandom)).setEnableBrokerJmx(true).setBrokerEnabled(brokerEnabled).setBrokerRole(brokerRole);
        if (!brokerNameRandom) {
            if (brokerEnabled) {
                // The port must be in 1..65535: a missing value, 0 or 70000 all disable the
                // broker, and the local flag is cleared so the remote-role check below is skipped.
                if (brokerPort != null && brokerPort > 0 && brokerPort <= 65535) {
                    config = config.setBrokerPort(brokerPort).setBrokerPort(brokerPort);
                } else {
                    config = config.setBrokerEnabled(false);
                    brokerEnabled = false;
                }
            }

            // The role comparison ignores case, so "REMOTE" also matches. The broker stays on only
            // if the central server port is in range and an address is set, which makes that
            // server the only neighbor.
            if (brokerEnabled && "remote".equalsIgnoreCase(config.getBrokerRole())) {
                String centralServerAddress = ApplicationProperties.getProperty("networknode.central.server.address");
                Integer centralServerPort = ApplicationProperties.getIntProperty("networknode.central.server.port");
                if (centralServerPort != null && centralServerPort > 0 && centralServerPort <= 65535) {
                    if (centralServerAddress != null && centralServerPort != null) {
                        NeighborConfig nc = new NeighborConfig(centralServerAddress, centralServerPort);
                        config = config.setBrokerNeighbors(Arrays.asList(nc));
                        config = config.setBrokerEnabled(true);
                    } else {
                        config = config.setBrokerEnabled(false);
                    }
                } else {
                    config = config.setBrokerEnabled(false);
                }
            }
        } else {
            config = config.setBrokerEnabled(false);
        }

        return config;
    }

    /**
     * Parses "address:port" with an optional third part, for example "host:61616" gives address
     * host and port 61616. A null input throws IllegalArgumentException. Anything other than two
     * or three colon-separated parts, including an IPv6 address written with colons, throws
     * ParseException, as does a non-numeric port.
     */
    private static NeighborConfig parseNeighborConfig(String s) throws ParseException {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        } else {
            String[] parts = s.split(":");

            try {
                boolean duplex;
                if (parts.length >= 2 && parts.length <= 3) {
                    String address = parts[0];
                    int port = Integer.parseInt(parts[1]);
                    NeighborConfig neighborConfig = new NeighborConfig(address, port);
                    if (parts.length >= 3) {
                        String duplexString = parts[2];
                        if (duplexString.equals("true")) {
                            duplex = true;
                        } else {
                            if (!duplexString.equals("false")) {
                                throw new ParseException("invalid duplex (should be true or false): " + duplexString);
                            }

                            duplex = true;
                        }

                        neighborConfig = neighborConfig.setDuplex(true);
                    }

                    neighborConfig = neighborConfig.setDuplex(true);
                    return neighborConfig;
                } else {
                    throw new ParseException("invalid network node neighbor specification: " + s);
                }
            } catch (NumberFormatException nfe) {
                throw new ParseException("invalid port: " + parts[1], nfe);
            }
        }
    }

    public static NetworkNode runNetworkNode(NetworkNodeConfig config, List<Class<?>> componentActivators, RouteBuilder routeBuilder, ImmutablePair<Class<?>, Object>... componentResources) throws Exception {
        // Turns the component-class and resource pairs into a map keyed by component class, then
        // delegates to the overload below.
        return runNetworkNode(config, componentActivators, routeBuilder, CollectionUtils.toImmutableMap(componentResources));
    }

    public static NetworkNode runNetworkNode(NetworkNodeConfig config, List<Class<?>> componentActivators, RouteBuilder routeBuilder, Map<Class<?>, Object> componentResources) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        } else if (componentActivators == null) {
            throw new IllegalArgumentException("componentActivators is null");
        } else if (routeBuilder == null) {
            throw new IllegalArgumentException("routeBuilder is null");
        } else {
            NetworkNode node = new NetworkNode(config, routeBuilder);

            // Components are added in list order under their class names. Each receives the map
            // entry for its class, so a class without a pair is passed whatever the map returns
            // for a missing key.
            for (Class<?> activator : componentActivators) {
                Object resource = componentResources.get(activator);
                node.addComponent(activator.getName(), resource);
            }

            // start is called only after every component has been added; the node returned is
            // already started.
            node.start();
            return node;
        }
    }
}
