/*
 * Runs the embedded Jetty web server for the web interface. doStart first moves old report files
 * from the installation directory to the data directory when the new directory is absent. It then
 * builds a WebAppContext that serves static resources and a Jersey servlet at /data, which
 * receives the hierarchy model, config manager, remote services and NetLineDancer properties by
 * injection. When httpserver.secure is true, the only connector is HTTPS on httpserver.port, using
 * a key store in the app data directory. Startup failures are logged and sent as error advisories
 * rather than thrown, and doStop stops the server only if it is running.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netlinedancer.NetLineDancerProperties;
import com.melritix.lanet.commons.core.report.ReportUtils2;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;
import com.melritix.lanet.server.rest.ObjectMapperProvider;
import com.melritix.lanet.server.web.configuration.LiveActionBinder;
import com.melritix.lanet.server.websecurity.LoginResource;
import com.melritix.lanet.server.websecurity.LogoutResource;
import com.melritix.lanet.server.websecurity.RootResource;
import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public final class HttpServerBundleActivator extends AutoBundleActivator {
  /**
   * Public name of the property read into HTTP_SERVER_REQUIRE_AUTH, which switches both the
   * HTTPS-only connector and the auth flag given to LiveActionBinder.
   */
  public static final String HTTP_SERVER_SECURE_FIELD = "httpserver.secure";

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Read once when the class loads, so a changed property takes effect only in a new process.
   */
  private static final Integer HTTP_SERVER_PORT = ApplicationProperties.getIntProperty("httpserver.port");
  // HTTPS is served on httpserver.port itself, so the redirect handler keeps requests there.
  private static final Integer HTTPS_SERVER_PORT = HTTP_SERVER_PORT;
  private static final boolean HTTP_SERVER_REQUIRE_AUTH = ApplicationProperties.getBooleanProperty(HTTP_SERVER_SECURE_FIELD, true);
  private static final String SSL_KEYSTORE_FILENAME = "http.keystore";
  /**
   * Set by startHttpServer before any validation, so it may hold a server that never started;
   * doStop reads it.
   */
  private Server server;
  private static final String HTTP_SERVER_ADVISORY_TITLE = "LiveNX Web Server";
  private static final String HTTP_SERVER_MESSAGE_FAILURE_TO_START = "Failure to Start";

  /**
   * Needs six services and registers none of its own.
   */
  public HttpServerBundleActivator() {
    super(
        sids(ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.ADVISORY_MANAGER_SID,
            ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
            ServerServicesSids.CONFIG_MANAGER_SID,
            ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
            ServerServicesSids.REMOTE_SERVER_SERVICES_SID),
        sids()
    );
  }

  @Override
  public void doStart(BundleContext context) {
    final FileLocations fileLoc = get(ServerServicesSids.FILE_LOCATIONS_SID);
    final AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);
    final HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
    final SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
    final RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);

    // copy the old static html files, if they exist, to the new location for static data
    copyOldStaticHtmlFiles(fileLoc);

    startHttpServer(hierarchyModel, configManager, fileLoc, advisoryManager, remoteServerServices);
  }

  /**
   * Moves the static html files from the old static data directory in the installation directory to the
   * static data directory in the data directory.
   *
   * @param fileLocations locations of the application files
   */
  private void copyOldStaticHtmlFiles(final FileLocations fileLocations) {
    ValidationUtils.checkNull(fileLocations);

    // The old and new directories are both derived by ReportUtils2 from the same file locations.
    copyOldReportFiles(ReportUtils2.getOldStaticDataDir(fileLocations), ReportUtils2.getStaticDataDir(fileLocations));
  }

  /**
   * Copies the report files from the old location in the installation directory to the new location in the data
   * directory.
   *
   * @param oldLocation old location of the report files
   * @param newLocation new location of the report files
   */
  private void copyOldReportFiles(final File oldLocation, final File newLocation) {
    // Migration happens only while the new directory does not exist yet. Once it has been created,
    // later starts skip this whole block, whatever happened to the copy.
    if (!newLocation.exists()) {
      try {
        // If the new directory cannot be created, nothing is copied and the old files stay where
        // they are.
        FileUtils.ensureDir(newLocation, true);
      } catch (IOException e) {
        LOGGER.error("Unable to create new directory for reports", e);
        return;
      }

      if (oldLocation.exists()) {
        LOGGER.warn("*** Migrating report files from the installation directory to the data directory. This process could take a while if there are a lot of files to move.");

        // Make sure the directory contains files before doing the copy
        String[] existingFiles = oldLocation.list();
        // list() returns null when the path is not a readable directory and an empty array when
        // the directory is empty; in both cases the copy and the delete are skipped.
        if (existingFiles != null && existingFiles.length > 0) {
          try {
            FileUtils.copyDir(oldLocation, newLocation);
          } catch (IOException e) {
            LOGGER.error("Unable to copy over old report files to the data directory", e);
            // When the copy fails, the old directory is left in place so no files are lost.
            return;
          }

          try {
            // The old directory is deleted only after a complete copy, and a failure here just
            // leaves both copies.
            FileUtils.deleteRecursivelyOrThrow(oldLocation);
          } catch (Exception e) {
            LOGGER.warn("Unable to remove old report files", e);
          }
        }
      }
    }
  }

  /**
   * Every early return or caught exception leaves the server unstarted. The server field may
   * already hold that instance, which doStop then finds not running.
   */
  private void startHttpServer(final HierarchyMonitorModel hierarchyModel, final SdfConfigManager configManager, final FileLocations fileLoc, final AdvisoryManager advisoryManager, final RemoteServerServices remoteServerServices) {
    try {
      // This constructor gives the server a plain HTTP connector on the configured port, and the
      // secure branch below replaces it.
      server = new Server(HTTP_SERVER_PORT);
      WebAppContext myContext = new WebAppContext();

      // Verify that the specified temporary directory exists, is a directory, and is writable
      final String tempDirPath = ApplicationProperties.getProperty("httpserver.tmp_dir", null);

      // A missing or blank httpserver.tmp_dir leaves Jetty's default temporary directory in place.
      if (tempDirPath != null && !tempDirPath.trim().isEmpty()) {
        LOGGER.info("Using the path \"" + tempDirPath + "\" as the Jetty temporary directory");

        final File tmpDir = new File(tempDirPath);
        // isDirectory is also false for a path that does not exist, so a missing directory fails
        // here.
        if (!tmpDir.isDirectory()) {
          // The specified path is not a directory
          final String errorMessage = "The directory specified by \"httpserver.tmp_dir\", \"" + tempDirPath + "\" is not a directory";
          LOGGER.error(errorMessage);
          generateWebServicesAdvisory(advisoryManager, HTTP_SERVER_MESSAGE_FAILURE_TO_START, errorMessage, errorMessage);
          // Returning here skips server.start(), so no web server runs until the next start with a
          // valid directory.
          return;
        }

        if (!tmpDir.canWrite()) {
          // The specified path is not writable
          final String errorMessage = "The directory specified by \"httpserver.tmp_dir\", \"" + tempDirPath + "\" is not writable";
          LOGGER.error(errorMessage);
          generateWebServicesAdvisory(advisoryManager, HTTP_SERVER_MESSAGE_FAILURE_TO_START, errorMessage, errorMessage);
          return;
        }

        // The argument is valid
        myContext.setAttribute("org.eclipse.jetty.webapp.basetempdir", tempDirPath);
      }

      // Add NetLineDancerProperties to the Jetty context. First get the IP if it's available.
      String property = ApplicationProperties.getProperty("netlinedancer.ssl.port");
      // Defaults to 443. A non-numeric value makes parseInt throw, and the outer catch turns that
      // into a startup-failure advisory.
      int NETLINEDANCER_PORT = 443;
      if ((property != null) && !property.trim().isEmpty()) {
        String nldPort = property.trim();
        NETLINEDANCER_PORT = Integer.parseInt(nldPort);
      }

      property = ApplicationProperties.getProperty("netlinedancer.ssl.host");
      // Defaults to this host's address as resolved by InetAddress, and a non-blank
      // netlinedancer.ssl.host replaces it after trimming.
      String NETLINEDANCER_HOST = InetAddress.getLocalHost().getHostAddress();
      if ((property != null) && !property.trim().isEmpty()) {
        NETLINEDANCER_HOST = property.trim();
      }
      // Built once here and bound into Jersey below, so every resource that injects it sees the
      // same host and port.
      final NetLineDancerProperties nldProperties = new NetLineDancerProperties(NETLINEDANCER_HOST, NETLINEDANCER_PORT, "", "");

      // The static web resources are located in the application resource directory
      myContext.setResourceBase(fileLoc.getAppResourceDir() + "/LiveActionWebServer");
      // web.xml is read from WEB-INF under the resource base, so both follow the application
      // resource directory.
      myContext.setDescriptor(myContext.getResourceBase() + "/WEB-INF/web.xml");
      // With parent loader priority, classes are looked up in the server's class loader before the
      // web application's own.
      myContext.setParentLoaderPriority(true);
      // allow symbolic links
      myContext.addAliasCheck(new AllowSymLinkAliasChecker());
      // ensure dynamic directory listing is turned off
      myContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

      // The security binder gets the file locations, a FreeMarker configuration that loads
      // templates relative to ReportNameListPage, and the secure flag.
      final AbstractBinder securityBinder = new LiveActionBinder(fileLoc, FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates"), HTTP_SERVER_REQUIRE_AUTH);

      // Binds the already-built service instances so that Jersey resources can have them injected
      // by type.
      final AbstractBinder normalBinder = new AbstractBinder() {
        @Override
        protected void configure() {
          bind(hierarchyModel).to(HierarchyMonitorModel.class);
          bind(configManager).to(SdfConfigManager.class);
          bind(remoteServerServices).to(RemoteServerServices.class);
          bind(nldProperties).to(NetLineDancerProperties.class);
        }
      };

      // Scans com.melritix.lanet.server.web for resources and adds the root, login and logout
      // resources, Jackson JSON support with the ObjectMapper provider, and both binders.
      final ResourceConfig webStartConfig = new ResourceConfig()
          .packages("com.melritix.lanet.server.web")
          .register(RootResource.class)
          .register(LoginResource.class)
          .register(LogoutResource.class)
          .register(JacksonFeature.class)
          .register(ObjectMapperProvider.class)
          .register(securityBinder)
          .register(normalBinder);

      final ServletHolder webStartHolder = new ServletHolder(new ServletContainer(webStartConfig));
      webStartHolder.setName("Web Start");

      myContext.addServlet(webStartHolder, "/data");
      final ServletMapping webStartMapping = new ServletMapping();
      webStartMapping.setServletName("Web Start");
      webStartMapping.setPathSpec("/data/*");

      // The extra mapping goes to the context's own servlet handler and is linked to the servlet
      // only by the shared name "Web Start".
      final ServletHandler servletHandler = myContext.getServletHandler();
      servletHandler.addServletMapping(webStartMapping);

      final HandlerCollection handlers = new HandlerCollection();
      // The redirect handler is added before the web app context, so it sees each request first.
      handlers.addHandler(new RedirectHandler());
      handlers.addHandler(myContext);
      // True unless httpserver.secure is set to false, because the field defaults to true.
      if (HTTP_SERVER_REQUIRE_AUTH) {
        // The key store sits in the app data directory under a fixed file name.
        final File keyStoreFile = FileUtils.getFileForPath(fileLoc.getAppDataDir(), SSL_KEYSTORE_FILENAME);

        // This password will be used for the private key and key store so be careful here...
        final char[] password = {'K', 'E', 'Y', 'S', 'T', 'O', 'R', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};

        // Checks the key store file with this password or creates it, and the same characters then
        // become the key store password of the SSL context factory.
        SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);

        final SslContextFactory sslContextFactory = new SslContextFactory(keyStoreFile.getPath());
        sslContextFactory.setKeyStorePassword(new String(password));
        // SSLv3 is excluded, and only the two listed cipher suites are offered.
        sslContextFactory.setExcludeProtocols("SSLv3");
        sslContextFactory.setIncludeCipherSuites("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA");

        final ServerConnector httpsConnector = new ServerConnector(server, sslContextFactory);
        // Uses the same port as the default connector, and replacing the connector list below
        // leaves this HTTPS connector as the only listener.
        httpsConnector.setPort(HTTP_SERVER_PORT);

        // serve over the HTTPS connector only
        server.setConnectors(new Connector[] {httpsConnector});
      }

      server.setHandler(handlers);
      // Starting binds the port, so a port already in use throws and ends in the catch below.
      server.start();
    } catch (Exception e) {
      // Any exception from building or starting the server is logged and sent as an error advisory
      // whose payload is the exception text.
      LOGGER.error("HTTP web server failure", e);
      generateWebServicesAdvisory(advisoryManager, HTTP_SERVER_MESSAGE_FAILURE_TO_START, "HTTP web server failure", e.toString());
    }
  }

  /**
   * Redirects a request to HTTPS on the configured port, keeping the host name, path and query.
   * URLs that contain webstart or public are left for the web app context.
   */
  public static class RedirectHandler extends AbstractHandler {
    @Override
    public void handle(final String target, final Request baseRequest, final HttpServletRequest request,
                       final HttpServletResponse response) throws IOException
    {
      final String url = URIUtil.newURI("https", request.getServerName(), HTTPS_SERVER_PORT, baseRequest.getRequestURI(),
          baseRequest.getQueryString());
      // a request that already came to the HTTPS port is served, not sent back to itself
      if (request.getLocalPort() != HTTPS_SERVER_PORT && !url.contains("webstart") && !url.contains("public")) {
        response.sendRedirect(url);
        // Marks the request handled only after the redirect response has been sent, and requests
        // that are not redirected stay unhandled for the context.
        baseRequest.setHandled(true);
      }
    }
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // The field is null only if doStart never reached startHttpServer, and a server that failed to
    // start is found not running and left alone.
    if (server != null) {
      if (server.isRunning()) {
        LOGGER.info("jetty server was running - stopping...");
        server.stop();
      } else {
        LOGGER.info("jetty server was not running.");
      }
    }
  }

  /**
   * Builds a durable, repeating error advisory whose title is the web server title joined to the
   * given title, with the message as its summary and the body as its payload.
   */
  private static void generateWebServicesAdvisory(final AdvisoryManager advisoryManager, final String title, final String message, final String body) {
    final AdvisoryParams params = AdvisoryParamsBuilder.create(HTTP_SERVER_ADVISORY_TITLE + ": " + title, message)
        .withPayload(body)
        .asDurableRepeating()
        .asError()
        .withSeverity(Severity.ERROR)
        .finish();

    // Every role listed here gets the advisory, not only administrators.
    advisoryManager.sendAdvisory(params, RecipientSpecs.roles(Role.ADMIN, Role.FULL_CONFIG, Role.CLERK, Role.PARTIAL_CONFIG, Role.MONITOR_ONLY, Role.DEMO_USER));
  }
}
