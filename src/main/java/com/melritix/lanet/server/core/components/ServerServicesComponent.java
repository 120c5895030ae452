/*
 * Starts the server's service registry and exposes its remote services through Apache Camel direct
 * routes. start checks the license once through a switching framework of local and cloud license
 * support, falling back to default features, then builds the client stream sender, registers it
 * over JMX, creates and starts the ServerServices registry and keeps its RemoteServerServices,
 * which the route builder's configure method reads. Requests on the service export route pass
 * through the package processor, get the caller's subject bound, go to the invocation route and
 * have the subject unbound in a finally step. The invocation route picks a bean by the
 * InvocationService header, most of them wrapped in an authorizing proxy by authCheck, while a
 * separate internal export route dispatches to a smaller set of services with no proxy. stop
 * closes the sender and then stops the registry, each in its own try block.
 */
package com.melritix.lanet.server.core.components;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.management.JmxDomain;
import com.melritix.commons.ui.JideLicense;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.commons.core.advisory.AdvisorySource;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardService;
import com.melritix.lanet.commons.core.camel.EnhancedRouteBuilder;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.processor.BlacklistedPackageProcessor;
import com.melritix.lanet.commons.core.camel.processor.NullProcessor;
import com.melritix.lanet.commons.core.camel.util.EndpointUrlFactory;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.datamanagement.DataManagementJobService;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.lan.LanDetailedPollingManager;
import com.melritix.lanet.commons.core.license.LicenseCheckResult;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseUtils;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.commons.core.mediatrace.MediatraceManager;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.OobReplicableHierarchyMonitorModel;
import com.melritix.lanet.commons.core.session.OobReplicableSessionSettingsManager;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.snmp.SnmpDataRetriever;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.remote.service.AnnotationManagerService;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.ForwardingTableManagerService;
import com.melritix.lanet.commons.remote.service.GnoImageService;
import com.melritix.lanet.commons.remote.service.HistoricalDeviceInfoClientServerManagerService2;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.RoutingManagerService;
import com.melritix.lanet.commons.remote.service.TimeServiceService;
import com.melritix.lanet.commons.remote.service.UserDefinedEntityPropertiesService;
import com.melritix.lanet.remote.service.ApplicationGroupPropertiesService;
import com.melritix.lanet.remote.service.ConfigModelCacheService;
import com.melritix.lanet.remote.service.FlowCollectorBufferStatusManagerService;
import com.melritix.lanet.remote.service.FlowColorMappingManagerService;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;
import com.melritix.lanet.remote.service.NFDisplayFilterService;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFSystemDashboardService;
import com.melritix.lanet.remote.service.NbarPortManager;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;
import com.melritix.lanet.server.core.camel.security.BindSubjectProcessor;
import com.melritix.lanet.server.core.camel.security.UnbindSubjectProcessor;
import com.melritix.lanet.server.core.components.management.ExchangeRemoveProcessor;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.LicenseFramework;
import com.melritix.lanet.server.core.license.SwitchingLicenseFramework;
import com.melritix.lanet.server.core.license.jprotection.HeadlessProtectionSupport;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.node.BasicComponent;
import com.melritix.lanet.server.core.node.ComponentContext;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.core.node.services.ServerStartTimeService;
import com.melritix.lanet.server.core.node.services.ServerStartTimeServiceImpl;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;
import com.melritix.lanet.server.core.security.authz.aop.AnnotationAuthorizingProxy;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServices;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.services.ServerSettingsImpl;
import com.melritix.lanet.server.core.topology.OobReplicableGroupService;
import com.melritix.lanet.server.license.MaverickSshLicense;
import com.melritix.lanet.server.main.SdfOptions;
import com.melritix.lanet.server.node.OobReplicableNodeManager;

import java.io.File;
import java.util.Arrays;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.ChoiceDefinition;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.TryDefinition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerServicesComponent extends BasicComponent {

    /**
     * Shared by start, stop and sendStartSignal; sendStartSignal is static, so the logger has to
     * be static as well.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Domain name for the JmxDomain built in start; the client stream sender MBean is registered
     * under it with the key "ClientStreamSender".
     */
    private static final String JMX_DOMAIN = "com.melritix.server";

    /**
     * Built with this class, so every direct URL made from it (service export, client stream,
     * start signal, invocation) is tied to this component and stays distinct from the URLs of
     * other components using their own factories.
     */
    public static final EndpointUrlFactory URL_FACTORY = new EndpointUrlFactory(ServerServicesComponent.class);

    /**
     * Service Export Direct URL is used to contact specific remote services.
     * Services are identified by "InvocationService" header, and invoked by (in order):
     * - Bind the subject for the security context.
     * - Invocation.
     * - Unbind the subject for the security context.
     */
    public static final String SERVICE_EXPORT_INOUT_URL = URL_FACTORY.makeDirectUrl("ServiceExport");

    /**
     * Internal Service Export Direct URL is used to contact specific remote services without authorization checks.
     */
    public static final String INTERNAL_SERVICE_EXPORT_INOUT_URL = URL_FACTORY.makeDirectUrl("InternalServiceExport");

    /**
     * Client Stream Direct URL is used to send data to the clients.
     */
    public static final String CLIENT_STREAM_OUTIN_URL = URL_FACTORY.makeDirectUrl("ClientStream");

    /**
     * Client Stream Internal Direct URL is used by the client stream sender; messages are forwarded to the client stream URL.
     */
    private static final String INTERNAL_CLIENT_STREAM_OUTIN_URL = URL_FACTORY.makeDirectUrl("ClientStreamInternal");

    /**
     * Start Signal Direct URL
     */
    public static final String START_SIGNAL_OUT_URL = URL_FACTORY.makeDirectUrl("StartSignal");

    /**
     * Invocation Direct URL
     * Internal route to handle service invocation.
     */
    private static final String INVOCATION_URL = URL_FACTORY.makeDirectUrl("Invocation");

    /**
     * Built with no owning class, unlike URL_FACTORY; it only makes the JMS topic URL for the
     * "appbroker" broker and "dashboard" topic.
     */
    private static final EndpointUrlFactory MY_URL_FACTORY = new EndpointUrlFactory();
    private static final String DASHBOARD_URL = MY_URL_FACTORY.makeJmsTopicUrl("appbroker", "dashboard");

    /**
     * Set in start from the network node's configuration and not reset in stop.
     */
    private NetworkNodeConfig config;
    /**
     * Assigned only after services.start() has returned, so a start that throws earlier leaves
     * this null; stop sets it back to null once the registry has stopped.
     */
    private ServerServices services;
    /**
     * Used three times per request: on the client stream route, and both before and after the
     * invocation on the service export route. It has to be set before the routes are configured,
     * because configure passes this field's value to process().
     */
    private Processor blacklistedPackageProcessor;

    /**
     * Created in start around a producer template aimed at the internal client stream URL, so
     * everything it sends goes through the internal client stream route before reaching
     * CLIENT_STREAM_OUTIN_URL. stop closes it and clears the field.
     */
    private ClientStreamSender sender;

    /**
     * The source of every bean the routes call; configure reads it when building both dispatch
     * routes, so it must be set before then.
     */
    private RemoteServerServices remote;

    /**
     * Order matters here: the license is read first because its features decide the
     * developer-edition flag for ServerSettings; the registry is started before remote is read;
     * and remote and the package processor are assigned ahead of super.start, since the route
     * builder's configure reads both. The start signal goes out last, after super.start has
     * returned.
     */
    @Override
    public void start(ComponentContext context) throws Exception {
        // The component resource must be a ServerServicesComponentParameters; any other type fails
        // here with a ClassCastException before anything is built.
        ServerServicesComponentParameters parameters = (ServerServicesComponentParameters) context.getComponentResource();
        SdfOptions options = parameters.getOptions();

        // The empty array means no extra key properties are added to the domain itself; names are
        // given per registration, as with the sender MBean below.
        JmxDomain jmxDomain = new JmxDomain(JMX_DOMAIN, new String[0]);

        final File sharedDataDir = FileManagement.getSharedAppDataDir();
        // Local license support rooted at the shared data directory, using the installed license
        // folder name looked up inside that same directory.
        final HeadlessProtectionSupport headlessProtectionSupport = new HeadlessProtectionSupport(FileManagement.getSharedAppDataDir(),
                ProtectionSupportUtils.getInstalledLicenseFolderName(sharedDataDir),
                false, 0L);

        // Runs before the cloud framework below is created, so that framework is built on the
        // cloud license folder only after the migration has had its chance to change it.
        ProtectionSupportUtils.handle60To61CloudLicenseFolderMigration(sharedDataDir);

        // The cloud side of the license check, given its own folder under the shared data
        // directory, a new InternetProxyManager for network access, and the production-SLM choice
        // from the command options.
        final CloudLicenseFramework cloudLicenseFramework = new CloudLicenseFramework(LicenseUtils.getCloudLicenseFolderName(sharedDataDir),
                new InternetProxyManager(), options.isUsingProductionSlm());

        // Combines the local and cloud supports into one framework; the result of a single
        // checkLicenseState call on it decides the features for the whole start.
        final LicenseFramework<JProtectionStateProperty> licenseFramework = new SwitchingLicenseFramework(headlessProtectionSupport, cloudLicenseFramework, false);

        // Stays null if the check throws; that null is still passed on to services.init further
        // down.
        LicenseCheckResult<JProtectionStateProperty> licenseResult = null;
        try {
            // The simple class name, here "ServerServicesComponent", is passed to identify who is
            // asking for the check.
            licenseResult = licenseFramework.checkLicenseState(getClass().getSimpleName());
        } catch (Exception e) {
            // A license read failure is logged and not rethrown, so the server still starts and
            // runs with the default features chosen below.
            LOGGER.warn("A problem occurred while reading in the license.", e);
        }

        // Null when the check threw; the result's own features may also be null, and both cases
        // are handled by the fallback below.
        LicenseFeatures licenseFeatures = (licenseResult != null) ? licenseResult.getLicenseFeatures() : null;

        // The framework is only needed for this one check, so it is shut down right away, whether
        // or not the check succeeded.
        licenseFramework.shutDown();

        // Makes sure licenseFeatures is never null from here on; without this,
        // isDeveloperEdition() below would throw whenever the license could not be read.
        if (licenseFeatures == null) {
           licenseFeatures = LicenseConstants.DEFAULT_LICENSE_FEATURES;
        }

        // Both library licenses are installed before the registry is created and started, which is
        // when services that use those libraries could first be built.
        MaverickSshLicense.install();
        JideLicense.install();

        // The template is tied to this component's Camel context; the sender uses it to send to
        // the internal client stream URL, whose route is defined in configure.
        ProducerTemplate template = context.getCamelContext().createProducerTemplate();
        // Kept in a field so stop can close it; the same instance is handed to services.init, so
        // registry services send client data through it.
        sender = new ClientStreamSender(template, INTERNAL_CLIENT_STREAM_OUTIN_URL);
        // make client stream sender manageable via JMX
        com.melritix.lanet.commons.core.camel.clientstream.mgt.ClientStreamSender senderMbean = new com.melritix.lanet.commons.core.camel.clientstream.mgt.ClientStreamSender(sender);
        // Registers the management wrapper, not the sender itself, under the key
        // "ClientStreamSender" in the server JMX domain.
        jmxDomain.register(senderMbean, new String[]{
                "ClientStreamSender"});

        // Create application version manager
        AppVersionManager appVersionManager = new AppVersionManagerImpl();

        // Create service registry
        ServerServices services = new ServerServices();
        // Takes the developer-edition flag from licenseFeatures, which is never null at this point
        // thanks to the default fallback above.
        ServerSettings serverSettings = new ServerSettingsImpl(options, licenseFeatures.isDeveloperEdition(), options.isUsingProductionSlm());

        NetworkNode networkNode = context.getNetworkNode();
        // Read from the network node of the context; the node itself is also passed to
        // services.init below.
        config = networkNode.getNetworkNodeConfig();
        // Uses the start time carried in the parameters, so the reported start time is the one
        // recorded for the server and not the moment this component starts.
        ServerStartTimeService serverStartTimeService = new ServerStartTimeServiceImpl(parameters.getServerStartTime());
        // init receives everything the registry needs, including a licenseResult that may be null
        // when the license check failed; start is called only after init.
        services.init(appVersionManager, serverSettings, licenseResult, networkNode,
                sender, serverStartTimeService);
        services.start();
        // The local variable shadows the field; the field is assigned only once init and start
        // have both returned without throwing.
        this.services = services;

        boolean blackListedProcessorEnabled = false;
        // With the flag false, as set above, the NullProcessor is used; when the flag is true, the
        // BlacklistedPackageProcessor is built with the single package "javax.swing".
        blacklistedPackageProcessor = (blackListedProcessorEnabled
                ? new BlacklistedPackageProcessor(Arrays.asList("javax.swing"))
                : new NullProcessor());

        // Read after services.start(), so the routes get the remote services of a registry that is
        // already running.
        remote = services.getRemoteServerServices();


        // Called only after remote and blacklistedPackageProcessor are set, since the route
        // builder from getRouteBuilder reads both when configure runs.
        super.start(context);

        // Notify components about start completed
        sendStartSignal(context.getCamelContext());
    }

    /**
     * Sends a null body to the start signal direct URL with a new producer template from the given
     * context; any failure, for example when nothing consumes that endpoint, is logged and
     * swallowed, so start still completes normally.
     */
    private static void sendStartSignal(CamelContext context) {
        try {
            context.createProducerTemplate().sendBody(START_SIGNAL_OUT_URL, null);
        } catch (Exception e) {
            LOGGER.error("failed to send start signal", e);
        }
    }

    /**
     * The base stop runs first. The sender and the registry are then shut down in separate try
     * blocks, so a failure closing the sender still lets the registry stop.
     */
    @Override
    public void stop(ComponentContext context) throws Exception {
        super.stop(context);

        // Shutdown client stream sender
        try {
            LOGGER.info("Shutting down client stream sender...");
            // If start never created the sender, this throws a NullPointerException, which the
            // catch below logs; the registry is still stopped after that.
            sender.close();
            // Cleared only after close succeeds; if close throws, the field keeps the old sender.
            sender = null;
            LOGGER.info("Shutting down client stream sender...done.");
        } catch (Exception e) {
            LOGGER.error("Error while shutting down client stream sender", e);
        }

        // Shutdown service registry
        try {
            LOGGER.info("Shutting down service registry...");
            // If start failed before the field was assigned, services is null here and the
            // resulting exception is logged by the catch below rather than thrown out of stop.
            services.stop();
            services = null;
            LOGGER.info("Shutting down service registry...done.");
        } catch (Exception e) {
            LOGGER.error("Error while shutting down service registry", e);
        }
    }

    /**
     * Builds all four routes. Every authCheck call in configure runs once, while the routes are
     * being defined, so each service gets a single proxy that serves all later requests; a null
     * service from remote makes authCheck throw IllegalArgumentException and route setup fails.
     */
    @Override
    protected RouteBuilder getRouteBuilder() {
        return new EnhancedRouteBuilder() {
            @Override
            public void configure() throws Exception {
                // Dispatch without authorization proxies: the beans come straight from remote. The
                // choice tests its when clauses in order and the first match wins. With no
                // otherwise branch, a header that matches nothing skips every bean call and the
                // exchange still reaches the closing "Finished handling" log. For ShutdownService,
                // the ExchangeRemoveProcessor runs before the shutdown bean is called, inside the
                // same branch.
                from(INTERNAL_SERVICE_EXPORT_INOUT_URL)
                        .log(LoggingLevel.INFO, String.format("Handling request for remote service: ${header.%s}", "InvocationService"))
                        .choice()
                        .when(header("InvocationService").isEqualTo("LicensePropertiesService"))
                        .bean(remote.getLicensePropertiesService())
                        .when(header("InvocationService").isEqualTo("StoredAuthenticationManager"))
                        .bean(remote.getStoredAuthenticationManager())
                        .when(header("InvocationService").isEqualTo("LoginManager"))
                        .bean(remote.getLoginManager())
                        .when(header("InvocationService").isEqualTo("SessionManager"))
                        .bean(remote.getSessionManager())
                        .when(header("InvocationService").isEqualTo("SdfConfigManagerService"))
                        .bean(remote.getConfigManagerService())
                        .when(header("InvocationService").isEqualTo("ManagementDebugService"))
                        .bean(remote.getManagementDebugService())
                        .when(header("InvocationService").isEqualTo("ManagementToServerDataService"))
                        .bean(remote.getManagementToServerDataService())
                        .when(header("InvocationService").isEqualTo("ServerBackupService"))
                        .bean(remote.getServerBackupService())
                        .when(header("InvocationService").isEqualTo("AlertStoreService"))
                        .bean(remote.getAlertStoreManager())
                        .when(header("InvocationService").isEqualTo("NodeManager"))
                        .bean(remote.getNodeManager())
                        .when(header("InvocationService").isEqualTo("RemotingCertServerManager"))
                        .bean(remote.getRemotingCertServerManager())
                        .when(header("InvocationService").isEqualTo("FlowStoreMount"))
                        .bean(remote.getFlowStoreMount())

                        .when(header("InvocationService").isEqualTo("ShutdownService"))
                        .process(new ExchangeRemoveProcessor(this.getContext()))
                        .bean(remote.getShutdownService())
                        .when(header("InvocationService").isEqualTo("StoredAuthenticationManager"))
                        .bean(remote.getStoredAuthenticationManager())
                        .when(header("InvocationService").isEqualTo("UserAccountManager"))
                        .bean(remote.getUserAccountManager())
                        .end()
                        .log(LoggingLevel.INFO, String.format("Finished handling request for remote service: ${header.%s}", "InvocationService"));

                // Fed by the client stream sender: each message goes through the package processor
                // and is then passed on to the public client stream URL.
                from(INTERNAL_CLIENT_STREAM_OUTIN_URL)
                        .process(blacklistedPackageProcessor)
                        .to(CLIENT_STREAM_OUTIN_URL);

                // Entry point for remote service calls. With noErrorHandler, exceptions are not
                // retried or redelivered and go back to the caller. The subject is bound before
                // the invocation, and doFinally makes sure it is unbound and the reply passes
                // through the package processor again even when the invocation throws; after the
                // finally block the exception still propagates.
                from(SERVICE_EXPORT_INOUT_URL)
                        .errorHandler(noErrorHandler())
                        .process(blacklistedPackageProcessor)
                        .process(new BindSubjectProcessor())
                        .doTry()
                        .to(INVOCATION_URL)
                        .doFinally()
                        .process(new UnbindSubjectProcessor())
                        .process(blacklistedPackageProcessor)
                        .end();

                // Only reached from the service export route, so every call here runs with the
                // caller's subject bound. Clauses are tested in order and the first header match
                // wins. Most branches call the authorizing proxy made by authCheck, while the
                // branches that pass remote's getter straight to bean() call the service with no
                // proxy. An unknown name hits otherwise and throws a RuntimeException with the
                // message "no such service", which goes back through the finally step of the
                // export route to the caller.
                from(INVOCATION_URL)
                        .errorHandler(noErrorHandler())
                        .log(LoggingLevel.INFO, String.format("Handling request for remote service: ${header.%s}", "InvocationService"))
                        .choice()
                        .when(header("InvocationService").isEqualTo("TimeService"))
                        .bean(authCheck(TimeServiceService.class, remote.getTimeService(), ServiceAuthorizingPrototypes.TIME_SERVICE_SERVICE))
                        .when(header("InvocationService").isEqualTo("SdfConfigManagerService"))
                        .bean(authCheck(SdfConfigManagerService.class, remote.getConfigManagerService(), ServiceAuthorizingPrototypes.SDF_CONFIG_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("LicensePropertiesService"))
                        .bean(authCheck(LicensePropertiesService.class, remote.getLicensePropertiesService(), ServiceAuthorizingPrototypes.LICENSE_PROPERTIES_SERVICE))
                        .when(header("InvocationService").isEqualTo("NFService"))
                        .bean(authCheck(NFService.class, remote.getNFService(), ServiceAuthorizingPrototypes.NF_SERVICE))
                        .when(header("InvocationService").isEqualTo("NFSystemDashboardService"))
                        .bean(authCheck(NFSystemDashboardService.class, remote.getNFSystemDashboardService(), ServiceAuthorizingPrototypes.NF_SYSTEM_DASHBOARD_SERVICE))
                        .when(header("InvocationService").isEqualTo("AlertsDashboardService"))
                        .bean(authCheck(AlertsDashboardService.class, remote.getAlertsDashboardService(), ServiceAuthorizingPrototypes.ALERTS_DASHBOARD_SERVICE))
                        .when(header("InvocationService").isEqualTo("QoSService"))
                        .bean(authCheck(QosReportService.class, remote.getQosService(), ServiceAuthorizingPrototypes.QOS_SERVICE))
                        .when(header("InvocationService").isEqualTo("AnnotationManagerService"))
                        .bean(authCheck(AnnotationManagerService.class, remote.getAnnotationManagerService(), ServiceAuthorizingPrototypes.ANNOTATION_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("HierarchyMonitorModelService"))
                        .bean(authCheck(OobReplicableHierarchyMonitorModel.class, remote.getMonitorModelService(), ServiceAuthorizingPrototypes.HIERARCHY_MONITOR_MODEL_SERVICE))
                        .when(header("InvocationService").isEqualTo("QosDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getQosDataService(), ServiceAuthorizingPrototypes.QOS_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("QosDestinationReportDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getQosDestinationReportDataService(), ServiceAuthorizingPrototypes.QOS_DESTINATION_REPORT_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("QosClassDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getQosClassDataService(), ServiceAuthorizingPrototypes.QOS_CLASS_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("IpslaDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getIpslaChartDataService(), ServiceAuthorizingPrototypes.IPSLA_CHART_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("MiscPollingDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getMiscPollingChartDataService(), ServiceAuthorizingPrototypes.MISC_POLLING_CHART_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("IpslaManager"))
                        .bean(authCheck(IpslaManagerService.class, remote.getIpslaManager(), ServiceAuthorizingPrototypes.IPSLA_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("BandwidthService"))
                        .bean(authCheck(BandwidthService.class, remote.getBandwidthService(), ServiceAuthorizingPrototypes.BANDWIDTH_SERVICE))
                        .when(header("InvocationService").isEqualTo("DeviceDataService"))
                        .bean(authCheck(DataStreamQueryService.class, remote.getDeviceDataService(), ServiceAuthorizingPrototypes.DEVICE_DATA_SERVICE))
                        .when(header("InvocationService").isEqualTo("ConnectionSettingsManager"))
                        .bean(authCheck(ConnectionSettingsManager.class, remote.getConnectionSettingsManager(), ServiceAuthorizingPrototypes.CONNECTION_SETTINGS_MANAGER))
                        .when(header("InvocationService").isEqualTo("DiscoveryManager"))
                        .bean(authCheck(DiscoveryManager.class, remote.getDiscoveryManager(), ServiceAuthorizingPrototypes.DISCOVERY_MANAGER))
                        .when(header("InvocationService").isEqualTo("RemotePropertiesService"))
                        .bean(authCheck(RemotePropertiesService.class, remote.getRemotePropertiesService(), ServiceAuthorizingPrototypes.REMOTE_PROPERTIES_SERVICE))
                        .when(header("InvocationService").isEqualTo("IwanSemanticsService"))
                        .bean(authCheck(IwanSemanticsService.class, remote.getIwanSemanticsService(), ServiceAuthorizingPrototypes.IWAN_SEMANTICS_SERVICE))
                        .when(header("InvocationService").isEqualTo("CapabilityAccessService"))
                        .bean(remote.getCapabilityAccessService()) // no auth check
                        .when(header("InvocationService").isEqualTo("MediatraceManager"))
                        .bean(authCheck(MediatraceManager.class, remote.getMediatraceManager(), ServiceAuthorizingPrototypes.MEDIATRACE_MANAGER))
                        .when(header("InvocationService").isEqualTo("LanDetailedPollingManager"))
                        .bean(authCheck(LanDetailedPollingManager.class, remote.getLanDetailedPollingManager(), ServiceAuthorizingPrototypes.LAN_DETAILED_POLLING_MANAGER))
                        .when(header("InvocationService").isEqualTo("IpAddressPropertiesService"))
                        .bean(authCheck(IpAddressPropertiesService.class, remote.getIpAddressPropertiesService(), ServiceAuthorizingPrototypes.IP_ADDRESS_PROPERTIES_SERVICE))
                        .when(header("InvocationService").isEqualTo("ApplicationGroupPropertiesService"))
                        .bean(authCheck(ApplicationGroupPropertiesService.class, remote.getApplicationGroupPropertiesService(), ServiceAuthorizingPrototypes.APPLICATION_GROUP_PROPERTIES_SERVICE))
                        .when(header("InvocationService").isEqualTo("UserDefinedEntityPropertiesService"))
                        .bean(authCheck(UserDefinedEntityPropertiesService.class, remote.getUserDefinedEntityPropertiesService(), ServiceAuthorizingPrototypes.USER_DEFINED_ENTITY_PROPERTIES_SERVICE))
                        .when(header("InvocationService").isEqualTo("HistoricalDeviceInfoService"))
                        .bean(authCheck(HistoricalDeviceInfoClientServerManagerService2.class, remote.getHistoricalDeviceInfoClientServerManager(), ServiceAuthorizingPrototypes.HISTORICAL_DEVICE_INFO_SERVICE))
                        .when(header("InvocationService").isEqualTo("FlowColorMappingManagerService"))
                        .bean(authCheck(FlowColorMappingManagerService.class, remote.getFlowColorMappingManagerService(), ServiceAuthorizingPrototypes.FLOW_COLOR_MAPPING_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("FlowCollectorBufferStatusManagerService"))
                        .bean(authCheck(FlowCollectorBufferStatusManagerService.class, remote.getFlowCollectorBufferStatusManagerService(), ServiceAuthorizingPrototypes.FLOW_COLLECTOR_BUFFER_STATUS_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("DataManagementService"))
                        .bean(authCheck(DataManagementService.class, remote.getDataManagement(), ServiceAuthorizingPrototypes.DATA_MANAGMENT))
                        .when(header("InvocationService").isEqualTo("DataManagementJobService"))
                        .bean(authCheck(DataManagementJobService.class, remote.getDataManagement(), ServiceAuthorizingPrototypes.DATA_MANAGEMENT_JOB))
                        .when(header("InvocationService").isEqualTo("AppMailerService"))
                        .bean(authCheck(AppMailerService.class, remote.getAppMailerService(), ServiceAuthorizingPrototypes.APP_MAILER_SERVICE))
                        .when(header("InvocationService").isEqualTo("CustomApplicationsManager"))
                        .bean(authCheck(OobReplicableCustomApplicationsManager.class, remote.getCustomApplicationsManager(), ServiceAuthorizingPrototypes.CUSTOM_APPLICATIONS_MANAGER))
                        .when(header("InvocationService").isEqualTo("NbarPortManagerService"))
                        .bean(authCheck(NbarPortManager.class, remote.getNbarPortManager(), ServiceAuthorizingPrototypes.NBAR_PORT_MANAGER))
                        .when(header("InvocationService").isEqualTo("AlertsManagerService"))
                        .bean(authCheck(AlertsManagerService.class, remote.getAlertsManagerService(), ServiceAuthorizingPrototypes.ALERTS_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("ForwardingTableManager"))
                        .bean(authCheck(ForwardingTableManagerService.class, remote.getForwardingTableManagerService(), ServiceAuthorizingPrototypes.FORWARDING_TABLE_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("DeviceConfigManager"))
                        .bean(authCheck(OobReplicableDeviceConfigManager.class, remote.getDeviceConfigManager(), ServiceAuthorizingPrototypes.OOB_REPLICABLE_DEVICE_CONFIG_MANAGER))
                        .when(header("InvocationService").isEqualTo("SnmpDataRetriever"))
                        .bean(authCheck(SnmpDataRetriever.class, remote.getSnmpDataRetriever(), ServiceAuthorizingPrototypes.SNMP_DATA_RETRIEVER))
                        .when(header("InvocationService").isEqualTo("ConfigModelCache"))
                        .bean(authCheck(ConfigModelCacheService.class, remote.getConfigModelCacheService(), ServiceAuthorizingPrototypes.CONFIG_MODEL_CACHE_SERVICE))
                        .when(header("InvocationService").isEqualTo("NFDisplayFilterManager"))
                        .bean(authCheck(NFDisplayFilterService.class, remote.getNFDisplayFilterService(), ServiceAuthorizingPrototypes.NF_DISPLAY_FILTER_SERVICE))
                        .when(header("InvocationService").isEqualTo("DeviceCacheManager"))
                        .bean(authCheck(DeviceCacheManager.class, remote.getDeviceCacheManager(), ServiceAuthorizingPrototypes.DEVICE_CACHE_MANAGER))
                        .when(header("InvocationService").isEqualTo("CurrentUserConnectionSettingsManager"))
                        .bean(authCheck(CurrentUserConnectionSettingsManager.class, remote.getCurrentUserConnectionSettingsManager(), ServiceAuthorizingPrototypes.CURRENT_USER_CONNECTION_SETTINGS_MANAGER))
                        .when(header("InvocationService").isEqualTo("AdvisorySource"))
                        .bean(authCheck(AdvisorySource.class, remote.getAdvisorySource(), ServiceAuthorizingPrototypes.ADVISORY_SOURCE))
                        .when(header("InvocationService").isEqualTo("ShowCommandManager"))
                        .bean(authCheck(ShowCommandManager.class, remote.getShowCommandManager(), ServiceAuthorizingPrototypes.SHOW_COMMAND_MANAGER))
                        .when(header("InvocationService").isEqualTo("RoutingManager"))
                        .bean(authCheck(RoutingManagerService.class, remote.getRoutingManagerService(), ServiceAuthorizingPrototypes.ROUTING_MANAGER_SERVICE))
                        .when(header("InvocationService").isEqualTo("LoginSettingsManager"))
                        .bean(authCheck(LoginSettingsManager.class, remote.getLoginSettingsManager(), ServiceAuthorizingPrototypes.LOGIN_SETTINGS_MANAGER))
                        .when(header("InvocationService").isEqualTo("SystemTopologyLayoutService"))
                        .bean(authCheck(SystemTopologyLayoutService.class, remote.getSystemTopologyLayoutService(), ServiceAuthorizingPrototypes.SYSTEM_TOPOLOGY_LAYOUT_SERVICE))
                        .when(header("InvocationService").isEqualTo("UserAccountManager"))
                        .bean(authCheck(OobReplicableUserAccountManager.class, remote.getUserAccountManager(), ServiceAuthorizingPrototypes.OOB_REPLICABLE_USER_ACCOUNT_MANAGER))
                        .when(header("InvocationService").isEqualTo("DnsSettingsManager"))
                        .bean(authCheck(OobReplicableDnsSettingsManager.class, remote.getDnsSettingsManager(), ServiceAuthorizingPrototypes.OOB_REPLICABLE_DNS_SETTINGS_MANAGER))
                        .when(header("InvocationService").isEqualTo("CurrentUserManager"))
                        .bean(authCheck(OobReplicableCurrentUserManager.class, remote.getCurrentUserManager(), ServiceAuthorizingPrototypes.OOB_REPLICABLE_CURRENT_USER_MANAGER))
                        .when(header("InvocationService").isEqualTo("GnoImageManager"))
                        .bean(authCheck(GnoImageService.class, remote.getGnoImageService(), ServiceAuthorizingPrototypes.GNO_IMAGE_SERVICE))
                        .when(header("InvocationService").isEqualTo("SessionSettingsManager"))
                        .bean(authCheck(OobReplicableSessionSettingsManager.class, remote.getSessionSettingsManager(), ServiceAuthorizingPrototypes.OOB_REPLICABLE_SESSION_SETTINGS_MANAGER))
                        .when(header("InvocationService").isEqualTo("CBQoSController"))
                        .bean(remote.getMibViewerController())
                        .when(header("InvocationService").isEqualTo("IpSlaSystemTestManager"))
                        .bean(remote.getIpslaSystemTestService())
                        .when(header("InvocationService").isEqualTo("IpslaDashboardManager"))
                        .bean(remote.getIpslaDashboardManager())
                        .when(header("InvocationService").isEqualTo("IpslaReportService"))
                        .bean(remote.getIpslaReportService())
                        .when(header("InvocationService").isEqualTo("RoutingNeighborService"))
                        .bean(remote.getRoutingNeighborService())
                        .when(header("InvocationService").isEqualTo("QosQueryService"))
                        .bean(remote.getQosQueryEngine())
                        .when(header("InvocationService").isEqualTo("WidgetDashboardService"))
                        .bean(remote.getCurrentUserWidgetDashboardService())
                        .when(header("InvocationService").isEqualTo("LanReportService"))
                        .bean(remote.getLanReportService())
                        .when(header("InvocationService").isEqualTo("ColorsService"))
                        .bean(remote.getSSPColorsService())
                        .when(header("InvocationService").isEqualTo("RoutingService"))
                        .bean(remote.getRoutingService())
                        .when(header("InvocationService").isEqualTo("InAppAlertSource"))
                        .bean(remote.getInAppAlertSource())
                        .when(header("InvocationService").isEqualTo("ReportScheduler"))
                        .bean(remote.getReportScheduler())
                        .when(header("InvocationService").isEqualTo("LanService"))
                        .bean(remote.getLanService())
                        .when(header("InvocationService").isEqualTo("LanResolverService"))
                        .bean(remote.getLanResolverService())
                        .when(header("InvocationService").isEqualTo("MsiEndpointService"))
                        .bean(remote.getMsiEndpointService())
                        .when(header("InvocationService").isEqualTo("VsomEndpointService"))
                        .bean(remote.getVsomService())
                        .when(header("InvocationService").isEqualTo("AlertStoreService"))
                        .bean(remote.getAlertStoreService())
                        .when(header("InvocationService").isEqualTo("LanStpService"))
                        .bean(remote.getLanStpService())
                        .when(header("InvocationService").isEqualTo("RemotingCertServerManager"))
                        .bean(remote.getRemotingCertServerManager())
                        .when(header("InvocationService").isEqualTo("NodeManager"))
                        .bean(authCheck(OobReplicableNodeManager.class, remote.getNodeManager(), ServiceAuthorizingPrototypes.NODE_MANAGER))
                        .when(header("InvocationService").isEqualTo("GroupService"))
                        .bean(authCheck(OobReplicableGroupService.class, remote.getServerGroupService(), ServiceAuthorizingPrototypes.GROUP_SERVICE))
                        .when(header("InvocationService").isEqualTo("ClientToServerRtt"))
                        .bean(remote.getClientToServerRtt())
                        .otherwise().throwException(new RuntimeException("no such service"))
                        .end()
                        .log(LoggingLevel.INFO, String.format("Finished handling request for remote service: ${header.%s}", "InvocationService"));
            }
        };
    }

    /**
     * Wraps target in the proxy returned by AnnotationAuthorizingProxy.createProxy, passing the
     * type, the target, the prototype and the two false flags exactly as given. All three
     * arguments are checked first, so a missing service or prototype fails here with a clear
     * IllegalArgumentException naming the argument, instead of failing later inside proxy
     * creation. Because configure calls this while the routes are being defined, such a failure
     * stops route setup rather than a single request.
     */
    private static <T> T authCheck(Class<T> type, T target, T prototype) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        if (prototype == null) {
            throw new IllegalArgumentException("prototype is null");
        }
        return AnnotationAuthorizingProxy.createProxy(type, false, target, false, prototype);
    }
}
