/*
 * Starts an HTTPS Jetty server for the node when the node's name is not "Local", and stops it when
 * the bundle stops. doStart first loads application properties. It then resolves the port through
 * initServerPortProperties, which also writes the port back to user properties.
 * startHttpNodeServer builds a web app context in which every path goes to a Jersey container
 * behind a Shiro filter, and attaches that context to a single SSL connector. The server is kept
 * in a static field that both start and stop use.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.web.security.AuthenticationManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.node.services.NodePropertiesService;
import com.melritix.lanet.node.web.NodeLogsService;
import com.melritix.lanet.node.web.NodeWebLicenseService;
import com.melritix.lanet.node.web.NodeWebRealm;
import com.melritix.lanet.node.web.configuration.NodeBinder;
import com.melritix.lanet.node.web.views.NodeLoginPage;
import com.melritix.lanet.server.rest.CapabilitiesAllowedDynamicFeature;
import com.melritix.lanet.server.rest.ObjectMapperProvider;
import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.config.Ini;
import org.apache.shiro.web.servlet.IniShiroFilter;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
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

import static com.melritix.lanet.node.service.NodeServicesSids.*;

/**
 * Starts the node's HTTPS Jetty server, which serves Jersey resources from
 * com.melritix.lanet.node.web behind a Shiro filter. It needs the six services listed in the
 * constructor and registers none of its own.
 */
public class NodeHttpBundleActivator extends AutoBundleActivator {

  private static final Logger LOGGER = LogManager.getLogger();
  private static final String NODE_HTTPS_SERVER_PORT = "node.https-server.port";
  private static final String SSL_KEYSTORE_FILENAME = "http.keystore";
  private static final boolean HTTP_SERVER_REQUIRE_AUTH = true;
  public static final int DEFAULT_HTTPS_SERVER_PORT = 443;
  /**
   * A stored port equal to this value is replaced by DEFAULT_HTTPS_SERVER_PORT in
   * initServerPortProperties.
   */
  private static final int LEGACY_HTTPS_SERVER_PORT = 8092;
  /**
   * Static, so doStop reaches whichever server was last built; it stays null when no Server was
   * ever constructed, for example on a node named Local.
   */
  private static Server nodeServer;

  /**
   * Waits for the six listed services before doStart runs; the second list, where other activators
   * name the services they register, is empty here.
   */
  public NodeHttpBundleActivator() {
    super(sids(FILE_LOCATIONS_SID,
               NODE_AUTHENTICATION_MANAGER_SID,
               NODE_PROPERTIES_SERVICE_SID,
               NODE_NAME_SID,
               NODE_WEB_LICENSE_SERVICE_SID,
               NodeServicesSids.NODE_LOGS_SERVICE_SID),
          sids());
  }

  /**
   * Every exception is logged and swallowed at the end of this method, so a failure to bind,
   * prepare the keystore or start never reaches doStart, and the bundle starts without a web
   * server.
   */
  private static void startHttpNodeServer(FileLocations fileLoc, AuthenticationManager nodeAuthenticationManager,
                                          NodePropertiesService nodePropertiesService,
                                          NodeWebLicenseService nodeWebLicenseService, NodeLogsService nodeLogsService,
                                          int port) {
    try {
      LOGGER.info("initializing jetty server");
      // A construction failure is logged here and rethrown, so the outer catch logs it a second
      // time and nothing after this point runs.
      try {
        nodeServer = new Server(port);
      } catch (Exception e) {
        LOGGER.error("failed to initialize jetty server", e);
        throw e;
      }
      LOGGER.info("Starting Jetty server on port " + port + "...");
      final WebAppContext myContext = new WebAppContext();
      // Static files are served from the NodeWebServer folder under the application's resource
      // directory.
      myContext.setResourceBase(fileLoc.getAppResourceDir() + "/NodeWebServer");
      // Parent-first class loading makes the web app use the classes already on the bundle's
      // classpath rather than loading its own copies.
      myContext.setParentLoaderPriority(true);
      // Lets files reached through symbolic links under the resource base be served; the init
      // parameter below turns off directory listings.
      myContext.addAliasCheck(new AllowSymLinkAliasChecker());
      myContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

      // The binder hands the node's services and a FreeMarker configuration, loaded from
      // "templates" relative to NodeLoginPage, to the Jersey resources for injection.
      AbstractBinder securityBinder = new NodeBinder(fileLoc, FreeMarkerUtils.createConfig(NodeLoginPage.class, "templates"), true,
              nodeAuthenticationManager, nodePropertiesService, nodeWebLicenseService, nodeLogsService);
      // Scans com.melritix.lanet.node.web for resources and adds Jackson JSON with the project's
      // ObjectMapperProvider, multipart uploads and capability-based access checks.
      ResourceConfig securityConfig = new ResourceConfig()
              .packages("com.melritix.lanet.node.web")
              .register(JacksonFeature.class)
              .register(ObjectMapperProvider.class)
              .register(MultiPartFeature.class)
              .register(CapabilitiesAllowedDynamicFeature.class)
              .register(securityBinder)
      ;

      // The name "Security" must match the setServletName call below, or the extra mapping would
      // not point at this servlet.
      final ServletHolder securityHolder = new ServletHolder(new ServletContainer(securityConfig));
      securityHolder.setName("Security");
      myContext.addServlet(securityHolder, "/");

      final ServletHandler servletHandler = myContext.getServletHandler();
      ServletMapping securityMapping = new ServletMapping();
      securityMapping.setServletName("Security");
      securityMapping.setPathSpec("/*");
      servletHandler.addServletMapping(securityMapping);

      // For SSL
      File keyStoreFile = FileUtils.getFileForPath(fileLoc.getAppDataDir(), SSL_KEYSTORE_FILENAME);
      // The same password both opens or creates the keystore and is given to the SSL factory as a
      // String; if the two differ, the connector cannot load its key.
      char[] password = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
      // Runs before the factory is built, so the file at appDataDir/http.keystore exists and
      // matches the password when Jetty reads it.
      SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);

      SslContextFactory sslContextFactory = new SslContextFactory(keyStoreFile.getPath());

      sslContextFactory.setKeyStorePassword(new String(password));
      // Only the two listed cipher suites are enabled and SSLv3 is excluded, so a client that
      // supports neither suite cannot finish the handshake.
      sslContextFactory.setExcludeProtocols("SSLv3");
      sslContextFactory.setIncludeCipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA");
      ServerConnector connector = new ServerConnector(nodeServer, sslContextFactory);
      connector.setPort(port);

      // Replaces the plain connector that new Server(port) created on the same port, so this SSL
      // connector is the only one listening.
      nodeServer.setConnectors(new Connector[] {connector});

      // For auth
      Ini ini = new Ini();
      // Shiro is configured in memory: NodeWebRealm is the only realm and DefaultWebSessionManager
      // manages sessions; each $-prefixed value refers to the object defined under the earlier key
      // of that name.
      ini.addSection("main");
      ini.getSection("main").put("lookedUpRealm", NodeWebRealm.class.getName());
      ini.getSection("main").put("securityManager.realms", "$lookedUpRealm");
      ini.getSection("main").put("sessionManager", DefaultWebSessionManager.class.getName());
      ini.getSection("main").put("securityManager.sessionManager", "$sessionManager");

      // Overriding loadIniFromConfig makes the filter use the in-memory ini instead of reading a
      // configuration resource.
      IniShiroFilter fl = new IniShiroFilter() {
        @Override
        protected Ini loadIniFromConfig() {
          return ini;
        }
      };
      FilterHolder fh = new FilterHolder(fl);
      fh.setName("Shiro");
      // 1 = request dispatch
      servletHandler.addFilterWithMapping(fh, "/*", 1);

      HandlerCollection handlers = new HandlerCollection();
      handlers.addHandler(myContext);
      nodeServer.setHandler(handlers);

      // Starting binds the SSL port; a port already in use throws here and ends up only in the
      // log.
      nodeServer.start();
    } catch (Exception ex) {
      LOGGER.error("HTTP web server failure", ex);
    }
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    final FileLocations fileLoc = get(FILE_LOCATIONS_SID);
    final AuthenticationManager nodeAuthenticationManager = get(NODE_AUTHENTICATION_MANAGER_SID);

    // Must run before initServerPortProperties, which reads the port property and writes it back
    // through ApplicationProperties.
    ApplicationProperties.initializePropertiesOnNode(FileManagement.getConfigDir(), fileLoc.getAppDataDir());

    // The name test ignores case, so "LOCAL" also skips the server; properties are still
    // initialized either way.
    if (!"Local".equalsIgnoreCase(get(NODE_NAME_SID))) {
      int serverPort = initServerPortProperties();
      startHttpNodeServer(fileLoc, nodeAuthenticationManager, (NodePropertiesService) get(NODE_PROPERTIES_SERVICE_SID)
              , get(NODE_WEB_LICENSE_SERVICE_SID)
              , get(NODE_LOGS_SERVICE_SID)
              , serverPort);
    }
  }

  /**
   * For example, a stored "9443" yields 9443, while "8092" yields 443. A missing value yields 443,
   * and so does "abc" after an error is logged. The chosen port is always saved, so a legacy or
   * unparsable value is replaced on disk, and a failed save is thrown out of doStart.
   */
  private int initServerPortProperties() throws Exception {
    String httpsServerPortString = ApplicationProperties.getProperty(NODE_HTTPS_SERVER_PORT);
    Integer currentPort = null;
    if (httpsServerPortString != null) {
      try {
        currentPort = Integer.parseInt(httpsServerPortString);
      } catch (NumberFormatException e) {
        LOGGER.error(String.format("Invalid Port [%s] found for analytics Node Web Server", httpsServerPortString), e);
      }
    }
    if (currentPort == null || currentPort == LEGACY_HTTPS_SERVER_PORT) {
      currentPort = DEFAULT_HTTPS_SERVER_PORT;
    }
    savePortProperties(currentPort);
    return currentPort;
  }

  private void savePortProperties(int port) throws IOException {
    // The one-entry Properties is merged into the user properties and written out; the port is
    // stored as a boxed Integer, not a String.
    Properties properties = new Properties();
    properties.put(NODE_HTTPS_SERVER_PORT, port);
    ApplicationProperties.updateUserPropertiesAndWriteToDisk(properties);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // A server whose start failed can exist without running; that case is only logged, not
    // stopped.
    if (nodeServer != null) {
      if (nodeServer.isRunning()) {
        LOGGER.info("jetty server was running - stopping...");
        nodeServer.stop();
      } else {
        LOGGER.info("jetty server was not running.");
      }
    }
  }
}
