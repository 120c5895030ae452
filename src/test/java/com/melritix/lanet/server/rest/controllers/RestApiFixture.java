/*
 * Starts one in-process REST server for the controller tests and gives them helpers to log in and
 * call it. get builds the single instance on first use. The constructor wires the services in
 * dependency order, binds them into HK2 for the Jersey resources, starts Jetty and only then reads
 * the bound port into baseUri. Tests obtain a bearer token through adminToken or token, which post
 * the password grant to /api/oauth/token. They pass that token to send for /api or sendLicensed
 * for /v1, and both go through sendTo with the shared HttpClient and ObjectMapper. Several
 * services stay as package fields so tests can check server state directly after a call.
 */
package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.license.GenericLicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.time.ServerTimeServiceImpl;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.ReplicableSnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;
import com.melritix.lanet.server.core.favorite.ReportFavoriteService;
import com.melritix.lanet.server.core.favorite.ReportFavoriteServiceImpl;
import com.melritix.lanet.server.core.license.LicenseCheckService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesServiceImpl;
import com.melritix.lanet.server.core.node.services.ServerHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManagerImpl;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.JobResultsServiceImpl;
import com.melritix.lanet.server.core.security.LiveActionRealm;
import com.melritix.lanet.server.core.security.NullRealm;
import com.melritix.lanet.server.core.security.WebRealm;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.AnyRealmAuthenticationStrategy;
import com.melritix.lanet.server.core.security.authc.ApiTokenManagerImpl;
import com.melritix.lanet.server.core.security.authc.StoredAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.login.LoginManagerImpl;
import com.melritix.lanet.server.core.security.login.LoginSettingsManagerImpl;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.security.saml.SsoServiceImpl;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGeneratorImpl;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.service.activator.UserEventStoreActivator;
import com.melritix.lanet.server.core.services.LoggingReplicateSdfConfigManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateSitesManagerImpl;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityPropertiesImpl;
import com.melritix.lanet.server.core.services.SessionManagerImpl;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.session.SessionSettingsManagerImpl;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProviderImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreImpl;
import com.melritix.lanet.server.core.tech.flow.store.impl.common.FlowStoreVersions;
import com.melritix.lanet.server.core.user.CurrentUserManagerImpl;
import com.melritix.lanet.server.core.user.UserAccountManagerImpl;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.user.UserManagerImpl;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.node.SimpleNodeManager;
import com.melritix.lanet.server.rest.AuthenticationRequiredDynamicFeature;
import com.melritix.lanet.server.rest.CapabilitiesAllowedDynamicFeature;
import com.melritix.lanet.server.rest.GenericExceptionMapper;
import com.melritix.lanet.server.rest.RolesAllowedDynamicFeature;
import com.melritix.lanet.server.rest.ServerObjectMapperProvider;
import com.melritix.lanet.server.rest.ValidLicenseRequiredDynamicFeature;
import com.melritix.lanet.server.web.filters.MultiReadServletFilter;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ApiTokenFilter;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.servlet.IniShiroFilter;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The REST API of the server as the tests reach it: the login chain built as the activators build
 * it (config store in memory, data under a temp dir, the unlicensed license result), the
 * controllers and providers HttpRestApiBundleActivator registers, the Shiro filter with WebRealm,
 * served by Jetty on the loopback address with an ephemeral port. Built once per JVM, because
 * LiveActionRealm keeps its first instance for WebRealm.
 */
final class RestApiFixture {

    /**
     * Set by get under the class lock and never cleared, so every test class in the JVM shares
     * this one server, its users and everything it stores; tests must not assume a fresh state.
     */
    private static RestApiFixture instance;

    /**
     * Kept as package fields so tests can read or change server state without going over HTTP, for
     * example SitesControllerTest counting sites through sitesManager after a refused create.
     */
    final ReplicableSnmpCredentialsStoreManagerImpl snmpCredentialsStoreManager;
    final LoggingReplicateSdfConfigManagerImpl configManager;
    final UserManagerImpl userManager;
    final SessionManagerImpl sessionManager;
    final StoredAuthenticationManagerImpl storedAuthenticationManager;
    final LoginManagerImpl loginManager;
    final ReplicateSitesManagerImpl sitesManager;
    final ServerBusinessHoursManagerImpl businessHoursManager;
    final WanCapacityPlanningCustomThresholdManagerImpl wanThresholdManager;
    /**
     * Scheme, loopback host and the port Jetty actually bound, with no trailing slash; sendTo and
     * login append a path that starts with a slash.
     */
    final String baseUri;
    /**
     * One client serves every request; the JDK HttpClient can be shared across threads.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    /**
     * Used only on the client side, to write non-String request bodies and to parse responses; the
     * server side maps JSON through the providers registered in apiConfig.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Takes the controller classes to register; get is the only caller, so the list there decides
     * which endpoints exist.
     */
    private RestApiFixture(Class<?>... controllers) throws Exception {
        // the global security manager NetworkNode installs before the services start
        DefaultSecurityManager securityManager = new DefaultSecurityManager(new NullRealm());
        ((ModularRealmAuthenticator) securityManager.getAuthenticator()).setAuthenticationStrategy(new AnyRealmAuthenticationStrategy());
        // The same manager object gets LiveActionRealm added further down, once the user, login
        // and token services it needs exist.
        SecurityUtils.setSecurityManager(securityManager);

        // A new temp directory for each JVM keeps runs apart; the shutdown hook at the end of the
        // constructor deletes it.
        File dataDir = Files.createTempDirectory("lanet-rest").toFile();
        File appData = new File(dataDir, "data");
        File shared = new File(dataDir, "shared");
        File resources = new File(dataDir, "resources");
        appData.mkdirs();
        shared.mkdirs();
        resources.mkdirs();
        // Each of the three locations points into the temp directory made above, and each
        // directory is created before it is handed over.
        FileLocations fileLocations = new FileLocationsImpl(appData, shared, resources);
        // This one in-memory store backs every service below that takes configStore, so they all
        // see each other's writes; what it holds is lost when the JVM ends.
        InMemoryPropNodeStore configStore = new InMemoryPropNodeStore();
        // The unlicensed result the server holds before any license check passes.
        GenericLicenseCheckResult unlicensed = LicenseConstants.DEFAULT_CLOUD_GENERIC_LICENSE_CHECK_RESULT;
        // The generic unlicensed result is copied field by field into the JProtection-typed
        // LicenseCheckResult this service takes, with an empty map for the one argument not taken
        // from the generic result.
        ServerLicensePropertiesService licenseService = new ServerLicensePropertiesServiceImpl(LicenseCheckService.class.getSimpleName(),
                new LicenseCheckResult<JProtectionStateProperty>(unlicensed.getLicenseState(), unlicensed.getLicenseOkWarnings(),
                        unlicensed.getLicenseFailureCauses(), Collections.emptyMap(), unlicensed.getLicenseFeatures(),
                        unlicensed.getLicenseMiscProperties(), unlicensed.getUxLicenseProperties()));
        NodeManager nodeManager = new SimpleNodeManager();
        snmpCredentialsStoreManager = new ReplicableSnmpCredentialsStoreManagerImpl(new SnmpCredentialsStoreManagerImpl(configStore));
        configManager = new LoggingReplicateSdfConfigManagerImpl(configStore, licenseService, nodeManager, snmpCredentialsStoreManager);
        // Registered as a listener so the config manager hears license changes; the session
        // manager is added the same way once it exists.
        licenseService.addListener(configManager);
        userManager = new UserManagerImpl(configStore, configManager, licenseService);
        UserCodecGeneratorImpl userCodecGenerator = new UserCodecGeneratorImpl();
        storedAuthenticationManager = new StoredAuthenticationManagerImpl(configStore, userManager, userCodecGenerator);
        File storeDir = new File(appData, UserEventStoreActivator.STORE_DIR_NAME);
        storeDir.mkdirs();
        // Built with UserEventStoreActivator's own config, versions, data magic number and
        // instance name, so the store is opened as that activator opens it, in the directory
        // created just above.
        FlowStoreImpl userEventStore = new FlowStoreImpl(UserEventStoreActivator.createFlowStoreConfig(storeDir), FlowStoreVersions.ALL_AVAILABLE,
                UserEventStoreActivator.DATA_MAGIC_NUMBER, UserEventStoreActivator.INSTANCE_NAME);
        UserIdManager userIdManager = new UserIdManager(configStore, fileLocations, userEventStore, userManager);
        LdapAuthenticationManagerImpl ldapAuthenticationManager = new LdapAuthenticationManagerImpl(configStore, userManager, fileLocations, userIdManager);
        sessionManager = new SessionManagerImpl(configStore, userManager, userCodecGenerator, licenseService, userIdManager, ldapAuthenticationManager);
        // Set after construction because the session manager can only be built after userManager,
        // which itself needs configManager first.
        configManager.setSessionManager(sessionManager);
        licenseService.addListener(sessionManager);
        TacacsServerAuthenticationManagerImpl tacacsManager = new TacacsServerAuthenticationManagerImpl(configStore);
        RadiusAuthenticationManagerImpl radiusManager = new RadiusAuthenticationManagerImpl(configStore);

        // as LoginManagerActivator starts the login chain
        loginManager = new LoginManagerImpl(configStore, userManager, storedAuthenticationManager, ldapAuthenticationManager, tacacsManager, radiusManager);
        // start is told whether LDAP login is enabled, read from the login settings over the
        // still-empty store.
        userManager.start(loginManager.getLoginSettings().isLdapAuthenticationEnabled());
        sessionManager.init();
        ldapAuthenticationManager.startupCleanup();
        storedAuthenticationManager.startupCleanup();
        // On a fresh store there are no users, so the default admin account is added with its
        // password reset; adminToken does not use it and adds its own rest-admin instead.
        if (userManager.getUsers().isEmpty()) {
            userManager.addUser("admin", UserDirectory.INTERNAL, Role.ADMIN, "admin", null, new UserActivitySource("Java Server startup", "Default admin user added"));
            storedAuthenticationManager.resetPassword("admin", "admin");
        }
        // Runs last in the chain, after the default user exists.
        loginManager.startupCleanup();

        ApiTokenManagerImpl apiTokenManager = new ApiTokenManagerImpl(configStore, userManager);
        SsoServiceImpl ssoService = new SsoServiceImpl(configStore, sessionManager);
        UserAccountManagerImpl userAccountManager = new UserAccountManagerImpl(userManager, loginManager, storedAuthenticationManager, ldapAuthenticationManager,
                userIdManager, tacacsManager, radiusManager, ssoService);
        // as LiveActionRealmActivator installs the realm
        List<Realm> realms = new ArrayList<>(securityManager.getRealms());
        realms.add(new LiveActionRealm(userManager, loginManager, apiTokenManager, userAccountManager));
        securityManager.setRealms(realms);
        OltuOAuth2DataProvider oltuProvider = new OltuOAuth2DataProvider(new SessionSettingsManagerImpl(sessionManager), new ServerTimeServiceImpl(), sessionManager);
        // login sends this same default client id and secret in its password grant, so every token
        // the tests obtain depends on this registration.
        oltuProvider.registerClient("LiveAction, Inc", HttpRestApiBundleActivator.OAUTH_DEFAULT_CLIENT_ID, HttpRestApiBundleActivator.OAUTH_DEFAULT_CLIENT_SECRET, null);

        // sites, entity properties and business hours as their activators build them; the group
        // service (an actor-backed monitor model behind it) is left out
        sitesManager = new ReplicateSitesManagerImpl(fileLocations);
        // Sites are loaded before the entity properties and business hours manager that take
        // sitesManager are built, and business hours are loaded only once both exist.
        sitesManager.load();
        ReplicateUserDefinedEntityPropertiesImpl userDefinedEntityProperties = new ReplicateUserDefinedEntityPropertiesImpl(configManager, null, sitesManager, new File(appData, "EntityProperties.xml"));
        businessHoursManager = new ServerBusinessHoursManagerImpl(fileLocations, sitesManager, userDefinedEntityProperties);
        businessHoursManager.load();
        LoginSettingsManagerImpl loginSettingsManager = new LoginSettingsManagerImpl(loginManager, storedAuthenticationManager, ldapAuthenticationManager);
        wanThresholdManager = new WanCapacityPlanningCustomThresholdManagerImpl(new File(appData, "wanCapacityThresholds.json"));
        LocalEngineIdProviderImpl localEngineIdProvider = new LocalEngineIdProviderImpl(configStore);
        ReportFavoriteServiceImpl reportFavoriteService = new ReportFavoriteServiceImpl(configStore);
        // as JobResultsServiceActivator starts the results store
        JobResultsServiceImpl jobResultsService = new JobResultsServiceImpl(appData, configStore);
        // The results store is initialized under appData before the server starts, so
        // ReportsResultsController finds it ready on its first request.
        jobResultsService.initialize();

        // RemoteServerServices hands the controllers these services; the rest of it is not wired
        Map<String, Object> remote = new HashMap<>();
        remote.put("getUserAccountManager", userAccountManager);
        remote.put("getHistoricalDeviceInfoService", new ServerHistoricalDeviceInfoService());
        remote.put("getCurrentUserManager", new CurrentUserManagerImpl(userManager, loginManager, storedAuthenticationManager, ldapAuthenticationManager, apiTokenManager));
        remote.put("getSessionSettingsManager", new SessionSettingsManagerImpl(sessionManager));
        // A JDK dynamic proxy implements the whole interface. Each call returns the mapped
        // service, and any name without an entry throws UnsupportedOperationException with that
        // name. A controller that reaches an unwired service therefore fails in its own test.
        // toString, equals and hashCode on the proxy also reach this handler and throw.
        RemoteServerServices remoteServerServices = (RemoteServerServices) Proxy.newProxyInstance(RemoteServerServices.class.getClassLoader(), new Class<?>[] {RemoteServerServices.class},
                (proxy, method, args) -> {
                    Object service = remote.get(method.getName());
                    if (service == null) {
                        throw new UnsupportedOperationException(method.getName() + " is not wired in the REST test fixture");
                    }
                    return service;
                });

        // Binds each ready-made instance to the type the resources inject. configManager is bound
        // twice because it is injected both as SdfConfigManager and as ConnectionSettingsManager.
        // The same binder goes to both servlets, so /v1 and /api share every instance.
        AbstractBinder binder = new AbstractBinder() {
            @Override
            protected void configure() {
                bind(configManager).to(SdfConfigManager.class);
                bind(configManager).to(ConnectionSettingsManager.class);
                bind(nodeManager).to(NodeManager.class);
                bind(fileLocations).to(FileLocations.class);
                bind(licenseService).to(ServerLicensePropertiesService.class);
                bind(oltuProvider).to(OltuOAuth2DataProvider.class);
                bind(userIdManager).to(UserIdManager.class);
                bind(userAccountManager).to(UserAccountManager.class);
                bind(loginManager).to(LoginManager.class);
                bind(userManager).to(UserManager.class);
                bind(sessionManager).to(ReplicableSessionManager.class);
                bind(remoteServerServices).to(RemoteServerServices.class);
                bind(sitesManager).to(SitesManager.class);
                bind(userDefinedEntityProperties).to(UserDefinedEntityProperties.class);
                bind(businessHoursManager).to(ServerBusinessHoursManager.class);
                bind(snmpCredentialsStoreManager).to(SnmpCredentialsStoreManager.class);
                bind(ldapAuthenticationManager).to(LdapAuthenticationManager.class);
                bind(loginSettingsManager).to(LoginSettingsManager.class);
                // TACACS and RADIUS are bound to their implementation classes, so an injection
                // point must ask for those classes, not an interface.
                bind(tacacsManager).to(TacacsServerAuthenticationManagerImpl.class);
                bind(radiusManager).to(RadiusAuthenticationManagerImpl.class);
                bind(ssoService).to(SsoService.class);
                bind(wanThresholdManager).to(WanCapacityPlanningCustomThresholdManager.class);
                bind(localEngineIdProvider).to(LocalEngineIdProvider.class);
                bind(reportFavoriteService).to(ReportFavoriteService.class);
                bind(jobResultsService).to(JobResultsService.class);
            }
        };
        // Port 0 lets the operating system choose a free port, which is read back from the
        // connector after start.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // /v1 is configured as HttpRestApiBundleActivator configures it; /api is the same without
        // the valid-license filter, which refuses every authenticated call while unlicensed
        context.addServlet(new ServletHolder(new ServletContainer(apiConfig(binder, controllers).register(ValidLicenseRequiredDynamicFeature.class))), "/v1/*");
        context.addServlet(new ServletHolder(new ServletContainer(apiConfig(binder, controllers))), "/api/*");

        // Added ahead of the Shiro filter, so it comes first in the chain for every request and
        // every dispatcher type.
        context.addFilter(new FilterHolder(MultiReadServletFilter.class), "/*", EnumSet.allOf(DispatcherType.class));
        // the Shiro filter as HttpRestApiBundleActivator configures it
        Ini ini = new Ini();
        ini.addSection("main");
        ini.getSection("main").put("lookedUpRealm", WebRealm.class.getName());
        ini.getSection("main").put("securityManager.realms", "$lookedUpRealm");
        ini.getSection("main").put("sessionManager", DefaultWebSessionManager.class.getName());
        ini.getSection("main").put("securityManager.sessionManager", "$sessionManager");
        ini.getSection("main").put("securityManager.sessionManager.sessionIdCookieEnabled", "false");
        // loadIniFromConfig is overridden so the filter uses the INI built in code rather than
        // loading one from its filter configuration.
        IniShiroFilter shiroFilter = new IniShiroFilter() {
            @Override
            protected Ini loadIniFromConfig() {
                return ini;
            }
        };
        context.addFilter(new FilterHolder(shiroFilter), "/*", EnumSet.allOf(DispatcherType.class));
        server.setHandler(context);
        // Starting the server binds the port, so baseUri can only be computed after this call.
        server.start();
        // JDK classes only: the test class loader may be closed by the time the hook runs
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(dataDir.toPath())) {
                // Reverse path order lists every file before the directory that holds it, so each
                // directory is already empty when its turn to be deleted comes.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            } catch (Exception e) {
                // left for the system's temp cleanup
            }
        }));
        // The Server(InetSocketAddress) constructor adds a single ServerConnector, and
        // getLocalPort returns the port it actually bound, not the 0 requested.
        baseUri = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Builds one Jersey application with the token endpoint, JSON mapping, the role, capability
     * and authentication features, the bearer-token filter, the exception mapper and multipart
     * support. OAuthAuthorizationFlowController is always included, which is why login can reach
     * the token endpoint under /api.
     */
    private static ResourceConfig apiConfig(AbstractBinder binder, Class<?>... controllers) {
        ResourceConfig config = new ResourceConfig()
                .register(OAuthAuthorizationFlowController.class)
                .register(new ServerObjectMapperProvider(Collections.emptyMap()))
                .register(JacksonJaxbJsonProvider.class, MessageBodyReader.class, MessageBodyWriter.class)
                .register(RolesAllowedDynamicFeature.class)
                .register(CapabilitiesAllowedDynamicFeature.class)
                .register(AuthenticationRequiredDynamicFeature.class)
                .register(OAuth2ApiTokenFilter.class)
                .register(GenericExceptionMapper.class)
                .register(MultiPartFeature.class)
                .register(binder);
        // The given controllers are added after the shared binder; a controller missing from the
        // list get passes has no endpoints on either path.
        for (Class<?> controller : controllers) {
            config.register(controller);
        }
        return config;
    }

    /**
     * Synchronized on the class, so test classes run in parallel still build only one server. The
     * first caller pays for the whole startup, and a new controller test needs its controller
     * added to this list.
     */
    static synchronized RestApiFixture get() throws Exception {
        if (instance == null) {
            instance = new RestApiFixture(JavaVersionController.class, SitesController.class, SiteTiersController.class,
                    SiteApiStateController.class, BusinessHoursController.class, AuthenticationOptionsController.class, DevicesController.class,
                    UserManagementController.class, WanCapacityPlanningController.class,
                    SnmpLocalEngineIdController.class, ReportFavoriteController.class, SnmpCredentialsStoreController.class,
                    UserProfileController.class, DevicesImportExportController.class, SsoController.class,
                    ReportsResultsController.class, ClientStatisticsController.class);
        }
        return instance;
    }

    /**
     * Adds an internal user with an initial password, which the user then changes to the given one
     * as a first login requires.
     */
    void addUser(String username, Role role, String password) throws Exception {
        // The display name is the username itself. Users live as long as the shared fixture, so
        // each caller picks a username no other test uses.
        userManager.addUser(username, UserDirectory.INTERNAL, role, username, null, new UserActivitySource("test", "user added"));
        storedAuthenticationManager.resetPassword(username, "Initial-pw1");
        storedAuthenticationManager.changePassword(username, "Initial-pw1", password);
        // the login manager hears of both codec changes through its event dispatcher
        for (int i = 0; i < 500 && (loginManager.isUserShouldChangePassword(username) || !loginManager.isUserActivated(username)); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Cached, so rest-admin is added and logged in only once per JVM however many test classes
     * ask.
     */
    private String adminToken;

    /** A token of an administrator, logged in once. */
    synchronized String adminToken() throws Exception {
        // The instance lock keeps two tests from both seeing null and adding rest-admin twice.
        if (adminToken == null) {
            addUser("rest-admin", Role.ADMIN, "Rest-admin1");
            adminToken = token("rest-admin", "Rest-admin1");
        }
        return adminToken;
    }

    /** The password grant of /oauth/token, the REST API login. */
    HttpResponse<String> login(String username, String password) throws Exception {
        // Username and password are URL-encoded for the form body; the client id and secret
        // constants are sent as they stand.
        String form = "grant_type=password&client_id=" + HttpRestApiBundleActivator.OAUTH_DEFAULT_CLIENT_ID
                + "&client_secret=" + HttpRestApiBundleActivator.OAUTH_DEFAULT_CLIENT_SECRET
                + "&username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        return client.send(HttpRequest.newBuilder(URI.create(baseUri + "/api/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Logs in and returns the bearer token. */
    String token(String username, String password) throws Exception {
        HttpResponse<String> response = login(username, password);
        // Any status other than 200 throws with the response body, so test setup stops with the
        // server's reason instead of a missing token.
        if (response.statusCode() != 200) {
            throw new IllegalStateException("login failed: " + response.body());
        }
        // get returns null when access_token is absent, so asText would then throw
        // NullPointerException here.
        return json(response.body()).get("access_token").asText();
    }

    /** A call to the API without the license filter; path starts after /api. */
    HttpResponse<String> send(String method, String path, String token, Object body) throws Exception {
        return sendTo("/api" + path, method, token, body);
    }

    /** A call to the API configured as the server configures it; path starts after /v1. */
    HttpResponse<String> sendLicensed(String method, String path, String token, Object body) throws Exception {
        return sendTo("/v1" + path, method, token, body);
    }

    private HttpResponse<String> sendTo(String path, String method, String token, Object body) throws Exception {
        // Every request asks for JSON. Authorization is added only when a token is given, so a
        // null token sends an unauthenticated request.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUri + path)).header("Accept", "application/json");
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        if (body != null) {
            builder.header("Content-Type", "application/json");
            // A String body is sent unchanged, which lets tests write raw JSON; any other object
            // is serialized by the mapper. Content-Type is set only when a body exists.
            builder.method(method, HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : mapper.writeValueAsString(body), StandardCharsets.UTF_8));
        } else {
            // noBody still lets any method be sent, such as a PUT that carries everything in its
            // path.
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Parses with the shared mapper; a body that is not JSON throws, which fails the calling test.
     */
    JsonNode json(String body) throws Exception {
        return mapper.readTree(body);
    }
}
