/*
 * Command-line entry point for the mock server, taking an optional -c config file and exactly one
 * data directory. It loads the configuration services from that directory in dependency order,
 * using exportedConfig.xml, EntityProperties.xml and the site files. It then starts WireMock,
 * registers the DPI and data stubs, and schedules a refresh of app-route statistics every vManage
 * polling interval. Bad arguments or a startup failure exit with status 2.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.github.tomakehurst.wiremock.WireMockServer;
import com.melritix.commons.monitor.Timer;
import com.melritix.commons.propnode.store.XmlFilePropNodeStore;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.SitesManagerImpl;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesImpl;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.configmanager.SdfConfigManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.ServerGroupServiceImpl;
import com.melritix.lanet.server.monitormodel.HierarchyMonitorModelImpl;
import com.melritix.lanet.server.node.NodeManagerImpl;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main function to start a viptela mock server based on viptela mock data files.
 *
 */
public class ViptelaMockServerMain {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Defaults used only when no -c option is given.
     */
    static final int DEFAULT_VMANAGE_POLL_INTERVAL_MINS = 10;
    static final int DEFAULT_VEDGE_AGG_INTERVAL_MINS = 5;
    /**
     * The default port is the standard HTTPS port.
     */
    static final int DEFAULT_MOCK_SERVER_PORT = 443;
    static final int DEFAULT_MAX_TUNNELS = 170_000;

    public static void main(String[] args) {
        Options options = new Options();
        // The only option is -c/--config, and it takes a value.
        List<Option> allOptions = Collections.singletonList(new Option("c",
                "config",
                true,
                "The config file for adjusting server properties"));
        allOptions.forEach(options::addOption);

        CommandLineParser parser = new BasicParser();
        CommandLine commandLine = null;
        try {
            // On a parse failure the help is printed and the process exits, so commandLine is set
            // past this point.
            commandLine = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println("Unable to parse options: " + e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("mockserver [OPTIONS] <DIRECTORY>", options);
            System.exit(2);
        }
        List<String> arguments = commandLine.getArgList();

        // Exactly one positional argument is accepted; zero or several print help and exit with 2.
        if (arguments.isEmpty()) {
            System.out.println("Missing required directory parameter");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("mockserver [OPTIONS] <DIRECTORY>", options);
            System.exit(2);
        } else if (arguments.size() != 1) {
            System.out.println("Too many directory parameters provided: [" + String.join(", ", arguments) + "]");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("mockserver [OPTIONS] <DIRECTORY>", options);
            System.exit(2);
        }
        // Only one argument can remain here, so this takes it.
        String rootDirPath = arguments.get(arguments.size() - 1);
        ServerConfiguration config;
        if (commandLine.hasOption("c")) {
            String configFile = commandLine.getOptionValue("c");
            LOGGER.info("Using passed in configuration file: {}", configFile);
            // The given file is parsed into a ServerConfiguration in place of the four defaults.
            config = ServerConfigurationParser.parse(new File(configFile));
        } else {
            LOGGER.info("Using default configurations");
            config = new ServerConfiguration(DEFAULT_VMANAGE_POLL_INTERVAL_MINS,
                    DEFAULT_VEDGE_AGG_INTERVAL_MINS,
                    DEFAULT_MOCK_SERVER_PORT,
                    DEFAULT_MAX_TUNNELS);
        }
        try {
            startServer(rootDirPath, config);
        } catch (Exception e) {
            LOGGER.error("Unable to start mock server", e);
            System.exit(2);
        }
    }

    /**
     * Builds the services in dependency order, starts WireMock, registers stubs from the loaded
     * data, then starts the periodic refresh; any exception reaches main, which logs it and exits.
     */
    private static void startServer(String rootDirPath, ServerConfiguration config) throws Exception {
        ValidationUtils.checkNull(rootDirPath);
        ValidationUtils.checkNull(config);

        LOGGER.info("Starting the server on port {} using \"{}\"", config.getPort(), rootDirPath);
        LOGGER.info("vManage Polling Interval: {} minutes", config.getvManagePollingIntervalMinutes());
        LOGGER.info("vEdge Aggregation Interval: {} minutes", config.getvEdgeAggregationIntervalMinutes());
        LOGGER.info("Maximum tunnels: {} minutes", config.getMaxTunnels());
        File serverConfigXmlFile = new File(rootDirPath, "exportedConfig.xml");
        File userDefinedEntityPropertiesFile = new File(rootDirPath, "EntityProperties.xml");
        Timer loadingTimer = new Timer();
        LOGGER.info("Begin loading mocked services...");
        loadingTimer.start();
        // The config-backed services below all read from this one store built over
        // exportedConfig.xml.
        XmlFilePropNodeStore serverConfPropNodeStore = new XmlFilePropNodeStore(serverConfigXmlFile,
                "config", false, false);
        // Node settings are read from the store and handed to a read-only node manager.
        NodeManagerImpl.Config nodeConfig = serverConfPropNodeStore.perform(NodeManagerImpl::readConfig);
        NodeManager nodeManager = new ReadOnlyNodeManagerImpl(nodeConfig);
        AlertsManager alertsManager = new AlertsManagerImpl(serverConfPropNodeStore);
        SnmpCredentialsStoreManagerImpl snmpCredentialsStoreManager =
                new SnmpCredentialsStoreManagerImpl(serverConfPropNodeStore);
        // This needs the node manager and the SNMP credentials manager; the monitor model needs it
        // and the alerts manager, and the group service needs the monitor model, so these
        // constructions must stay in this order.
        SdfConfigManagerImpl sdfConfigManager = new SdfConfigManagerImpl(serverConfPropNodeStore,
                new ReadOnlyLicensePropertiesService(), nodeManager, snmpCredentialsStoreManager);
        HierarchyMonitorModel monitorModel = new HierarchyMonitorModelImpl(alertsManager, sdfConfigManager);
        ServerGroupService groupService = new ServerGroupServiceImpl(serverConfPropNodeStore, sdfConfigManager,
                monitorModel);
        FileLocations fileLocation = new FileLocationsImpl(new File(rootDirPath));
        SitesManager sitesManager = new SitesManagerImpl(fileLocation);
        // Sites are loaded before the entity properties service receives the manager.
        sitesManager.load();
        UserDefinedEntityPropertiesImpl userDefinedEntityPropertiesImpl =
                new ReplicateUserDefinedEntityPropertiesImpl(sdfConfigManager,
                        groupService, sitesManager, userDefinedEntityPropertiesFile);
        // The timer covers only service loading, not server startup.
        loadingTimer.stop();
        LOGGER.info("Finished loading mocked services in {} seconds", ViptelaMockServerHelperUtils.formattedTime(
                loadingTimer.getTotalTimeNanos()));
        // The server starts listening before configureDpiStats and reset register their stubs.
        WireMockServer wireMockServer = ViptelaMockHttpServer.createWireMockServer(config.getPort());
        wireMockServer.start();
        ViptelaMockHttpServer.configureDpiStats(wireMockServer);
        // The data manager gets the loaded config services plus the polling interval, aggregation
        // interval and tunnel limit.
        ViptelaMockDataManager viptelaMockDataManager = new ViptelaMockDataManager(
                sdfConfigManager, userDefinedEntityPropertiesImpl, config.getvManagePollingIntervalMinutes(),
                config.getvEdgeAggregationIntervalMinutes(), config.getMaxTunnels());
        ViptelaMockHttpServer.reset(wireMockServer, viptelaMockDataManager);
        LOGGER.info("Server running, waiting for requests...");
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
                runnable -> {
                    Thread thread = new Thread(runnable);
                    thread.setName("refresh-thread");
                    return thread;
                });
        // The task catches its own exceptions because an uncaught one would stop all later runs of
        // a fixed-rate schedule; the first refresh comes one interval after start, then every
        // interval, for example every 10 minutes by default.
        scheduledExecutorService.scheduleAtFixedRate(() -> {
                try {
                    LOGGER.info("Refreshing...");
                    viptelaMockDataManager.refreshAppRouteStats(config.getvManagePollingIntervalMinutes(),
                            config.getvEdgeAggregationIntervalMinutes());
                    LOGGER.info("Done Refreshing");
                } catch (Exception e) {
                    LOGGER.error("Error refreshing stats", e);
                }
        }, config.getvManagePollingIntervalMinutes(), config.getvManagePollingIntervalMinutes(), TimeUnit.MINUTES);
    }
}
