/*
 * Starts an embedded Jetty HTTPS server for the analytics node when the bundle starts, and stops
 * it when the bundle stops. doStart reads four services from the registry. It then resolves the
 * port through initServerPortProperties, which also writes the chosen port back to the properties
 * store, and hands everything to startHttpNodeServer. That method builds a web app whose only
 * servlet is a Jersey container holding the node's web resources and an injection binder. It puts
 * Shiro in front of every request and binds a TLS connector backed by a keystore in the app data
 * directory. The server sits in a static field that start and stop share.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.flowcollector.AnalyticsNodeProperties;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.analyticsnode.services.node.AnalyticsNodeNodeInfoService;
import com.melritix.lanet.analyticsnode.web.AnalyticsNodeWebRealm;
import com.melritix.lanet.analyticsnode.web.configuration.AnalyticsNodeBinder;
import com.melritix.lanet.analyticsnode.web.views.AnalyticsNodeLoginPage;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.rest.ObjectMapperProvider;
import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.config.Ini;
import org.apache.shiro.web.servlet.IniShiroFilter;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class AnalyticsNodeHttpBundleActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String ANALYTICS_NODE_HTTPS_SERVER_PORT_PROPERTY = "analytics-node.https-server.port";
    public static final int DEFAULT_HTTPS_SERVER_PORT = 8095;
    // Legacy port values that are replaced by the default port
    private static final int LEGACY_HTTPS_SERVER_PORT = 8092;
    private static final int LEGACY_DEFAULT_HTTPS_SERVER_PORT = 443;


    private static final String SSL_KEYSTORE_FILENAME = "http.keystore";
    /**
     * Passed to AnalyticsNodeBinder as its require-auth flag, and always true here.
     */
    private static final boolean HTTP_SERVER_REQUIRE_AUTH = true;

    /**
     * Static, so doStop inspects the same instance that doStart created. It is not cleared after
     * stopping and is replaced on the next start.
     */
    private static Server nodeServer;

    private AnalyticsNodeProperties analyticsNodeProperties;

    /**
     * The first list names the services this activator reads with get in doStart. The second list,
     * empty here, names services it would register.
     */
    public AnalyticsNodeHttpBundleActivator() {
        super(
                sids(NodeServicesSids.FILE_LOCATIONS_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID,
                        AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID),
                sids());
    }

    /**
     * Any exception during setup or start is logged and not rethrown, so doStart returns normally
     * even when the server fails to come up. In that case nodeServer may hold a Server that is not
     * running.
     */
    private static void startHttpNodeServer(FileLocations fileLoc, AnalyticsNodeProperties analyticsNodeProperties,
                                            AuthenticationManager analyticsNodeAuthenticationManager,
                                            AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService, int port) {
        try {
            LOGGER.info("initializing jetty server");
            try {
                nodeServer = new Server(port);
            } catch (Exception e) {
                LOGGER.error("failed to initialize jetty server", e);
                // Logged here and rethrown, so the outer catch logs the same failure a second time
                // and the method returns without a server.
                throw e;
            }

            LOGGER.info("Starting Jetty server on port " + port + "...");
            WebAppContext myContext = new WebAppContext();
            // Webapp resources are served from the AnalyticsNodeServer folder under the app
            // resource directory.
            myContext.setResourceBase(fileLoc.getAppResourceDir() + "/AnalyticsNodeServer");

            // note: default is to have parent loader priority false
            myContext.setParentLoaderPriority(true);

            // Lets resources reached through symbolic links be served instead of being rejected as
            // aliases. The next line turns off directory listings from Jetty's default servlet.
            myContext.addAliasCheck(new AllowSymLinkAliasChecker());
            myContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

            // The binder makes these available for injection into the Jersey resources found by
            // the package scan below: a FreeMarker config for the login page templates, the auth
            // flag, the node properties, the authentication manager and the node info service.
            AbstractBinder securityBinder = new AnalyticsNodeBinder(fileLoc, FreeMarkerUtils.createConfig(AnalyticsNodeLoginPage.class, "templates"),
                    HTTP_SERVER_REQUIRE_AUTH, analyticsNodeProperties, analyticsNodeAuthenticationManager, analyticsNodeNodeInfoService);
            ResourceConfig securityConfig = new ResourceConfig()
                    .packages("com.melritix.lanet.analyticsnode.web")
                    .register(JacksonFeature.class)
                    .register(ObjectMapperProvider.class)
                    .register(MultiPartFeature.class)
                    .register(securityBinder);

            ServletHolder securityHolder = new ServletHolder(new ServletContainer(securityConfig));
            securityHolder.setName("Security");
            myContext.addServlet(securityHolder, "/");

            ServletHandler servletHandler = myContext.getServletHandler();
            ServletMapping securityMapping = new ServletMapping();
            securityMapping.setServletName("Security");
            securityMapping.setPathSpec("/*");
            servletHandler.addServletMapping(securityMapping);

            File keyStoreFile = FileUtils.getFileForPath(fileLoc.getAppDataDir(), SSL_KEYSTORE_FILENAME);
            final char[] password = "CHANGE_ME_KEYSTORE_PASSWORD".toCharArray();
            // The keystore must exist before SslContextFactory opens it, so it is validated or
            // created first, using the same password the factory is then given.
            SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);

            SslContextFactory sslContextFactory = new SslContextFactory(keyStoreFile.getPath());
            sslContextFactory.setKeyStorePassword(new String(password));

            // SSLv3 is excluded and only the two listed cipher suites are enabled. A client that
            // offers neither suite cannot complete the handshake.
            sslContextFactory.setExcludeProtocols("SSLv3");

            sslContextFactory.setIncludeCipherSuites(
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA"
            );

            // new Server(port) already created a plain connector. setConnectors replaces the whole
            // array, so this TLS connector becomes the server's only listener.
            ServerConnector connector = new ServerConnector(nodeServer, sslContextFactory);
            connector.setPort(port);
            nodeServer.setConnectors(new Connector[] { connector });

            // An in-memory Shiro INI that declares AnalyticsNodeWebRealm and sets it as the
            // filter's security manager realm. loadIniFromConfig is overridden to return it, so no
            // INI file or init parameter is read.
            final Ini ini = new Ini();
            ini.addSection("main");
            ini.getSection("main").put("lookedUpRealm", AnalyticsNodeWebRealm.class.getName());
            ini.getSection("main").put("securityManager.realms", "$lookedUpRealm");

            IniShiroFilter iniFilter = new IniShiroFilter() {
                @Override
                protected Ini loadIniFromConfig() {
                    return ini;
                }
            };
            FilterHolder filterHolder = new FilterHolder(iniFilter);
            filterHolder.setName("Shiro");

            servletHandler.addFilterWithMapping(filterHolder, "/*", FilterMapping.REQUEST);

            HandlerCollection handlers = new HandlerCollection();

            handlers.addHandler(myContext);
            nodeServer.setHandler(handlers);
            // Start comes after every handler, filter and connector is set. A failure here also
            // ends in the catch below.
            nodeServer.start();
        } catch (Exception ex) {
            LOGGER.error("HTTP web server failure", ex);
        }
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLoc = get(NodeServicesSids.FILE_LOCATIONS_SID);
        // Kept in a field because initServerPortProperties and savePortProperties both read it.
        analyticsNodeProperties = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_PROPERTIES_SID);
        AuthenticationManager analyticsNodeAuthenticationManager = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_AUTHENTICATION_MANAGER_SID);
        AnalyticsNodeNodeInfoService analyticsNodeNodeInfoService = get(AnalyticsNodeServicesSids.ANALYTICS_NODE_NODE_INFO_SERVICE_SID);

        // Resolved before the server starts, so the port that gets saved is the same one the
        // connector binds.
        int currentPort = initServerPortProperties();

        startHttpNodeServer(fileLoc, analyticsNodeProperties, analyticsNodeAuthenticationManager, analyticsNodeNodeInfoService, currentPort);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Null if doStart never reached the Server constructor. A server that was built but failed
        // to start is only logged, not stopped.
        if (nodeServer != null) {
            if (nodeServer.isRunning()) {
                LOGGER.info("jetty server was running - stopping...");
                nodeServer.stop();
            } else {
                LOGGER.info("jetty server was not running.");
            }
        }
    }

    /**
     * This method reads the port property from the properties file.
     * If a port override is defined in the properties file then we use that value for the port.
     * The default port is used if the properties file is missing a port override, if the port value is invalid
     * or if it is one of the legacy ports.
     * The currently configured port is saved in the properties file.
     */
    private int initServerPortProperties() throws Exception {

        // Make sure current port property value is valid.
        String httpsServerPortString = analyticsNodeProperties.getProperty(ANALYTICS_NODE_HTTPS_SERVER_PORT_PROPERTY);
        // Null marks a missing or unparseable value, and the check below maps it to the default.
        Integer currentPort = null;
        if (httpsServerPortString != null) {
            try {
                currentPort = Integer.parseInt(httpsServerPortString);
            } catch (NumberFormatException e) {
                LOGGER.error(String.format("Invalid Port [%s] found for analytics Node Web Server", httpsServerPortString), e);
            }
        }
        // Example: a stored 8092 or 443 becomes 8095, 9000 stays 9000, and a missing value or
        // "abc" (logged as an error) becomes 8095.
        if ((currentPort == null) || currentPort == LEGACY_HTTPS_SERVER_PORT || currentPort == LEGACY_DEFAULT_HTTPS_SERVER_PORT) {
            currentPort = DEFAULT_HTTPS_SERVER_PORT;
        }

        // Save the current port in the properties file.
        savePortProperties(currentPort);

        return currentPort;
    }

    /**
     * Builds a one-entry Properties under the same key the read uses, with the port stored as an
     * Integer object. How it merges with the existing properties is decided by
     * updateAnalyticsNodePropertiesAndWriteToDisk.
     */
    private void savePortProperties(int port) throws IOException {
        Properties properties = new Properties();
        properties.put(ANALYTICS_NODE_HTTPS_SERVER_PORT_PROPERTY, port);
        analyticsNodeProperties.updateAnalyticsNodePropertiesAndWriteToDisk(properties);
    }

}
