/*
 * Builds Typesafe Config objects for the remoting transport of four roles: server, node, analytics
 * node and node console. Each builder reads ports and hostnames from ApplicationProperties, or
 * from AnalyticsNodeProperties for the analytics node, and throws MissingRequiredSettingsException
 * when a required hostname is not a usable IPv4 address. It then writes HOCON text with one block
 * per role holding drawbridge.transport keys, logs it, and parses it. Last, it lays the cert
 * manager's SSL config over it with withFallback, so SSL values win on any shared key. Settings
 * are read at call time, so ApplicationProperties should be loaded first; with nothing loaded,
 * ports fall back to 7026 and the server builder throws.
 */
package com.melritix.lanet.common.core.service;

import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.server.core.security.remoting.RemotingCertAnalyticsNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManager;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AkkaApplicationProperties {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These block names are also passed to the cert manager's createSslProperties for the matching
     * role, so renaming one changes both the generated block and the SSL lookup.
     */
    public static final String SERVER_CONFIG_SUBSECTION = "liveaction-server-with-remoting";
    public static final String NODE_CONFIG_SUBSECTION = "liveaction-node";
    public static final String NODE_CONSOLE_CONFIG_SUBSECTION = "liveaction-node-console";
    public static final String ANALYTICS_NODE_CONFIG_SUBSECTION = "liveaction-analytics-node";

    public static final String REMOTING_SERVER_PORT_PROP = "remoting.server.port";
    public static final String REMOTING_SERVER_HOSTNAME_PROP = "remoting.server.hostname";
    private static final String REMOTING_SERVER_BIND_PORT_PROP = "remoting.server.bind-port";
    private static final String REMOTING_SERVER_BIND_HOSTNAME_PROP = "remoting.server.bind-hostname";

    /**
     * Node keys are read by three builders: the node's own config, the analytics node's view of
     * its peer node, and the node console, which reads them as fallbacks.
     */
    private static final String REMOTING_NODE_PORT_PROP = "remoting.node.port";
    public static final String REMOTING_NODE_HOSTNAME_PROP = "remoting.node.hostname";
    private static final String REMOTING_NODE_BIND_PORT_PROP = "remoting.node.bind-port";
    private static final String REMOTING_NODE_BIND_HOSTNAME_PROP = "remoting.node.bind-hostname";
    private static final String REMOTING_NODE_CONSOLE_PORT_PROP = "remoting.node.console.port";

    private static final String REMOTING_ANALYTICS_NODE_PORT_PROP = "remoting.analytics-node.port";
    public static final String REMOTING_ANALYTICS_NODE_HOSTNAME_PROP = "remoting.analytics-node.hostname";
    private static final String REMOTING_ANALYTICS_NODE_BIND_PORT_PROP = "remoting.analytics-node.bind-port";
    private static final String REMOTING_ANALYTICS_NODE_BIND_HOSTNAME_PROP = "remoting.analytics-node.bind-hostname";

    public static Config getAkkaServerPropertiesConfig(RemotingCertServerManager certManager) throws MissingRequiredSettingsException {
        int serverPort = getServerPort();

        String serverHostName = getServerHostName();

        if (isValidIpAddress(serverHostName) == false) {
            throw new MissingRequiredSettingsException(
                    String.format("Server IP setting is missing or invalid (%s). " +
                            "You should set this in your application.properties file.", REMOTING_SERVER_HOSTNAME_PROP));
        }

        // The single-argument getter returns null when the key is unset, blank or not an integer,
        // and then the bind-port line is left out entirely.
        Integer serverBindPort = ApplicationProperties.getIntProperty(REMOTING_SERVER_BIND_PORT_PROP);

        String serverBindHostName = ApplicationProperties.getProperty(REMOTING_SERVER_BIND_HOSTNAME_PROP);

        StringBuilder sb = new StringBuilder();
        // The liveaction-server block is always emitted empty; the server's settings go only into
        // the remoting block below.
        sb.append("liveaction-server").append(" {").append("\n");
        sb.append("}").append("\n");
        sb.append(SERVER_CONFIG_SUBSECTION).append(" {").append("\n");

        if (serverHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(serverHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(serverPort).append("\n");

        if (isValidIpAddress(serverBindHostName) == true) {
            sb.append("  drawbridge.transport.bind-hostname = ").append(serverBindHostName).append("\n");
        }
        if (serverBindPort != null) {
            sb.append("  drawbridge.transport.bind-port = ").append(serverBindPort).append("\n");
        }
        sb.append("}").append("\n");

        String stringConfig = sb.toString();
        LOGGER.info("Using config settings from application.properties file:\n" + stringConfig);
        Config appPropertiesConfig = ConfigFactory.parseString(stringConfig);
        Config sslConfig = certManager.createSslProperties(SERVER_CONFIG_SUBSECTION);
        // sslConfig is the receiver, so its keys take precedence and the application-properties
        // text only fills gaps.
        return sslConfig.withFallback(appPropertiesConfig);
    }

    /**
     * Falls back to 7026 when the key is unset, blank or not parseable as an int.
     */
    public static int getServerPort() {
        int serverPort = ApplicationProperties.getIntProperty(REMOTING_SERVER_PORT_PROP, 7026);
        return serverPort;
    }

    public static String getServerHostName() throws MissingRequiredSettingsException {
        String serverHostName = ApplicationProperties.getProperty(REMOTING_SERVER_HOSTNAME_PROP, null);

        if (isValidIpAddress(serverHostName) == false) {
            throw new MissingRequiredSettingsException(
                    String.format("Server IP setting is missing or invalid (%s). " +
                            "You should set this in your application.properties file.", REMOTING_SERVER_HOSTNAME_PROP));
        }

        return serverHostName;
    }

    /**
     * Three rules: null is rejected, the text must pass Ipv4Address.checkIsFormatted, and the
     * trimmed value must not be 0.0.0.0. A hostname string such as "server.local" therefore fails
     * unless that format check accepts it.
     */
    private static boolean isValidIpAddress(String ipAddress) {
        return ipAddress != null && Ipv4Address.checkIsFormatted(ipAddress) && (!ipAddress.trim().equals("0.0.0.0"));
    }

    /**
     * Emits the node's own block and a block describing the server it connects to, both defaulting
     * to port 7026.
     */
    public static Config getAkkaNodePropertiesConfig(RemotingCertNodeManager certManager) throws MissingRequiredSettingsException {
        int nodePort = ApplicationProperties.getIntProperty(REMOTING_NODE_PORT_PROP, 7026);

        String nodeHostName = ApplicationProperties.getProperty(REMOTING_NODE_HOSTNAME_PROP, null);

        Integer nodeBindPort = ApplicationProperties.getIntProperty(REMOTING_NODE_BIND_PORT_PROP);

        String nodeBindHostName = ApplicationProperties.getProperty(REMOTING_NODE_BIND_HOSTNAME_PROP);

        int serverPort = ApplicationProperties.getIntProperty(REMOTING_SERVER_PORT_PROP, 7026);

        String serverHostName = ApplicationProperties.getProperty(REMOTING_SERVER_HOSTNAME_PROP, null);

        // The server hostname is required only when the node hostname is a valid IPv4 address and
        // remoting.node.id is set. In any other case a missing server hostname is tolerated, and
        // the server block then carries only the port.
        if (isValidIpAddress(nodeHostName) &&
                ApplicationProperties.getProperty("remoting.node.id") != null &&
                isValidIpAddress(serverHostName) == false) {
            throw new MissingRequiredSettingsException(
                    String.format("Server IP setting is missing or invalid (%s). " +
                            "You should set this in your application.properties file.", REMOTING_SERVER_HOSTNAME_PROP));
        }

        // Now build up the config info for Akka from the application settings
        StringBuilder sb = new StringBuilder();
        sb.append(NODE_CONFIG_SUBSECTION).append(" {").append("\n");
        // Only a null check here: a node hostname that fails isValidIpAddress is still written as
        // given.
        if (nodeHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(nodeHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(nodePort).append("\n");
        if (isValidIpAddress(nodeBindHostName) == true) {
            sb.append("  drawbridge.transport.bind-hostname = ").append(nodeBindHostName).append("\n");
        }
        if (nodeBindPort != null) {
            sb.append("  drawbridge.transport.bind-port = ").append(nodeBindPort).append("\n");
        }
        sb.append("}").append("\n");
        // The server block has no bind keys; it only tells the node where to reach the server.
        sb.append(SERVER_CONFIG_SUBSECTION).append(" {").append("\n");
        if (serverHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(serverHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(serverPort).append("\n");
        sb.append("}").append("\n");

        String stringConfig = sb.toString();
        LOGGER.info("Using config settings from application.properties file:\n" + stringConfig);
        Config appPropertiesConfig = ConfigFactory.parseString(stringConfig);
        Config sslConfig = certManager.createSslProperties(NODE_CONFIG_SUBSECTION);
        return sslConfig.withFallback(appPropertiesConfig);
    }

    /**
     * Same shape as the node builder but reads from the passed AnalyticsNodeProperties. The second
     * block describes the peer node this analytics node talks to.
     */
    public static Config getAkkaAnalyticsNodePropertiesConfig(AnalyticsNodeProperties properties, RemotingCertAnalyticsNodeManager certManager) throws MissingRequiredSettingsException {
        int analyticsNodePort = properties.getIntProperty(REMOTING_ANALYTICS_NODE_PORT_PROP, 7026);

        String analyticsNodeHostName = properties.getProperty(REMOTING_ANALYTICS_NODE_HOSTNAME_PROP, null);

        Integer analyticsNodeBindPort = properties.getIntProperty(REMOTING_ANALYTICS_NODE_BIND_PORT_PROP);

        String analyticsNodeBindHostName = properties.getProperty(REMOTING_ANALYTICS_NODE_BIND_HOSTNAME_PROP);

        int nodePort = properties.getIntProperty(REMOTING_NODE_PORT_PROP, 7026);

        String nodeHostName = properties.getProperty(REMOTING_NODE_HOSTNAME_PROP, null);

        // Unlike the node builder, the peer's hostname is always required here, so the method
        // throws before any text is built.
        if (isValidIpAddress(nodeHostName) == false) {
            throw new MissingRequiredSettingsException(
                    String.format("Node IP setting is missing or invalid (%s). " +
                            "You should set this in your application.properties file.", REMOTING_NODE_HOSTNAME_PROP));
        }

        // Now build up the config info for Akka from the application settings
        StringBuilder sb = new StringBuilder();
        sb.append(ANALYTICS_NODE_CONFIG_SUBSECTION).append(" {").append("\n");
        if (analyticsNodeHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(analyticsNodeHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(analyticsNodePort).append("\n");
        // Same bind-hostname rule as the other builders: only a valid, non-wildcard IPv4 address
        // is written.
        if (isValidIpAddress(analyticsNodeBindHostName) == true) {
            sb.append("  drawbridge.transport.bind-hostname = ").append(analyticsNodeBindHostName).append("\n");
        }
        if (analyticsNodeBindPort != null) {
            sb.append("  drawbridge.transport.bind-port = ").append(analyticsNodeBindPort).append("\n");
        }
        sb.append("}").append("\n");

        // The node block gets hostname and port only, with the port defaulting to 7026 when
        // remoting.node.port is unset.
        sb.append(NODE_CONFIG_SUBSECTION).append(" {").append("\n");
        if (nodeHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(nodeHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(nodePort).append("\n");
        sb.append("}").append("\n");

        String stringConfig = sb.toString();
        LOGGER.info("Using config settings from application.properties file:\n" + stringConfig);
        Config appPropertiesConfig = ConfigFactory.parseString(stringConfig);
        Config sslConfig = certManager.createSslProperties(ANALYTICS_NODE_CONFIG_SUBSECTION);
        return sslConfig.withFallback(appPropertiesConfig);
    }

    /**
     * Declares no checked exception: a missing hostname just leaves the hostname lines out of both
     * blocks.
     */
    public static Config getAkkaNodeConsolePropertiesConfig(RemotingCertNodeManager certManager) {

        // Prefer the bind settings and fall back to the node's advertised settings
        int nodePort = ApplicationProperties.getIntProperty(REMOTING_NODE_BIND_PORT_PROP, ApplicationProperties.getIntProperty(REMOTING_NODE_PORT_PROP, 7026));

        // Bind hostname wins, then the advertised hostname, then null. With neither set,
        // nodeHostName is null and both hostname lines below are skipped.
        String nodeHostName = ApplicationProperties.getProperty(REMOTING_NODE_BIND_HOSTNAME_PROP, ApplicationProperties.getProperty(REMOTING_NODE_HOSTNAME_PROP, null));

        // When remoting.node.console.port is unset, blank or non-numeric, the console block gets
        // port 0.
        int consolePort = ApplicationProperties.getIntProperty(REMOTING_NODE_CONSOLE_PORT_PROP, 0);

        // Now build up the config info for Akka from the application settings
        StringBuilder sb = new StringBuilder();
        sb.append(NODE_CONFIG_SUBSECTION).append(" {").append("\n");
        if (nodeHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append(nodeHostName).append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(nodePort).append("\n");
        sb.append("}").append("\n");
        sb.append(NODE_CONSOLE_CONFIG_SUBSECTION).append(" {").append("\n");
        if (nodeHostName != null) {
            sb.append("  drawbridge.transport.hostname = ").append("0.0.0.0").append("\n");
        }
        sb.append("  drawbridge.transport.port = ").append(consolePort).append("\n");
        sb.append("}").append("\n");

        String stringConfig = sb.toString();
        LOGGER.info("Using config settings from application.properties file:\n" + stringConfig);
        Config appPropertiesConfig = ConfigFactory.parseString(stringConfig);
        // SSL settings are requested for the console role, not the node role, even though a node
        // block is also emitted.
        Config sslConfig = certManager.createSslProperties(NODE_CONSOLE_CONFIG_SUBSECTION);
        return sslConfig.withFallback(appPropertiesConfig);
    }
}
