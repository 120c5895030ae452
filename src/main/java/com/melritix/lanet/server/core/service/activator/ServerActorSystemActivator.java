/*
 * Starts the server's actor system from a layered Typesafe Config, and publishes it together with
 * its remoting certificate manager and transport address. doStart creates the cert manager from
 * the app data directory and builds the config with it. It reads the drawbridge transport host and
 * port into an Address, then creates the ActorSystem and wraps it in ServerActorSystem.
 * createConfig stacks three layers, highest priority first: properties built from the cert
 * manager, an optional akkax.conf in the data directory, and the loaded reference config. All
 * three layers are narrowed to the same subsection. doStop closes the wrapper and terminates the
 * actor system.
 */
package com.melritix.lanet.server.core.service.activator;

import akka.actor.ActorSystem;
import akka.actor.Address;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.AkkaApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.node.actor.ServerActorSystem;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Start the akka actor system.
 *
 */
public class ServerActorSystemActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Used both as the ActorSystem name and as the system part of the registered Address, so the
     * two always match.
     */
    public static final String ACTOR_SYSTEM_NAME = "Livenx";
    private static final boolean ENABLE_REMOTING = true;
    public static final String SERVER_CONFIG_NOREMOTING_SUBSECTION = "liveaction-server";
    public static final String SERVER_CONFIG_REMOTING_SUBSECTION = "liveaction-server-with-remoting";
    /**
     * ENABLE_REMOTING is the constant true, so the remoting subsection is always the one selected.
     */
    private static final String SERVER_CONFIG_SUBSECTION = ENABLE_REMOTING ?
        SERVER_CONFIG_REMOTING_SUBSECTION :
        SERVER_CONFIG_NOREMOTING_SUBSECTION;

    private ActorSystem actorSystem;
    private ServerActorSystem serverActorSystem;
    private RemotingCertServerManagerImpl certManager;

    public ServerActorSystemActivator() {
        super(
            sids(
                ServerServicesSids.SERVER_SETTINGS_SID,
                ServerServicesSids.FILE_LOCATIONS_SID
            ),
            sids(
                ServerServicesSids.SERVER_ACTOR_SYSTEM_SID,
                ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID,
                ServerServicesSids.SERVER_DRAWBRIDGE_ADDRESS_SID
            )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
        FileLocations fileLocations = get(ServerServicesSids.FILE_LOCATIONS_SID);

        // create remoting cert mgr
        certManager = new RemotingCertServerManagerImpl(fileLocations.getAppDataDir());
        // Registered first, because the cert manager is also an input to createConfig just below.
        register(certManager, ServerServicesSids.SERVER_REMOTING_CERT_MGR_SID);

        // we need to read our akka configuration and extract the address

        Config config = createConfig(certManager, serverSettings, fileLocations.getAppDataDir());
        // Both keys must resolve in the merged config. Otherwise getString or getInt throws
        // ConfigException.Missing, and doStart ends with the cert manager already registered.
        String serverHostname = config.getString("drawbridge.transport.hostname");
        int serverPort = config.getInt("drawbridge.transport.port");

        // The address comes from config alone and is registered before the actor system is
        // created, so it stays registered even if creation fails.
        Address serverAddress = new Address("drawbridge", ACTOR_SYSTEM_NAME, serverHostname, serverPort);

        register(serverAddress, ServerServicesSids.SERVER_DRAWBRIDGE_ADDRESS_SID);

        // initialize the actor system
        try {
            // Any failure during creation is rethrown as a plain Exception, with a hint message
            // and the original exception as its cause.
            actorSystem = ActorSystem.create(ACTOR_SYSTEM_NAME, config);
        } catch (Exception e) {
            throw new Exception("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
        }

        // Other activators obtain and start actors by id through this wrapper, not through the raw
        // ActorSystem.
        serverActorSystem = new ServerActorSystem(actorSystem);

        // export actor system as service
        register(serverActorSystem, ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The wrapper is closed before the underlying system is terminated. terminate returns
        // without waiting for shutdown to finish.
        serverActorSystem.close();
        actorSystem.terminate();

        serverActorSystem = null;
        actorSystem = null;
    }

    private static Config createConfig(RemotingCertServerManagerImpl certManager, ServerSettings serverSettings,
                                       File dataDir) throws MissingRequiredSettingsException {
        // Null inputs fail with IllegalArgumentException before any config is read.
        if (certManager == null) {
            throw new IllegalArgumentException("certManager is null");
        }
        if (serverSettings == null) {
            throw new IllegalArgumentException("serverSettings is null");
        }
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }
        // ConfigFactory.load merges the classpath application and reference config. Keeping only
        // the chosen subsection throws ConfigException.Missing if that subsection is absent.
        Config masterConfig = ConfigFactory.load().getConfig(SERVER_CONFIG_SUBSECTION);

        Config localConfig = getLocalConfig(dataDir);

        // The property layer is narrowed to the same subsection, so all three layers share one key
        // layout.
        Config serverPropertiesConfig =
            AkkaApplicationProperties.getAkkaServerPropertiesConfig(certManager).getConfig(SERVER_CONFIG_SUBSECTION);

        // server properties first, then the local akkax.conf (if any)
        Config config = serverPropertiesConfig;

        // withFallback keeps keys that are already set and only fills gaps, so earlier layers win.
        // For example, a port from server properties beats one in akkax.conf, which in turn beats
        // the reference value. Without a local file, server properties fall straight back to the
        // reference config.
        if (localConfig != null) {
            config = config.withFallback(localConfig);
        }

        config = config.withFallback(masterConfig);// fallback to the loaded (reference) configuration

        return config;
    }

    private static Config getLocalConfig(File dataDir) {
        if (dataDir == null) {
            throw new IllegalArgumentException("dataDir is null");
        }

        // The local override is always akkax.conf directly under the data directory.
        File localConfigFile = new File(dataDir, "akkax.conf");
        if (localConfigFile.exists()) {
            try {
                // do NOT use ConfigFactory.load, as it will automatically load reference.conf
                // we ONLY want to read the local file
                Config config = ConfigFactory.parseFile(localConfigFile);

                LOGGER.info("using local configuration: " + localConfigFile);

                return config;

            } catch (Exception e) {
                // A file that fails to parse is logged and treated as absent, so startup continues
                // with the other two layers.
                LOGGER.error("failed to parse local configuration: " + localConfigFile, e);

                return null;
            }
        } else {
            // A missing local file is a normal case and is only logged at info level.
            LOGGER.info("local configuration not found: " + localConfigFile);

            return null;
        }
    }
}
