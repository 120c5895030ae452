/*
 * Brings up the node's remoting certificate manager, its advertised address and its actor system,
 * and registers all three. doStart first checks that the SSL certificates exist, because both
 * configs are built with the certificate manager. It then builds a node config only to read the
 * transport hostname and port, and builds a second, analytics config to create the actor system.
 * Both configs layer the dynamic properties over an optional local file over the bundled defaults.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeActorSystem;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.server.core.security.remoting.RemotingCertAnalyticsNodeManagerImpl;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsNodeActorSystemActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String ACTOR_SYSTEM_NAME = "LivenxAnalyticsNode";


    /**
     * Kept in fields so doStop can shut down the same objects that doStart created.
     */
    private ActorSystem actorSystem;

    private AnalyticsNodeActorSystem analyticsNodeActorSystem;
    private RemotingCertAnalyticsNodeManagerImpl certManager;

    public AnalyticsNodeActorSystemActivator() {
        super(sids(
                        AnalyticsNodeServicesSids.FILE_LOCATIONS_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID
                ),
                sids(
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_REMOTING_CERT_MANAGER_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_ADDRESS_SID
                ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsNodeProperties properties = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID);
        FileLocations fileLocations = get(AnalyticsNodeServicesSids.FILE_LOCATIONS_SID);

        certManager = new RemotingCertAnalyticsNodeManagerImpl(fileLocations.getAppDataDir());
        // Throws before anything is registered when the certificates are missing, so no address or
        // actor system is published without them.
        certManager.checkSslCertificatesExistOrThrow();

        register(certManager, AnalyticsNodeServicesSids.ANALYTICS_NODE_REMOTING_CERT_MANAGER_SID);

        Config nodeConfig = createNodeConfig(properties, certManager, fileLocations.getAppDataDir());

        // The hostname and port come from the merged node config, so a value set in the dynamic
        // properties wins over the local file and the bundled defaults.
        String nodeHostname = nodeConfig.getString("drawbridge.transport.hostname");
        int nodePort = nodeConfig.getInt("drawbridge.transport.port");

        Address nodeAddress = new Address("drawbridge", "Livenx", nodeHostname, nodePort);

        register(nodeAddress, AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_ADDRESS_SID);

        Config config = createAnalyticsNodeConfig(properties, certManager, fileLocations.getAppDataDir());

        // Creation failures are rethrown with a hint about network reachability, and the original
        // exception is kept as the cause.
        try {
            actorSystem = ActorSystem.create(ACTOR_SYSTEM_NAME, config);

        } catch (Exception e) {
            throw new Exception("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
        }

        analyticsNodeActorSystem = new AnalyticsNodeActorSystem(actorSystem);

        register(analyticsNodeActorSystem, AnalyticsNodeServicesSids.ANALYTICS_NODE_ACTOR_SYSTEM_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The wrapper is closed before the actor system it wraps is terminated, and then both
        // fields are cleared.
        analyticsNodeActorSystem.close();
        actorSystem.terminate();
        analyticsNodeActorSystem = null;
        actorSystem = null;
    }


    /**
     * Merges three layers with withFallback, where the receiver wins: first the dynamic
     * properties, then the local file if present, then the classpath defaults under the node path.
     * For example, if the local file sets the transport port to one value and the dynamic
     * properties set another, the dynamic value is used. A key set only in the defaults is still
     * found.
     */
    private static Config createNodeConfig(AnalyticsNodeProperties properties, RemotingCertAnalyticsNodeManagerImpl certManager, File dataDir) throws MissingRequiredSettingsException {
        ValidationUtils.checkNull(properties);
        ValidationUtils.checkNull(certManager);
        ValidationUtils.checkNull(dataDir);

        /**
         * master config values
         */

        Config masterConfig = ConfigFactory.load().getConfig("liveaction-node");

        /**
         * local config values (optional)
         */

        Config localConfig = getLocalConfig(dataDir);

        /**
         * dynamic property values
         */

        Config appPropsNodeConfig = AkkaApplicationProperties.getAkkaAnalyticsNodePropertiesConfig(
                properties,
                certManager
        ).getConfig("liveaction-node");

        Config config;

        config = appPropsNodeConfig;

        if (localConfig != null) {
            config = config.withFallback(localConfig);
        }

        config = config.withFallback(masterConfig);

        return config;
    }

    /**
     * Uses the same layering as createNodeConfig, but reads the analytics node path from both the
     * defaults and the dynamic properties, and parses the local file a second time.
     */
    private static Config createAnalyticsNodeConfig(AnalyticsNodeProperties properties, RemotingCertAnalyticsNodeManagerImpl certManager, File dataDir) throws MissingRequiredSettingsException {
        ValidationUtils.checkNull(properties);
        ValidationUtils.checkNull(certManager);
        ValidationUtils.checkNull(dataDir);

        /**
         * master config values
         */

        Config masterConfig = ConfigFactory.load().getConfig("liveaction-analytics-node");

        /**
         * local config values (optional)
         */

        Config localConfig = getLocalConfig(dataDir);

        /**
         * dynamic property values
         */

        Config analyticsNodePropertiesConfig = AkkaApplicationProperties.getAkkaAnalyticsNodePropertiesConfig(
                properties,
                certManager
        ).getConfig("liveaction-analytics-node");

        Config config;

        config = analyticsNodePropertiesConfig;

        if (localConfig != null) {
            config = config.withFallback(localConfig);
        }

        config = config.withFallback(masterConfig);

        return config;
    }

    /**
     * Returns null rather than throwing when the file is absent or fails to parse, so a bad local
     * file is only logged and the config is built from the other two layers alone.
     */
    private static Config getLocalConfig(File dataDir) {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }

        // The optional override file sits directly in the app data directory under a fixed name.
        File localConfigFile = new File(dataDir, "akkax.conf");

        if (localConfigFile.exists()) {
            try {
                Config config = ConfigFactory.parseFile(localConfigFile);
                LOGGER.info("using local configuration: " + localConfigFile);
                return config;
            } catch (Exception e) {
                LOGGER.error("failed to parse local configuration: " + localConfigFile, e);
                return null;
            }
        }

        LOGGER.info("local configuration not found: " + localConfigFile);

        return null;
    }
}
