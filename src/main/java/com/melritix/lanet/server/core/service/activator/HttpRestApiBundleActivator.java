/*
 * Builds an embedded Jetty HTTPS server that hosts the Jersey REST API, the Swagger listing and
 * static docs, and a static web app, all wired to services pulled from the bundle registry.
 * doStart fetches the services, binds them into an HK2 binder, and registers every controller,
 * provider, feature and filter on a ResourceConfig. It then assembles servlets, servlet filters,
 * the SSL connector and the handler chain. Starting the server is deferred to a node-manager
 * listener that fires once the local node reaches STARTED, and a license listener keeps an OAuth
 * client keyed on the license number. The server, the OAuth provider and both listeners are shared
 * fields: callbacks run under shutdownSynchronizer, and doStop waits for those callbacks before
 * unhooking the listeners and stopping Jetty.
 */
package com.melritix.lanet.server.core.service.activator;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.grpc.controller.GrpcController;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.vpn.VxxIdManager;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.filter.FilterManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.commons.core.topology.AnnotationManager;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.email.AppMailerService;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.profiler.ProfilerManager;
import com.melritix.lanet.server.analytics.AnalyticsPredictionsService;
import com.melritix.lanet.server.analytics.AnalyticsTopInsightsService;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.analytics.config.AnalyticsServerConnectionPropertiesManager;
import com.melritix.lanet.server.analytics.datasource.AnalyticsDataSourceManager;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoredApplicationGroupManager;
import com.melritix.lanet.server.analytics.systeminfo.AnalyticsSystemInfoManager;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.applefastlane.AppleFastlaneManagerImpl;
import com.melritix.lanet.server.audit.SystemConfigurationActivityTrackingManager;
import com.melritix.lanet.server.audit.UserActivityStorageManager;
import com.melritix.lanet.server.config.ServerNameService;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.applications.ApplicationsManagerImpl;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.datamanagement.DiskSpaceStatsManager;
import com.melritix.lanet.server.core.deviceconfig.manager.VirtualDeviceManager;
import com.melritix.lanet.server.core.devicediscovery.DeviceDiscoveryManager;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManager;
import com.melritix.lanet.server.core.devicerefresh.ServerDeviceRefreshService;
import com.melritix.lanet.server.core.favorite.ReportFavoriteService;
import com.melritix.lanet.server.core.license.CloudLicenseFramework;
import com.melritix.lanet.server.core.license.CloudMonitorNodeConfigsManager;
import com.melritix.lanet.server.core.license.LegacyLicenseManagementService;
import com.melritix.lanet.server.core.license.LicenseExpirationNotificationSevice;
import com.melritix.lanet.server.core.license.LicenseModeManagementService;
import com.melritix.lanet.server.core.license.LicensePropertiesChangeListener;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;
import com.melritix.lanet.server.core.node.services.ServerSystemStatisticsInfoService;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridConnectionManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningCustomThresholdManager;
import com.melritix.lanet.server.core.resultstore.JobResultsService;
import com.melritix.lanet.server.core.resultstore.ReportResultFileGeneratorService;
import com.melritix.lanet.server.core.schedulereports.SavedReportsManager;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.sdaccess.VnNameResolver;
import com.melritix.lanet.server.core.security.WebRealm;
import com.melritix.lanet.server.core.security.aaa.radius.RadiusAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.aaa.tacacs.TacacsServerAuthenticationManagerImpl;
import com.melritix.lanet.server.core.security.authc.ldap.LdapAuthenticationManager;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.security.saml.SsoService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.services.LogZipManager;
import com.melritix.lanet.server.core.services.ServerConfigBackupService;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.services.SystemConfigurationsService;
import com.melritix.lanet.server.core.services.SystemDiagnosticService;
import com.melritix.lanet.server.core.services.SystemPropertiesService;
import com.melritix.lanet.server.core.services.TcpdumpManager;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.melritix.lanet.server.core.settings.ServerServerToNodeSettingsService;
import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.tech.reporting.ReportNameListPage;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.core.topology.ServerGroupService;
import com.melritix.lanet.server.core.topology.webui.WebUiTopologyManager;
import com.melritix.lanet.server.core.topologyLayoutManager.TopologyLayoutManager;
import com.melritix.lanet.server.core.topologymanager.TopologyManager;
import com.melritix.lanet.server.core.user.UserConnectionSettingsManager;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.core.userdefinedsampleratio.UserDefinedSampleRatioService;
import com.melritix.lanet.server.core.userid.LdapPollerService;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.core.userid.WmicPollerService;
import com.melritix.lanet.server.heapdump.HeapDumpManager;
import com.melritix.lanet.server.logo.LogoManager;
import com.melritix.lanet.server.model.ImportedDevicesCsvManager;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;
import com.melritix.lanet.server.node.HistoricalNodeStatusTrackingManager;
import com.melritix.lanet.server.node.OobReplicableNodeManager;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SnmpQueryManager;
import com.melritix.lanet.server.rest.AuthenticationRequiredDynamicFeature;
import com.melritix.lanet.server.rest.CapabilitiesAllowedDynamicFeature;
import com.melritix.lanet.server.rest.GZIPWriterInterceptor;
import com.melritix.lanet.server.rest.GenericExceptionMapper;
import com.melritix.lanet.server.rest.MetadataInjectorFilter;
import com.melritix.lanet.server.rest.NonSuccessLoggingResponseFilter;
import com.melritix.lanet.server.rest.RolesAllowedDynamicFeature;
import com.melritix.lanet.server.rest.ServerObjectMapperProvider;
import com.melritix.lanet.server.rest.ValidLicenseRequiredDynamicFeature;
import com.melritix.lanet.server.rest.controllers.AAAServerController;
import com.melritix.lanet.server.rest.controllers.AnalyticsApplicationGroupController;
import com.melritix.lanet.server.rest.controllers.AnalyticsConfigController;
import com.melritix.lanet.server.rest.controllers.AnalyticsDataSourceController;
import com.melritix.lanet.server.rest.controllers.AnalyticsDeviceController;
import com.melritix.lanet.server.rest.controllers.AnalyticsInsightsController;
import com.melritix.lanet.server.rest.controllers.AnalyticsPredictionsController;
import com.melritix.lanet.server.rest.controllers.ApicEmNxController;
import com.melritix.lanet.server.rest.controllers.AppMailerSettingsController;
import com.melritix.lanet.server.rest.controllers.AppleFastlaneController;
import com.melritix.lanet.server.rest.controllers.ApplicationGroupsController;
import com.melritix.lanet.server.rest.controllers.ApplicationVersionController;
import com.melritix.lanet.server.rest.controllers.ApplicationsController;
import com.melritix.lanet.server.rest.controllers.AuthenticationController;
import com.melritix.lanet.server.rest.controllers.AuthenticationOptionsController;
import com.melritix.lanet.server.rest.controllers.AutocompleteController;
import com.melritix.lanet.server.rest.controllers.BatchController;
import com.melritix.lanet.server.rest.controllers.BusinessHoursController;
import com.melritix.lanet.server.rest.controllers.CliCredentialsController;
import com.melritix.lanet.server.rest.controllers.ClientStatisticsController;
import com.melritix.lanet.server.rest.controllers.CloudLicenseController;
import com.melritix.lanet.server.rest.controllers.CustomOidPollingConfigurationController;
import com.melritix.lanet.server.rest.controllers.DeviceCliConfigController;
import com.melritix.lanet.server.rest.controllers.DeviceDiscoveryJobController;
import com.melritix.lanet.server.rest.controllers.DeviceDiscoveryResultsController;
import com.melritix.lanet.server.rest.controllers.DeviceGroupsController;
import com.melritix.lanet.server.rest.controllers.DeviceStatusController;
import com.melritix.lanet.server.rest.controllers.DevicesCliCredentialController;
import com.melritix.lanet.server.rest.controllers.DevicesController;
import com.melritix.lanet.server.rest.controllers.DevicesImportExportController;
import com.melritix.lanet.server.rest.controllers.DevicesSearchController;
import com.melritix.lanet.server.rest.controllers.DevicesSnmpCredentialController;
import com.melritix.lanet.server.rest.controllers.DisplayFiltersController;
import com.melritix.lanet.server.rest.controllers.FiltersController;
import com.melritix.lanet.server.rest.controllers.FlexSearchController;
import com.melritix.lanet.server.rest.controllers.FlowReportsController;
import com.melritix.lanet.server.rest.controllers.HeapDumpsController;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.controllers.InsightsController;
import com.melritix.lanet.server.rest.controllers.InternetProxyController;
import com.melritix.lanet.server.rest.controllers.JavaVersionController;
import com.melritix.lanet.server.rest.controllers.KeyPairsDataController;
import com.melritix.lanet.server.rest.controllers.LdapPollerController;
import com.melritix.lanet.server.rest.controllers.LegacyLicenseController;
import com.melritix.lanet.server.rest.controllers.LicenseController;
import com.melritix.lanet.server.rest.controllers.LogosController;
import com.melritix.lanet.server.rest.controllers.LongTermReportsController;
import com.melritix.lanet.server.rest.controllers.MailerController;
import com.melritix.lanet.server.rest.controllers.MaintenanceModeController;
import com.melritix.lanet.server.rest.controllers.NodesController;
import com.melritix.lanet.server.rest.controllers.OAuthAuthorizationFlowController;
import com.melritix.lanet.server.rest.controllers.PeekDeviceSearchController;
import com.melritix.lanet.server.rest.controllers.ProfilerController;
import com.melritix.lanet.server.rest.controllers.PxGridController;
import com.melritix.lanet.server.rest.controllers.QosReportsController;
import com.melritix.lanet.server.rest.controllers.RegionsController;
import com.melritix.lanet.server.rest.controllers.ReportFavoriteController;
import com.melritix.lanet.server.rest.controllers.ReportQueueController;
import com.melritix.lanet.server.rest.controllers.ReportTemplatesController;
import com.melritix.lanet.server.rest.controllers.ReportsController;
import com.melritix.lanet.server.rest.controllers.ReportsResultsController;
import com.melritix.lanet.server.rest.controllers.ResultsStoreController;
import com.melritix.lanet.server.rest.controllers.SavedReportsController;
import com.melritix.lanet.server.rest.controllers.ScheduleReportsController;
import com.melritix.lanet.server.rest.controllers.SdAccessSankeyController;
import com.melritix.lanet.server.rest.controllers.SecurityFlowAnalysisController;
import com.melritix.lanet.server.rest.controllers.ServiceProvidersController;
import com.melritix.lanet.server.rest.controllers.SiteApiStateController;
import com.melritix.lanet.server.rest.controllers.SiteStatusController;
import com.melritix.lanet.server.rest.controllers.SiteTiersController;
import com.melritix.lanet.server.rest.controllers.SiteToSiteSankeyController;
import com.melritix.lanet.server.rest.controllers.SitesController;
import com.melritix.lanet.server.rest.controllers.SnmpCredentialsStoreController;
import com.melritix.lanet.server.rest.controllers.SnmpLocalEngineIdController;
import com.melritix.lanet.server.rest.controllers.SslController;
import com.melritix.lanet.server.rest.controllers.SsoController;
import com.melritix.lanet.server.rest.controllers.StatusController;
import com.melritix.lanet.server.rest.controllers.SyslogController;
import com.melritix.lanet.server.rest.controllers.SystemDashboardController;
import com.melritix.lanet.server.rest.controllers.TagsController;
import com.melritix.lanet.server.rest.controllers.TelemetryController;
import com.melritix.lanet.server.rest.controllers.TimeController;
import com.melritix.lanet.server.rest.controllers.TimeRangeRestrictionController;
import com.melritix.lanet.server.rest.controllers.TimeZoneController;
import com.melritix.lanet.server.rest.controllers.TopologyController;
import com.melritix.lanet.server.rest.controllers.TopologyFlowController;
import com.melritix.lanet.server.rest.controllers.UserIdController;
import com.melritix.lanet.server.rest.controllers.UserManagementController;
import com.melritix.lanet.server.rest.controllers.UserProfileController;
import com.melritix.lanet.server.rest.controllers.ViptelaNxController;
import com.melritix.lanet.server.rest.controllers.WanCapacityPlanningController;
import com.melritix.lanet.server.rest.controllers.WebUiTopologyController;
import com.melritix.lanet.server.rest.controllers.WebhookNotificationsController;
import com.melritix.lanet.server.rest.controllers.WmicPollerController;
import com.melritix.lanet.server.rest.controllers.alerting.AlertingController;
import com.melritix.lanet.server.rest.controllers.alerting.AlertingCourierConfigController;
import com.melritix.lanet.server.rest.controllers.alerting.AlertingIdentifierConfigController;
import com.melritix.lanet.server.rest.controllers.alerting.AlertingTestController;
import com.melritix.lanet.server.rest.controllers.alerting.ServiceNowController;
import com.melritix.lanet.server.rest.controllers.ipsla.IpslaAvailableTestsController;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportQueueCallbackManager;
import com.melritix.lanet.server.rest.reports.RestReportExecutionManager;
import com.melritix.lanet.server.rest.reports.RunningReportsManager;
import com.melritix.lanet.server.rest.reports.cachestore.ReportCacheManager;
import com.melritix.lanet.server.rest.reports.cachestore.RestReportUniqueDevicesResolver;
import com.melritix.lanet.server.rest.webhooks.WebhookSubscriptionManager;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;
import com.melritix.lanet.server.telemetry.TelemetryManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaConfigManager;
import com.melritix.lanet.server.viptela.ViptelaDiscoveryManager;
import com.melritix.lanet.server.viptela.ViptelaPolicyManager;
import com.melritix.lanet.server.web.configuration.MaxRequestsFilter;
import com.melritix.lanet.server.web.filters.CorsFilter;
import com.melritix.lanet.server.web.filters.MultiReadServletFilter;
import com.melritix.lanet.server.websecurity.SslKeyStoreUtils;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ApiTokenFilter;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ClientCredentialsManager;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;

import freemarker.template.Configuration;

import io.swagger.jaxrs.config.BeanConfig;
import io.swagger.jaxrs.listing.AcceptHeaderApiListingResource;
import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.config.Ini;
import org.apache.shiro.web.servlet.IniShiroFilter;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AllowSymLinkAliasChecker;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Bundle activator whose lifecycle is driven by AutoBundleActivator: the constructor declares the
 * service ids it depends on, doStart is where the server is assembled, and doStop tears it down.
 * Settings come from static fields that are read from ApplicationProperties when the class loads.
 * Changing the port, request limit or log retention therefore takes effect only when the class is
 * loaded again, not on a later doStart.
 */
public class HttpRestApiBundleActivator extends AutoBundleActivator {

    /**
     * A no-argument getLogger names the logger after this class, so every line in this file logs
     * under the activator's own category.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Client id for the OAuth client that doStart registers with the Oltu provider. It is public
     * so that code outside this class can refer to the same id.
     */
    public static final String OAUTH_DEFAULT_CLIENT_ID = "liveaction";
    /**
     * Paired with the default client id when doStart registers the default OAuth client; both
     * values are passed as they stand to registerClient.
     */
    public static final String OAUTH_DEFAULT_CLIENT_SECRET = "secret";

    /**
     * Property key checked for the on/off switch. The message logged when the server is disabled
     * also quotes this key.
     */
    public static final String HTTP_SERVER_API_ENABLE_FIELD = "httpserver.api.enabled";
    /**
     * Defaults to true when the property is absent, so the server is built unless the property is
     * explicitly false. Because the field is static, it is evaluated only once per class load.
     */
    public static final boolean ENABLE_API_SERVER = ApplicationProperties.getBooleanProperty(HTTP_SERVER_API_ENABLE_FIELD, true);
    /**
     * May be null when the property is missing. In that case doStart skips server setup entirely
     * and raises no advisory. getApiBasePath also formats this value into every URL it builds.
     */
    private static final Integer HTTP_SERVER_API_PORT = ApplicationProperties.getIntProperty("httpserver.api.port");
    /**
     * Optional. A null value, zero or a negative number all leave MaxRequestsFilter out of the
     * chain. A positive value is passed straight to the filter's constructor.
     */
    private static final Integer HTTP_SERVER_MAX_REQUESTS = ApplicationProperties.getIntProperty("httpserver.maxrequests");
    /**
     * Optional. A null value or a value of zero or less disables NCSA request logging. A positive
     * value becomes the retain-days setting of the request log, so 30 keeps 30 days of log files.
     */
    private static final Integer HTTP_REQUEST_LOGGING_DAYS = ApplicationProperties.getIntProperty("httpserver.requestlogging.days");
    /**
     * Relative directory for request logs under the app data dir. It already ends in the
     * separator, and the file name is appended after another separator when the log path is built.
     */
    private static final String DEFAULT_LOG_DIR_NAME = "web-log" + File.separator;
    /**
     * Jetty's rollover log replaces the yyyy_mm_dd token in this name with the current date,
     * producing one file per day inside the web-log directory.
     */
    private static final String DEFAULT_LOG_FILE_NAME = "liveaction_yyyy_mm_dd.log";
    /**
     * File name of the keystore in the app data dir. The keystore is validated, or created if
     * absent, before the SSL context factory is pointed at it.
     */
    private static final String SSL_KEYSTORE_FILENAME = "http.keystore";
    /**
     * Single source for the version. The path segment, the servlet mappings, the Swagger base path
     * and the URLs from getApiBasePath all derive from it.
     */
    private static final Integer API_VERSION = 1;
    private static final String API_VERSION_PATH_STRING = String.format("v%d", API_VERSION);

    /**
     * Guards the three callbacks (listenToStartServer, handleNodeManagerEvent,
     * handleLicenseChangeEvent) against running during or after doStop. Each callback acquires it
     * and releases it in a finally block, and doStop calls shutdownAndWait first. A false result
     * from acquire is treated as the server being shut down.
     */
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();
    /**
     * Set at the very start of doStart, before the port is checked, because both server start-up
     * and listener removal in doStop go through it. doStop sets it back to null.
     */
    private OobReplicableNodeManager oobReplicableNodeManager;
    /**
     * Kept as a field rather than a local because the license listener and registerAnalyticsClient
     * use it after doStart returns. It is null before doStart and after doStop, and both methods
     * check for null before using it.
     */
    private OltuOAuth2DataProvider oltuProvider;
    /**
     * Held so that doStop can remove the same license listener that doStart added. It is null when
     * the server is disabled or after doStop.
     */
    private ServerLicensePropertiesService serverLicensePropertiesService;
    /**
     * Holds the exact method reference that was registered with the node manager. Removal needs
     * the same reference, because a fresh this::handleNodeManagerEvent would be a different
     * object.
     */
    private NodeManagerListener listenerForStartServer;
    /**
     * Kept for the same reason as the node listener: removeListener in doStop must receive the
     * reference that addListener received.
     */
    private LicensePropertiesChangeListener licensePropertiesChangeListener;
    /**
     * Created and fully configured in doStart but only started by startServer. It can therefore
     * exist in a built but not running state. doStop checks isRunning before stopping it.
     */
    private Server server;

    /**
     * Prefix of every advisory title. generateWebServicesAdvisory joins it with a specific title
     * as "prefix: title".
     */
    private static final String HTTP_SERVER_ADVISORY_TITLE = "LiveNX Rest API";
    /**
     * Title used when the configured port is outside 1..65535.
     */
    private static final String HTTP_SERVER_MESSAGE_IMPROPER_CONFIG = "Improper Configuration";
    private static final String HTTP_SERVER_MESSAGE_IMPROPER_CONFIG_DETAIL = "The HTTP rest api server was improperly configured.";
    /**
     * Title used both when setup throws in doStart and when server.start throws in startServer.
     */
    private static final String HTTP_SERVER_MESSAGE_FAILURE_TO_START = "Failure to Start";
    private static final String HTTP_SERVER_MESSAGE_FAILURE_TO_START_DETAIL = "The HTTP rest api server failed to start.";
    /**
     * Message of the IllegalStateException thrown by a callback that arrives after shutdown has
     * begun.
     */
    private static final String ERROR_HTTP_SERVER_CLOSED = "The HTTP rest api server is shutdown";

    /**
     * Makes startServer effective at most once while the server is up. compareAndSet admits a
     * single caller, and a failed start sets the flag back to false so that a later STARTED event
     * can try again.
     */
    private final AtomicBoolean serverStarted = new AtomicBoolean(false);

    /**
     * Declares dependencies up front: the first sids list holds the service ids that doStart, and
     * startServer for the advisory manager, later look up with get(), and the second list is
     * empty.
     */
    public HttpRestApiBundleActivator() {
        // If a get() call for a new service is added in doStart, its id must also be added to this
        // list, so that the base class knows about the dependency before doStart runs.
        super(sids(ServerServicesSids.NODE_MANAGER_SID,
            ServerServicesSids.FILE_LOCATIONS_SID,
            ServerServicesSids.ADVISORY_MANAGER_SID,
            ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
            ServerServicesSids.CONFIG_MANAGER_SID,
            ServerServicesSids.REMOTE_SERVER_SERVICES_SID,
            ServerServicesSids.ANNOTATION_MANAGER_SID,
            ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
            ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
            ServerServicesSids.SITE_MANAGER_SID,
            ServerServicesSids.TOPOLOGY_MANAGER_SID,
            ServerServicesSids.TOPOLOGY_LAYOUT_MANAGER_SID,
            ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID,
            ServerServicesSids.GROUP_SERVICE_SID,
            ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
            ServerServicesSids.FILTER_MANAGER_SID,
            ServerServicesSids.NOTIFICATION_SERVICE_SID,
            ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
            ServerServicesSids.JOB_RESULTS_SERVICE_SID,
            ServerServicesSids.REPORT_EXECUTION_MANAGER_SID,
            ServerServicesSids.USER_ID_MANAGER_SID,
            ServerServicesSids.LDAP_POLLER_SERVICE_SID,
            ServerServicesSids.WMIC_POLLER_SERVICE_SID,
            ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
            ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID,
            ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID,
            ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID,
            ServerServicesSids.APPLICATIONS_MANAGER_SID,
            ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID,
            ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID,
            ServerServicesSids.LOGIN_SETTING_MANAGER_SID,
            ServerServicesSids.APP_VERSION_MANAGER_SID,
            ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
            ServerServicesSids.REPORTS_FACTORY_SID,
            ServerServicesSids.SAVED_REPORTS_MANAGER_SID,
            ServerServicesSids.DISK_SPACE_STATS_MANAGER_SID,
            ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID,
            ServerServicesSids.CLOUD_MONITOR_NODE_CONFIGS_MANAGER_SID,
            ServerServicesSids.TELEMETRY_MANAGER_SID,
            ServerServicesSids.INTERNET_PROXY_MANAGER_SID,
            ServerServicesSids.LOGIN_MANAGER_SID,
            ServerServicesSids.USER_MANAGER_SID,
            ServerServicesSids.APIC_EM_MANAGER_SID,
            ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID,
            ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID,
            ServerServicesSids.APPLE_FASTLANE_MANAGER_SID,
            ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID,
            ServerServicesSids.VIPTELA_BFD_MANAGER_SID,
            ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID,
            ServerServicesSids.VIPTELA_POLICY_MANAGER_SID,
            ServerServicesSids.VXX_ID_MANAGER_SID,
            ServerServicesSids.LICENSE_MODE_MANAGEMENT_SERVICE_SID,
            ServerServicesSids.LEGACY_LICENSE_MANAGEMENT_SERVICE_SID,
            ServerServicesSids.REPORT_CACHE_MANAGER_SID,
            ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
            ServerServicesSids.SNMP_CREDENTIALS_STORE_MANAGER_SID,
            ServerServicesSids.SERVER_DEVICE_REFRESH_SID,
            ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID,
            ServerServicesSids.DISCOVERY_MANAGER_SID,
            ServerServicesSids.SYSTEM_DIAGNOSTIC_SERVICE_SID,
            ServerServicesSids.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_SID,
            ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID,
            ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID,
            ServerServicesSids.SESSION_MANAGER_SID,
            ServerServicesSids.ALERT_DEFINITION_MANAGER_SID,
            ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID,
            ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID,
            ServerServicesSids.ALERTING_STORAGE_MANAGER_SID,
            ServerServicesSids.SERVICE_NOW_MANAGER_SID,
            ServerServicesSids.SERVICE_NOW_INCIDENT_MANAGER_SID,
            ServerServicesSids.SYSTEM_PROPERTIES_SERVICE_SID,
            ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID,
            ServerServicesSids.PX_GRID_CONNECTION_MANAGER_SID,
            ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID,
            ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID,
            ServerServicesSids.WEBHOOK_SUBSCRIPTION_MANAGER_SID,
            ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_MANAGER_SID,
            ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID,
            ServerServicesSids.SNMP_QUERY_MANAGER_SID,
            ServerServicesSids.WEB_UI_TOPOLOGY_MANAGER_SID,
            ServerServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID,
            ServerServicesSids.NODE_HISTORICAL_STATUS_TRACKING_MANAGER_SID,
            ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID,
            ServerServicesSids.ENTITY_STATUS_MANAGER_SID,
            ServerServicesSids.SERVER_NAME_SERVICE_SID,
            ServerServicesSids.SERVER_SETTINGS_SID,
            ServerServicesSids.SD_ACCESS_MANAGER_SID,
            ServerServicesSids.PROFILER_MANAGER_SID,
            ServerServicesSids.REPORT_FAVORATE_SERVICE_SID,
            ServerServicesSids.PROFILER_MANAGER_SID,
            ServerServicesSids.SERVER_CONFIG_BACKUP_SERVICE_SID,
            ServerServicesSids.LAN_REPORT_SERVICE_SID,
            ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID,
            ServerServicesSids.VIRTUAL_DEVICE_MANAGER_SID,
            ServerServicesSids.SYSTEM_CONFIGURATION_ACTIVITY_TRACKING_MANAGER_SID,
            ServerServicesSids.TCPDUMP_MANAGER_SID,
            ServerServicesSids.LOG_ZIP_MANAGER_SID,
            ServerServicesSids.HEAP_DUMP_MANAGER_SID,
            ServerServicesSids.LICENSE_EXPIRY_SERVICE_SID,
            ServerServicesSids.MAINTENANCE_MODE_MANAGER_SID,
            ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
            ServerServicesSids.FLEX_SEARCH_RESOLVER_SID,
            ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID,
            ServerServicesSids.FLEX_SEARCH_RESOLVER_SID,
            ServerServicesSids.LOGO_MANAGER_SID,
            ServerServicesSids.SSO_SERVICE_SID,
            ServerServicesSids.CAPACITY_SERVICE_SID,
            ServerServicesSids.SERVER_DYNAMIC_VENDOR_MAP_SID,
            ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID,
            ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID,
            ServerServicesSids.ANALYTICS_TOP_INSIGHTS_SERVICE_SID,
            ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID,
            ServerServicesSids.TIME_RANGE_RESTRICTION_MANAGER_SID,
            ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID,
            ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID,
            ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID,
            ServerServicesSids.GRPC_CONTROLLER_SID,
            ServerServicesSids.ANALYTICS_SYSTEM_INFO_MANAGER_SID,
            ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID,
            ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID,
            ServerServicesSids.ANALYTICS_PREDICTIONS_SERVICE_SID,
            ServerServicesSids.WAN_SERVICE_SID
        ), sids());
    }

    /**
     * Does all the work synchronously except the Swagger scan and the actual server start.
     * Failures during setup are logged and turned into an admin advisory rather than thrown, so
     * the bundle still finishes starting when the REST server cannot be built.
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        // With the switch off, no services are fetched and no fields are set. doStop then finds
        // every field null and does nothing.
        if (ENABLE_API_SERVER) {
            // Assigned to the field before anything else, because the CSV manager, the binder and
            // listenToStartServer all read it later.
            oobReplicableNodeManager = get(ServerServicesSids.NODE_MANAGER_SID);
            final FileLocations fileLoc = get(ServerServicesSids.FILE_LOCATIONS_SID);
            final AdvisoryManager advisoryManager = get(ServerServicesSids.ADVISORY_MANAGER_SID);
            final HierarchyMonitorModel hierarchyMonitorModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
            final AnnotationManager annotationManager = get(ServerServicesSids.ANNOTATION_MANAGER_SID);
            final SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
            final RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
            final UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
            // Also stored in a field, so that doStop can later remove the license listener added
            // further down.
            serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
            final SitesManager siteManager = get(ServerServicesSids.SITE_MANAGER_SID);
            final FilterManager filterManager = get(ServerServicesSids.FILTER_MANAGER_SID);
            final ReportCacheManager reportCacheManager = get(ServerServicesSids.REPORT_CACHE_MANAGER_SID);
            final DeviceDiscoveryManager deviceDiscoveryManager = get(ServerServicesSids.DEVICE_DISCOVERY_MANAGER_SID);
            final SnmpCredentialsStoreManager snmpCredentialsStoreManager = get(ServerServicesSids.SNMP_CREDENTIALS_STORE_MANAGER_SID);
            final ServerDeviceRefreshService serverDeviceRefreshService = get(ServerServicesSids.SERVER_DEVICE_REFRESH_SID);
            final UserDefinedSampleRatioService userDefinedSampleRatioService = get(ServerServicesSids.USER_DEFINED_SAMPLE_RATIO_SID);
            final ApicEmManagerImpl apicEmManager = get(ServerServicesSids.APIC_EM_MANAGER_SID);
            final AppleFastlaneManagerImpl appleFastlaneManager = get(ServerServicesSids.APPLE_FASTLANE_MANAGER_SID);
            final ViptelaConfigManager viptelaConfigManager = get(ServerServicesSids.VIPTELA_CONFIG_MANAGER_SID);
            final ViptelaPolicyManager viptelaPolicyManager = get(ServerServicesSids.VIPTELA_POLICY_MANAGER_SID);
            final ViptelaDiscoveryManager viptelaDiscoveryManager = get(ServerServicesSids.VIPTELA_DISCOVERY_MANAGER_SID);
            final ViptelaBfdManager viptelaBfdManager = get(ServerServicesSids.VIPTELA_BFD_MANAGER_SID);
            final VxxIdManager vxxIdManager = get(ServerServicesSids.VXX_ID_MANAGER_SID);
            final TopologyManager topologyManager = get(ServerServicesSids.TOPOLOGY_MANAGER_SID);
            final ServerBusinessHoursManager serverBusinessHoursManager = get(ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID);
            final SavedReportsManager savedReportsManager = get(ServerServicesSids.SAVED_REPORTS_MANAGER_SID);
            final TopologyLayoutManager topologyLayoutManager = get(ServerServicesSids.TOPOLOGY_LAYOUT_MANAGER_SID);
            final ServerGroupService groupService = get(ServerServicesSids.GROUP_SERVICE_SID);
            final NFDisplayFilterServerManager displayFiltersManager = get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
            final NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
            final JobResultsService jobResultsService = get(ServerServicesSids.JOB_RESULTS_SERVICE_SID);
            final ReportExecutionManager reportExecutionManager = get(ServerServicesSids.REPORT_EXECUTION_MANAGER_SID);
            final ApplicationGroupPropertiesImpl applicationGroupProperties = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
            final UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);
            final LdapPollerService ldapPollerService = get(ServerServicesSids.LDAP_POLLER_SERVICE_SID);
            final WmicPollerService wmicPollerService = get(ServerServicesSids.WMIC_POLLER_SERVICE_SID);
            final HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
            final PortAssignmentsManager portAssignmentsManager = get(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
            final CustomApplicationsManager customApplicationsManager = get(ServerServicesSids.CUSTOM_APPLICATIONS_MANAGER_SID);
            final CustomApplicationResolver customApplicationResolver = get(ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
            final ApplicationsManagerImpl applicationsManager = get(ServerServicesSids.APPLICATIONS_MANAGER_SID);
            final ApplicationGroupsManager applicationGroupsManager = get(ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID);
            final AppVersionManager appVersionManager = get(ServerServicesSids.APP_VERSION_MANAGER_SID);
            // Unlike most collaborators here, these two are constructed by this activator rather
            // than fetched from the registry. Each start therefore gets new instances that only
            // the REST API sees through the binder.
            final FlexFlowOptionsManager flexFlowOptionsManager = new FlexFlowOptionsManager();
            // Built from the historical device info service fetched just above, so that line must
            // stay before this one.
            final FlexFlowTemplateConfigurationManager flexFlowTemplateConfigurationManager = new FlexFlowTemplateConfigurationManager(historicalDeviceInfoService, true);
            final LdapAuthenticationManager ldapAuthenticationManager = get(ServerServicesSids.LDAP_AUTHENTICATION_MANAGER_SID);
            final LoginSettingsManager loginSettingsManager = get(ServerServicesSids.LOGIN_SETTING_MANAGER_SID);
            // Not looked up by id but taken from RemoteServerServices, so it depends on
            // remoteServerServices having been fetched first.
            final AppMailerService appMailerService = remoteServerServices.getAppMailerService();
            final UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
            final ReportFactory reportFactory = get(ServerServicesSids.REPORTS_FACTORY_SID);
            final DiskSpaceStatsManager diskSpaceStatsManager = get(ServerServicesSids.DISK_SPACE_STATS_MANAGER_SID);
            final CloudLicenseFramework cloudLicenseFramework = get(ServerServicesSids.CLOUD_LICENSE_FRAMEWORK_SID);
            final CloudMonitorNodeConfigsManager cloudMonitorNodeConfigsManager = get(ServerServicesSids.CLOUD_MONITOR_NODE_CONFIGS_MANAGER_SID);
            final TelemetryManager telemetryManager = get(ServerServicesSids.TELEMETRY_MANAGER_SID);
            final InternetProxyManager internetProxyManager = get(ServerServicesSids.INTERNET_PROXY_MANAGER_SID);
            final LoginManager loginManager = get(ServerServicesSids.LOGIN_MANAGER_SID);
            final UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
            final ClientStatisticsService clientStatisticsService = get(ServerServicesSids.CLIENT_STATISTICS_SERVICE_SID);
            final DiscoveryManager discoveryManager = get(ServerServicesSids.DISCOVERY_MANAGER_SID);
            final LicenseModeManagementService licenseModeManagementService = get(ServerServicesSids.LICENSE_MODE_MANAGEMENT_SERVICE_SID);
            final LegacyLicenseManagementService legacyLicenseManagementService = get(ServerServicesSids.LEGACY_LICENSE_MANAGEMENT_SERVICE_SID);
            final ConnectionSettingsManager connectionSettingsManager = get(ServerServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
            final ServerSystemStatisticsInfoService serverSystemStatisticsInfoService = get(ServerServicesSids.SERVER_SYSTEM_STATISTICS_INFO_SERVICE_SID);
            final SystemDiagnosticService systemDiagnosticService = get(ServerServicesSids.SYSTEM_DIAGNOSTIC_SERVICE_SID);
            final UserConnectionSettingsManager userConnectionSettingsManager = get(ServerServicesSids.USER_CONNECTION_SETTINGS_MANAGER_SID);
            final ReplicableSessionManager sessionManager = get(ServerServicesSids.SESSION_MANAGER_SID);
            final AlertDefinitionManager alertDefinitionManager = get(ServerServicesSids.ALERT_DEFINITION_MANAGER_SID);
            final ServerAlertingRegistrationManager serverAlertingRegistrationManager = get(ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID);
            final AlertDisplayFormatterManager alertDisplayFormatterManager = get(ServerServicesSids.ALERTING_DISPLAY_FORMATTER_MANAGER_SID);
            final ServerAlertRetrievalAndUserStatusManager alertingStorageAndStatusManager = get(ServerServicesSids.ALERTING_STORAGE_MANAGER_SID);
            final ServiceNowConfigManagerImpl serviceNowConfigManager = get(ServerServicesSids.SERVICE_NOW_MANAGER_SID);
            final SystemPropertiesService systemPropertiesService = get(ServerServicesSids.SYSTEM_PROPERTIES_SERVICE_SID);
            final SystemConfigurationsService systemConfigurationsService = get(ServerServicesSids.SYSTEM_CONFIGURATIONS_SERVICE_SID);
            final ServiceNowIncidentManagerImpl serviceNowIncidentManager = get(ServerServicesSids.SERVICE_NOW_INCIDENT_MANAGER_SID);
            final PxGridConnectionManager pxGridConnectionManager = get(ServerServicesSids.PX_GRID_CONNECTION_MANAGER_SID);
            final PxGridSessionStorageManager pxGridSessionStorageManager = get(ServerServicesSids.PX_GRID_SESSION_STORAGE_MANAGER_SID);
            final UserActivityStorageManager userActivityStorageManager = get(ServerServicesSids.USER_ACTIVITY_STORAGE_MANAGER_SID);
            final WebhookSubscriptionManager webhookSubscriptionManager = get(ServerServicesSids.WEBHOOK_SUBSCRIPTION_MANAGER_SID);
            final OAuth2ClientCredentialsManager oauth2ClientCredentialsManager = get(ServerServicesSids.OAUTH2_CLIENT_CREDENTIALS_MANAGER_SID);
            final ServerCustomOidPollingConfigurationManager serverCustomOidPollingConfigurationManager = get(ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
            final SnmpQueryManager snmpQueryManager = get(ServerServicesSids.SNMP_QUERY_MANAGER_SID);
            final WebUiTopologyManager webUiTopologyManager = get(ServerServicesSids.WEB_UI_TOPOLOGY_MANAGER_SID);
            final LocalEngineIdProvider localEngineIdProvider = get(ServerServicesSids.LOCAL_ENGINE_ID_PROVIDER_SID);
            final HistoricalNodeStatusTrackingManager historicalNodeStatusTrackingManager = get(ServerServicesSids.NODE_HISTORICAL_STATUS_TRACKING_MANAGER_SID);
            final ReportResultFileGeneratorService reportResultFileGeneratorService = get(ServerServicesSids.REPORT_RESULT_FILE_GENERATOR_SERVICE_SID);
            final EntityStatusManager entityStatusManager = get(ServerServicesSids.ENTITY_STATUS_MANAGER_SID);
            final ServerNameService serverNameService = get(ServerServicesSids.SERVER_NAME_SERVICE_SID);
            final ServerSettings serverSettings = get(ServerServicesSids.SERVER_SETTINGS_SID);
            final ApicEmConfigManager apicEmConfigManager = get(ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID);
            final SdAccessManager sdAccessManager = get(ServerServicesSids.SD_ACCESS_MANAGER_SID);
            final ProfilerManager profilerManager = get(ServerServicesSids.PROFILER_MANAGER_SID);
            final ReportFavoriteService reportFavoriteService = get(ServerServicesSids.REPORT_FAVORATE_SERVICE_SID);
            final ServerConfigBackupService serverConfigBackupService = get(ServerServicesSids.SERVER_CONFIG_BACKUP_SERVICE_SID);
            final LanReportService lanReportService = get(ServerServicesSids.LAN_REPORT_SERVICE_SID);
            final AlertsServerConfigManager alertsServerConfigManager = get(ServerServicesSids.ALERT_SERVER_CONFIG_MANAGER_SID);
            final VirtualDeviceManager virtualDeviceMananger = get(ServerServicesSids.VIRTUAL_DEVICE_MANAGER_SID);
            final SystemConfigurationActivityTrackingManager systemConfigurationActivityTrackingManager = get(ServerServicesSids.SYSTEM_CONFIGURATION_ACTIVITY_TRACKING_MANAGER_SID);
            final TcpdumpManager tcpdumpManager = get(ServerServicesSids.TCPDUMP_MANAGER_SID);
            final LogZipManager logZipManager = get(ServerServicesSids.LOG_ZIP_MANAGER_SID);
            final MaintenanceModeManager maintenanceModeManager = get(ServerServicesSids.MAINTENANCE_MODE_MANAGER_SID);
            final HeapDumpManager heapDumpManager = get(ServerServicesSids.HEAP_DUMP_MANAGER_SID);
            final LicenseExpirationNotificationSevice licenseExpirationNotificationSevice = get(ServerServicesSids.LICENSE_EXPIRY_SERVICE_SID);
            final FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);
            final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver = get(ServerServicesSids.FLEX_SEARCH_RESOLVER_SID);
            final WanCapacityPlanningCustomThresholdManager wanCapacityPlanningCustomThresholdManager = get(ServerServicesSids.WAN_CAPACITY_PLANNING_CUSTOM_THRESHOLD_MANAGER_SID);
            final LogoManager logoManager = get(ServerServicesSids.LOGO_MANAGER_SID);
            final SsoService ssoService = get(ServerServicesSids.SSO_SERVICE_SID);
            final AnalyticsServerConnectionPropertiesManager analyticsServerConnectionPropertiesManager = get(ServerServicesSids.ANALYTICS_SERVER_CONNECTION_PROPERTIES_MANAGER_SID);
            final AnalyticsChannelManager analyticsChannelManager = get(ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID);
            final AnalyticsTopInsightsService topInsightsService = get(ServerServicesSids.ANALYTICS_TOP_INSIGHTS_SERVICE_SID);
            // Assigned to the field rather than a local because the license listener and
            // registerAnalyticsClient need it after doStart returns.
            oltuProvider = get(ServerServicesSids.OLTU_O_AUTH_2_DATA_PROVIDER_SID);
            final CapacityService capacityService = get(ServerServicesSids.CAPACITY_SERVICE_SID);
            final DynamicVendorMap dynamicVendorMap = get(ServerServicesSids.SERVER_DYNAMIC_VENDOR_MAP_SID);
            final TimeRangeRestrictionManager timeRangeRestrictionManager = get(ServerServicesSids.TIME_RANGE_RESTRICTION_MANAGER_SID);
            final TacacsServerAuthenticationManagerImpl tacacsManager = get(ServerServicesSids.TACACS_SERVER_AUTHENTICATION_MANAGER_SID);
            final RadiusAuthenticationManagerImpl radiusAuthenticationManager = get(ServerServicesSids.RADIUS_AUTHENTICATION_MANAGER_SID);
            // Constructed here with the shared scheduled executor, a 15-minute duration and
            // several registry services fetched above. It is bound below so that controllers can
            // inject it. It exists even if the port later proves invalid.
            final ImportedDevicesCsvManager importedDevicesCsvManager = new ImportedDevicesCsvManager(ThreadManagement.getSharedScheduledExecutorService(), Duration.ofMinutes(15), configManager, oobReplicableNodeManager, userDefinedEntityProperties, siteManager, serverLicensePropertiesService, groupService);
            final AnalyticsMonitoredApplicationGroupManager analyticsAppGroupManager = get(ServerServicesSids.ANALYTICS_APP_GROUP_MANAGER_SID);
            final GrpcController grpcController = get(ServerServicesSids.GRPC_CONTROLLER_SID);
            final AnalyticsSystemInfoManager analyticsSystemInfoManager = get(ServerServicesSids.ANALYTICS_SYSTEM_INFO_MANAGER_SID);
            final AnalyticsDataSourceManager analyticsDataSourceManager = get(ServerServicesSids.ANALYTICS_DATA_SOURCE_MANAGER_SID);
            final ServerServerToNodeSettingsService serverToNodeSettingsService = get(ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID);
            final AnalyticsPredictionsService analyticsPredictionsService = get(ServerServicesSids.ANALYTICS_PREDICTIONS_SERVICE_SID);
            final WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);

            // Logged even when the port property is missing. In that case this is the last line
            // logged for the server, since nothing else in doStart runs.
            LOGGER.info("starting http rest api bundle...");
            // Three outcomes: a null port skips everything silently; a port from 1 to 65535 builds
            // the server; any other value, such as 0 or 70000, logs an error and raises the
            // improper-configuration advisory.
            if (HTTP_SERVER_API_PORT != null) {

                // Setup the Jetty Server
                if (HTTP_SERVER_API_PORT > 0 && HTTP_SERVER_API_PORT <= 65535) { // the important aspect here is whether port is initialized
                    // Everything inside this try is setup. Any exception, whether from the
                    // keystore, the mapper provider map or listener registration, is caught below
                    // and reported as a failure-to-start advisory.
                    try {
                        //Create Jetty Server
                        server = new Server(HTTP_SERVER_API_PORT);
                        // new Server(port) creates a plain connector on this port. That connector
                        // is later replaced by the HTTPS-only connector array, so only TLS listens
                        // on the port.
                        LOGGER.info("Starting Jetty REST API server on port " + HTTP_SERVER_API_PORT + "...");
                        // The web app is mounted at "/" and serves files from the web server
                        // folder under the app resource dir. The API and Swagger servlets are then
                        // added to this same context's servlet handler.
                        final WebAppContext webAppContext = new WebAppContext();
                        //Set up resource and context
                        webAppContext.setContextPath("/");
                        webAppContext.setResourceBase(fileLoc.getAppResourceDir() + "/LiveActionWebServer");
                        // Parent-first class loading makes the web app use the classes already
                        // loaded by the server rather than its own copies.
                        webAppContext.setParentLoaderPriority(true);
                        // Lets Jetty serve resources reached through symbolic links, which its
                        // alias checking would otherwise refuse.
                        webAppContext.addAliasCheck(new AllowSymLinkAliasChecker());

                        // Built from ReportNameListPage's class and the "templates" name, then
                        // bound into the HK2 binder as the Configuration instance that controllers
                        // inject.
                        final Configuration freemarkerConfig = FreeMarkerUtils.createConfig(ReportNameListPage.class, "templates");

                        final String defaultRedirectUri = getApiBasePath() + "/oauth/get_grant";
                        // Registers the default OAuth client with the fixed id and secret
                        // constants. It happens before any license client is registered, and it is
                        // not removed in doStop.
                        oltuProvider.registerClient("LiveAction, Inc", OAUTH_DEFAULT_CLIENT_ID, OAUTH_DEFAULT_CLIENT_SECRET, defaultRedirectUri);

                        // Registers the license-keyed OAuth client for the license already present
                        // at start-up. Later changes are handled by the listener added just below,
                        // so a license that exists now and one set afterwards both get a client.
                        if (serverLicensePropertiesService.getMiscProperties() != null) {
                            LicenseMiscProperties miscProperties = serverLicensePropertiesService.getMiscProperties();
                            if (miscProperties != null && miscProperties.getLicenseNumber() != null) {
                                registerAnalyticsClient(miscProperties.getLicenseNumber());
                            }
                        }
                        // Stored in a field so that doStop can pass the same reference to
                        // removeListener.
                        licensePropertiesChangeListener = this::handleLicenseChangeEvent;
                        // Added after the initial registration above, so that the current license
                        // is handled once directly and every later change goes through
                        // handleLicenseChangeEvent.
                        serverLicensePropertiesService.addListener(licensePropertiesChangeListener);

                        // These five helpers are created per start and handed to controllers
                        // through the binder. RestReportExecutionManager is built last because it
                        // needs the unique-devices resolver created on the line before it.
                        final RunningReportsManager runningReportsManager = new RunningReportsManager(reportExecutionManager);
                        final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
                        final ReportQueueCallbackManager callbackManager = new ReportQueueCallbackManager(reportExecutionManager);
                        // Note that this resolver receives the WanService from the remote NF
                        // server services, not the wanService fetched by id above, which is the
                        // one bound for injection.
                        final RestReportUniqueDevicesResolver restReportUniqueDevicesResolver = new RestReportUniqueDevicesResolver(userAccountManager, configManager, historicalDeviceInfoService, remoteServerServices.getNfServerServices().getWanService(), userDefinedEntityProperties, flexFilterEvaluator);
                        final RestReportExecutionManager restReportExecutionManager = new RestReportExecutionManager(reportExecutionManager, restReportUniqueDevicesResolver, jobResultsService, notificationService, userIdManager, reportResultFileGeneratorService, serverNameService);

                        // HK2 binder that makes each collaborator injectable into the registered
                        // controllers under the type given to to(). A controller asking for a type
                        // missing here fails at injection time, so any new controller dependency
                        // must be bound in this binder.
                        AbstractBinder normalBinder = new AbstractBinder() {
                            @Override
                            protected void configure() {
                                // Each bind binds a ready-made instance rather than a class, so
                                // controllers share the same instances that the registry and this
                                // activator hold.
                                bind(configManager).to(SdfConfigManager.class);
                                bind(oobReplicableNodeManager).to(NodeManager.class);
                                bind(connectionSettingsManager).to(ConnectionSettingsManager.class);
                                bind(annotationManager).to(AnnotationManager.class);
                                bind(hierarchyMonitorModel).to(HierarchyMonitorModel.class);
                                bind(userDefinedEntityProperties).to(UserDefinedEntityProperties.class);
                                bind(remoteServerServices).to(RemoteServerServices.class);
                                bind(reportFactory).to(ReportFactory.class);
                                bind(oltuProvider).to(OltuOAuth2DataProvider.class);
                                bind(fileLoc).to(FileLocations.class);
                                bind(freemarkerConfig).to(Configuration.class);
                                bind(serverLicensePropertiesService).to(ServerLicensePropertiesService.class);
                                bind(siteManager).to(SitesManager.class);
                                bind(filterManager).to(FilterManager.class);
                                bind(reportCacheManager).to(ReportCacheManager.class);
                                bind(deviceDiscoveryManager).to(DeviceDiscoveryManager.class);
                                bind(snmpCredentialsStoreManager).to(SnmpCredentialsStoreManager.class);
                                bind(serverDeviceRefreshService).to(ServerDeviceRefreshService.class);
                                bind(userDefinedSampleRatioService).to(UserDefinedSampleRatioService.class);
                                bind(apicEmManager).to(ApicEmManagerImpl.class);
                                bind(apicEmConfigManager).to(ApicEmConfigManager.class);
                                bind(appleFastlaneManager).to(AppleFastlaneManagerImpl.class);
                                bind(viptelaConfigManager).to(ViptelaConfigManager.class);
                                bind(viptelaPolicyManager).to(ViptelaPolicyManager.class);
                                bind(viptelaDiscoveryManager).to(ViptelaDiscoveryManager.class);
                                bind(viptelaBfdManager).to(ViptelaBfdManager.class);
                                bind(vxxIdManager).to(VxxIdManager.class);
                                bind(savedReportsManager).to(SavedReportsManager.class);
                                bind(topologyManager).to(TopologyManager.class);
                                bind(topologyLayoutManager).to(TopologyLayoutManager.class);
                                bind(runningReportsManager).to(RunningReportsManager.class);
                                bind(serverBusinessHoursManager).to(ServerBusinessHoursManager.class);
                                // The same group service instance is bound under both GroupService
                                // and ServerGroupService, so controllers can inject it under
                                // either type.
                                bind(groupService).to(GroupService.class);
                                bind(groupService).to(ServerGroupService.class);
                                bind(displayFiltersManager).to(NFDisplayFilterServerManager.class);
                                bind(notificationService).to(NotificationService.class);
                                bind(jobResultsService).to(JobResultsService.class);
                                bind(reportExecutionManager).to(ReportExecutionManager.class);
                                bind(applicationGroupProperties).to(ApplicationGroupPropertiesImpl.class);
                                bind(reportConfigurationManager).to(ReportConfigurationManager.class);
                                bind(userIdManager).to(UserIdManager.class);
                                bind(ldapPollerService).to(LdapPollerService.class);
                                bind(wmicPollerService).to(WmicPollerService.class);
                                bind(callbackManager).to(ReportQueueCallbackManager.class);
                                bind(historicalDeviceInfoService).to(HistoricalDeviceInfoService.class);
                                bind(portAssignmentsManager).to(PortAssignmentsManager.class);
                                bind(customApplicationsManager).to(CustomApplicationsManager.class);
                                bind(customApplicationResolver).to(CustomApplicationResolver.class);
                                bind(applicationsManager).to(ApplicationsManagerImpl.class);
                                bind(applicationGroupsManager).to(ApplicationGroupsManager.class);
                                bind(flexFlowOptionsManager).to(FlexFlowOptionsManager.class);
                                bind(flexFlowTemplateConfigurationManager).to(FlexFlowTemplateConfigurationManager.class);
                                bind(ldapAuthenticationManager).to(LdapAuthenticationManager.class);
                                bind(loginSettingsManager).to(LoginSettingsManager.class);
                                bind(appVersionManager).to(AppVersionManager.class);
                                bind(appMailerService).to(AppMailerService.class);
                                bind(userAccountManager).to(UserAccountManager.class);
                                bind(diskSpaceStatsManager).to(DiskSpaceStatsManager.class);
                                bind(cloudLicenseFramework).to(CloudLicenseFramework.class);
                                bind(cloudMonitorNodeConfigsManager).to(CloudMonitorNodeConfigsManager.class);
                                bind(telemetryManager).to(TelemetryManager.class);
                                bind(internetProxyManager).to(InternetProxyManager.class);
                                bind(loginManager).to(LoginManager.class);
                                bind(userManager).to(UserManager.class);
                                bind(clientStatisticsService).to(ClientStatisticsService.class);
                                bind(discoveryManager).to(DiscoveryManager.class);
                                bind(licenseModeManagementService).to(LicenseModeManagementService.class);
                                bind(legacyLicenseManagementService).to(LegacyLicenseManagementService.class);
                                bind(serverSystemStatisticsInfoService).to(ServerSystemStatisticsInfoService.class);
                                bind(systemDiagnosticService).to(SystemDiagnosticService.class);
                                bind(userConnectionSettingsManager).to(UserConnectionSettingsManager.class);
                                bind(sessionManager).to(ReplicableSessionManager.class);
                                bind(alertDefinitionManager).to(AlertDefinitionManager.class);
                                bind(serverAlertingRegistrationManager).to(ServerAlertingRegistrationManager.class);
                                bind(alertDisplayFormatterManager).to(AlertDisplayFormatterManager.class);
                                bind(alertingStorageAndStatusManager).to(ServerAlertRetrievalAndUserStatusManager.class);
                                bind(serviceNowConfigManager).to(ServiceNowConfigManagerImpl.class);
                                bind(serviceNowIncidentManager).to(ServiceNowIncidentManagerImpl.class);
                                bind(systemPropertiesService).to(SystemPropertiesService.class);
                                bind(systemConfigurationsService).to(SystemConfigurationsService.class);
                                bind(pxGridConnectionManager).to(PxGridConnectionManager.class);
                                bind(pxGridSessionStorageManager).to(PxGridSessionStorageManager.class);
                                bind(userActivityStorageManager).to(UserActivityStorageManager.class);
                                bind(webhookSubscriptionManager).to(WebhookSubscriptionManager.class);
                                bind(oauth2ClientCredentialsManager).to(OAuth2ClientCredentialsManager.class);
                                bind(serverCustomOidPollingConfigurationManager).to(ServerCustomOidPollingConfigurationManager.class);
                                bind(snmpQueryManager).to(SnmpQueryManager.class);
                                bind(webUiTopologyManager).to(WebUiTopologyManager.class);
                                bind(localEngineIdProvider).to(LocalEngineIdProvider.class);
                                bind(historicalNodeStatusTrackingManager).to(HistoricalNodeStatusTrackingManager.class);
                                bind(reportResultFileGeneratorService).to(ReportResultFileGeneratorService.class);
                                bind(entityStatusManager).to(EntityStatusManager.class);
                                bind(serverNameService).to(ServerNameService.class);
                                bind(serverSettings).to(ServerSettings.class);
                                // The SD-Access manager is exposed only under its VnNameResolver
                                // type, so controllers can inject it only as that interface.
                                bind(sdAccessManager).to(VnNameResolver.class);
                                bind(profilerManager).to(ProfilerManager.class);
                                bind(reportFavoriteService).to(ReportFavoriteService.class);
                                bind(serverConfigBackupService).to(ServerConfigBackupService.class);
                                bind(lanReportService).to(LanReportService.class);
                                bind(alertsServerConfigManager).to(AlertsServerConfigManager.class);
                                bind(restReportExecutionManager).to(RestReportExecutionManager.class);
                                bind(virtualDeviceMananger).to(VirtualDeviceManager.class);
                                bind(systemConfigurationActivityTrackingManager).to(SystemConfigurationActivityTrackingManager.class);
                                bind(tcpdumpManager).to(TcpdumpManager.class);
                                bind(logZipManager).to(LogZipManager.class);
                                bind(maintenanceModeManager).to(MaintenanceModeManager.class);
                                bind(heapDumpManager).to(HeapDumpManager.class);
                                bind(licenseExpirationNotificationSevice).to(LicenseExpirationNotificationSevice.class);
                                bind(flexFilterEvaluator).to(FlexFilterEvaluator.class);
                                bind(flexSearchStringDeviceResolver).to(FlexSearchStringDeviceResolver.class);
                                bind(wanCapacityPlanningCustomThresholdManager).to(WanCapacityPlanningCustomThresholdManager.class);
                                bind(logoManager).to(LogoManager.class);
                                bind(ssoService).to(SsoService.class);
                                bind(capacityService).to(CapacityService.class);
                                bind(oobReplicableNodeManager).to(NodeManager.class);
                                bind(dynamicVendorMap).to(DynamicVendorMap.class);
                                bind(importedDevicesCsvManager).to(ImportedDevicesCsvManager.class);
                                bind(analyticsServerConnectionPropertiesManager).to(AnalyticsServerConnectionPropertiesManager.class);
                                bind(analyticsChannelManager).to(AnalyticsChannelManager.class);
                                bind(topInsightsService).to(AnalyticsTopInsightsService.class);
                                bind(oobReplicableNodeManager).to(NodeManager.class);
                                bind(timeRangeRestrictionManager).to(TimeRangeRestrictionManager.class);
                                bind(tacacsManager).to(TacacsServerAuthenticationManagerImpl.class);
                                bind(radiusAuthenticationManager).to(RadiusAuthenticationManagerImpl.class);
                                bind(analyticsAppGroupManager).to(AnalyticsMonitoredApplicationGroupManager.class);
                                bind(grpcController).to(GrpcController.class);
                                bind(analyticsSystemInfoManager).to(AnalyticsSystemInfoManager.class);
                                bind(analyticsDataSourceManager).to(AnalyticsDataSourceManager.class);
                                bind(serverToNodeSettingsService).to(ServerServerToNodeSettingsService.class);
                                bind(wanService).to(WanService.class);
                                // The binder is registered on the ResourceConfig further down.
                                // Until that registration, none of these bindings take effect.
                                bind(analyticsPredictionsService).to(AnalyticsPredictionsService.class);
                            }

                        };

                        // Builds a map from each alert definition's type to its JSON converter's
                        // request class. Collectors.toMap throws IllegalStateException if two
                        // definitions share a type, which here ends in the failure-to-start
                        // advisory.
                        final ServerObjectMapperProvider serverObjectMapperProvider = new ServerObjectMapperProvider(
                            serverAlertingRegistrationManager.getAlertDefinitions().stream().collect(Collectors.toMap(AlertDefinition::getType, definition -> definition.getJsonConverter().getRequestClass())));

                        final ResourceConfig restApiConfig = new ResourceConfig()
                            .register(DevicesController.class)
                            .register(DevicesSearchController.class)
                            .register(PeekDeviceSearchController.class)
                            .register(DevicesImportExportController.class)
                            .register(ReportsController.class)
                            .register(FlowReportsController.class)
                            .register(InfoElementsController.class)
                            .register(LicenseController.class)
                            .register(OAuthAuthorizationFlowController.class)
                            .register(QosReportsController.class)
                            .register(SitesController.class)
                            .register(FiltersController.class)
                            .register(ApicEmNxController.class)
                            .register(AppleFastlaneController.class)
                            .register(ViptelaNxController.class)
                            .register(ApplicationsController.class)
                            .register(ApplicationGroupsController.class)
                            .register(TopologyController.class)
                            .register(TopologyFlowController.class)
                            .register(WebUiTopologyController.class)
                            .register(SiteApiStateController.class)
                            .register(StatusController.class)
                            .register(DeviceStatusController.class)
                            .register(SnmpCredentialsStoreController.class)
                            .register(SiteStatusController.class)
                            .register(TagsController.class)
                            .register(UserProfileController.class)
                            .register(BusinessHoursController.class)
                            .register(ScheduleReportsController.class)
                            .register(TimeZoneController.class)
                            .register(ReportQueueController.class)
                            .register(ReportsResultsController.class)
                            .register(ResultsStoreController.class)
                            .register(UserIdController.class)
                            .register(LdapPollerController.class)
                            .register(WmicPollerController.class)
                            .register(SslController.class)
                            .register(TimeController.class)
                            .register(ApplicationVersionController.class)
                            .register(MailerController.class)
                            .register(UserAccountManager.class)
                            .register(FlexSearchController.class)
                            .register(AutocompleteController.class)
                            .register(KeyPairsDataController.class)
                            .register(SavedReportsController.class)
                            .register(SecurityFlowAnalysisController.class)
                            .register(CloudLicenseController.class)
                            .register(TelemetryController.class)
                            .register(InternetProxyController.class)
                            .register(SiteTiersController.class)
                            .register(SiteToSiteSankeyController.class)
                            .register(AuthenticationController.class)
                            .register(AuthenticationOptionsController.class)
                            .register(UserManagementController.class)
                            .register(DeviceDiscoveryJobController.class)
                            .register(NodesController.class)
                            .register(BatchController.class)
                            .register(SystemDashboardController.class)
                            .register(DeviceDiscoveryResultsController.class)
                            .register(ClientStatisticsController.class)
                            .register(LegacyLicenseController.class)
                            .register(DeviceGroupsController.class)
                            .register(DisplayFiltersController.class)
                            .register(CliCredentialsController.class)
                            .register(DeviceCliConfigController.class)
                            .register(DevicesCliCredentialController.class)
                            .register(DevicesSnmpCredentialController.class)
                            .register(AlertingIdentifierConfigController.class)
                            .register(AlertingCourierConfigController.class)
                            .register(AlertingController.class)
                            .register(ServiceNowController.class)
                            .register(AlertingTestController.class)
                            .register(AppMailerSettingsController.class)
                            .register(InsightsController.class)
                            .register(WebhookNotificationsController.class)
                            .register(PxGridController.class)
                            .register(SdAccessSankeyController.class)
                            .register(CustomOidPollingConfigurationController.class)
                            .register(LongTermReportsController.class)
                            .register(SnmpLocalEngineIdController.class)
                            .register(ServiceProvidersController.class)
                            .register(IpslaAvailableTestsController.class)
                            .register(ProfilerController.class)
                            .register(ReportFavoriteController.class)
                            .register(SyslogController.class)
                            .register(JavaVersionController.class)
                            .register(MaintenanceModeController.class)
                            .register(HeapDumpsController.class)
                            .register(RegionsController.class)
                            .register(WanCapacityPlanningController.class)
                            .register(LogosController.class)
                            .register(SsoController.class)
                            .register(AnalyticsConfigController.class)
                            .register(AnalyticsDeviceController.class)
                            .register(AnalyticsInsightsController.class)
                            .register(TimeRangeRestrictionController.class)
                            .register(AAAServerController.class)
                            .register(AnalyticsApplicationGroupController.class)
                            .register(AnalyticsDataSourceController.class)
                            .register(AnalyticsPredictionsController.class)
                            .register(GZIPWriterInterceptor.class)
                            .register(serverObjectMapperProvider)
                            .register(JacksonJaxbJsonProvider.class, MessageBodyReader.class, MessageBodyWriter.class)
                            .register(RolesAllowedDynamicFeature.class)
                            .register(ValidLicenseRequiredDynamicFeature.class)
                            .register(CapabilitiesAllowedDynamicFeature.class)
                            .register(AuthenticationRequiredDynamicFeature.class)
                            .register(OAuth2ApiTokenFilter.class)
                            .register(telemetryManager.getRequestFilter())
                            .register(MetadataInjectorFilter.class)
                            .register(CorsFilter.class)
                            .register(GenericExceptionMapper.class)
                            .register(NonSuccessLoggingResponseFilter.class)
                            .register(normalBinder)
                            .register(LanReportService.class)
                            .register(MultiPartFeature.class)
                            .register(ReportTemplatesController.class);

                        final ResourceConfig swaggerCoreConfig = new ResourceConfig()
                            .packages("io.swagger.jaxrs.json")
                            .register(CorsFilter.class)
                            .register(ApiListingResource.class)
                            .register(SwaggerSerializers.class)
                            .register(AcceptHeaderApiListingResource.class)
                            .property("jersey.config.server.wadl.disableWadl", true);

                        // Each Jersey application runs in its own ServletContainer, named so that
                        // the two servlets can be told apart in Jetty.
                        final ServletHolder apiServletHolder = new ServletHolder(new ServletContainer(restApiConfig));
                        apiServletHolder.setName("REST API");
                        final ServletHolder swaggerCoreServletHolder = new ServletHolder(new ServletContainer(swaggerCoreConfig));
                        swaggerCoreServletHolder.setName("Swagger Core");

                        // Configure the Swagger bean scanning in the background
                        {
                            // Runs the Swagger bean configuration off the start-up thread, so
                            // doStart does not wait for the scan. The scan reads annotations from
                            // the controller package that contains FlowReportsController, with the
                            // base path /v1.
                            ThreadManagement.performInThread(() -> {
                                // The package of this one controller class decides which classes
                                // are scanned, so controllers placed in another package would not
                                // appear in the listing.
                                final String packageName = FlowReportsController.class.getPackage().getName();
                                final BeanConfig beanConfig = new BeanConfig();
                                beanConfig.setVersion(API_VERSION.toString());
                                beanConfig.setBasePath("/" + API_VERSION_PATH_STRING);
                                beanConfig.setResourcePackage(packageName);
                                beanConfig.setTitle("LiveNX Server REST API");
                                beanConfig.setDescription("RESTful service for acquiring data from the LiveNX server");
                                // setScan(true) is the last call, after version, base path,
                                // package and descriptions are set, so the scan sees the complete
                                // configuration.
                                beanConfig.setScan(true);
                            });
                        }

                        // Both servlets and all three servlet filters go onto the web app's own
                        // servlet handler, so they apply only within webAppContext.
                        final ServletHandler servletHandler = webAppContext.getServletHandler();

                        servletHandler.addServletWithMapping(apiServletHolder, String.format("/%s/*", API_VERSION_PATH_STRING));
                        servletHandler.addServletWithMapping(swaggerCoreServletHolder, String.format("/%s/docs/*", API_VERSION_PATH_STRING));

                        {
                            // Serve the static Swagger UI files under /v1/docs
                            final ResourceHandler swaggerHandler = new ResourceHandler();
                            // Serves the static Swagger UI files from the SwaggerUi folder under
                            // the app resource dir, with directory listing off. The handler is
                            // wrapped in a context at /v1/docs placed first in the handler
                            // collection.
                            swaggerHandler.setDirectoriesListed(false);
                            swaggerHandler.setResourceBase(FilenameUtils.concat(fileLoc.getAppResourceDir().getAbsolutePath(), "SwaggerUi"));
                            final ContextHandler staticFileHandler = new ContextHandler(String.format("/%s/docs", API_VERSION_PATH_STRING));
                            staticFileHandler.addAliasCheck(new AllowSymLinkAliasChecker());
                            staticFileHandler.setHandler(swaggerHandler);
                            // HandlerCollection is the server's top-level handler. The static docs
                            // context is added first, then the optional request log, and the web
                            // app last.
                            final HandlerCollection handlers = new HandlerCollection();
                            handlers.addHandler(staticFileHandler);

                            // The keystore lives in the app data dir. validateOrCreateKeyStore
                            // runs before the SSL factory reads it, so a missing keystore is
                            // created here instead of failing at server start.
                            final File keyStoreFile = FileUtils.getFileForPath(fileLoc.getAppDataDir(), SSL_KEYSTORE_FILENAME);
                            // The same character array both validates or creates the keystore and
                            // becomes the factory's keystore password, so the two stay in
                            // agreement.
                            final char[] password = {'K', 'E', 'Y', 'S', 'T', 'O', 'R', 'E', '_', 'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D'};
                            SslKeyStoreUtils.validateOrCreateKeyStore(keyStoreFile, password);
                            final SslContextFactory sslContextFactory = new SslContextFactory(keyStoreFile.getPath());
                            // Beyond excluding SSLv3, the include list restricts TLS handshakes to
                            // the two named cipher suites. A client that offers neither of them
                            // cannot connect.
                            sslContextFactory.setKeyStorePassword(new String(password));
                            // disable SSLv3
                            sslContextFactory.setExcludeProtocols(new String[] {"SSLv3"});
                            // restrict the allowed cipher suites
                            sslContextFactory.setIncludeCipherSuites(new String[] { "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA" });

                            // Configure the HTTPS connection
                            final HttpConfiguration httpsConf = new HttpConfiguration();
                            // The secure port and scheme match the single HTTPS connector below,
                            // so redirects and request URLs built by Jetty report https on the API
                            // port.
                            httpsConf.setSecurePort(HTTP_SERVER_API_PORT);
                            httpsConf.setSecureScheme("https");
                            // Leaves the Jetty version out of responses, and the
                            // SecureRequestCustomizer marks each request as secure and exposes its
                            // TLS details to the application.
                            httpsConf.setSendServerVersion(false);
                            httpsConf.addCustomizer(new SecureRequestCustomizer());

                            // Create the HTTPS connector
                            final ServerConnector httpsConnector = new ServerConnector(server,
                                new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                                new HttpConnectionFactory(httpsConf));
                            // The connector stacks TLS over HTTP/1.1 and binds the same API port
                            // as the one given to the Server constructor.
                            httpsConnector.setPort(HTTP_SERVER_API_PORT);

                            // Replacing the connector array drops the plain connector created by
                            // new Server(port), so the port accepts only TLS.
                            server.setConnectors(new Connector[] {httpsConnector});

                            // disable directory listing
                            webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

                            // Multiple read support http filter for request stream.
                            final FilterHolder httpRequestMultipleReadFiler = new FilterHolder(MultiReadServletFilter.class);
                            // Filters on the same path run in the order they were added. This one
                            // therefore wraps the request before Shiro and the rate filter see it,
                            // and it applies to every dispatch type.
                            servletHandler.addFilterWithMapping(httpRequestMultipleReadFiler, "/*", FilterMapping.ALL);

                            // configure and add the Shiro filter
                            final Ini ini = new Ini();
                            // Shiro settings are built in memory: WebRealm is created as a named
                            // object and referenced with $ as the security manager's realm.
                            ini.addSection("main");
                            ini.getSection("main").put("lookedUpRealm", WebRealm.class.getName());
                            ini.getSection("main").put("securityManager.realms", "$lookedUpRealm");
                            // here we basically disallow using a session cookie.
                            ini.getSection("main").put("sessionManager", DefaultWebSessionManager.class.getName());
                            // A DefaultWebSessionManager is assigned to the security manager with
                            // its session-id cookie disabled, so no session cookie is issued to
                            // clients.
                            ini.getSection("main").put("securityManager.sessionManager", "$sessionManager");
                            ini.getSection("main").put("securityManager.sessionManager.sessionIdCookieEnabled", "false");

                            // Overriding loadIniFromConfig makes the filter use the in-memory Ini
                            // built above instead of reading a configuration resource.
                            final IniShiroFilter isf = new IniShiroFilter() {

                                @Override
                                protected Ini loadIniFromConfig() {
                                    return ini;
                                }

                            };
                            final FilterHolder shiroFilter = new FilterHolder(isf);
                            shiroFilter.setName("Shiro");
                            // The Shiro filter is mapped for all dispatch types after the
                            // multi-read filter, so authentication sees the re-readable request.
                            servletHandler.addFilterWithMapping(shiroFilter, "/*", FilterMapping.ALL);

                            // The rate filter is added only for a positive limit, and it is mapped
                            // for REQUEST dispatches only, unlike the two filters above, which use
                            // ALL.
                            if (HTTP_SERVER_MAX_REQUESTS != null && HTTP_SERVER_MAX_REQUESTS > 0) {
                                final MaxRequestsFilter mrf = new MaxRequestsFilter(HTTP_SERVER_MAX_REQUESTS);
                                final FilterHolder rateFilter = new FilterHolder(mrf);
                                servletHandler.addFilterWithMapping(rateFilter, "/*", FilterMapping.REQUEST);
                            }

                            // Request logging is added only for a positive retention. Its handler
                            // sits in the collection after the static docs context and before the
                            // web app.
                            if (HTTP_REQUEST_LOGGING_DAYS != null && HTTP_REQUEST_LOGGING_DAYS > 0) {
                                final RequestLogHandler requestLogHandler = new RequestLogHandler();
                                // Uses the FileManagement app data dir, and mkdir creates only the
                                // web-log level itself, so the parent directory has to exist
                                // already.
                                final File logFile = FileUtils.getFileForPath(FileManagement.getAppDataDir(), DEFAULT_LOG_DIR_NAME);
                                if (!logFile.exists()) {
                                    logFile.mkdir();
                                }
                                // The log file path is the web-log directory plus the dated file
                                // name. For example, a request on a given day goes to the
                                // liveaction log file for that date inside web-log.
                                final NCSARequestLog requestLog = new NCSARequestLog(logFile.getAbsolutePath() + File.separator + DEFAULT_LOG_FILE_NAME);
                                // Appends to an existing day's file, writes extended NCSA lines
                                // with referrer and user agent, includes the server name, and
                                // deletes files older than the retention days.
                                requestLog.setRetainDays(HTTP_REQUEST_LOGGING_DAYS);
                                requestLog.setAppend(true);
                                requestLog.setExtended(true);
                                requestLog.setLogServer(true);
                                requestLogHandler.setRequestLog(requestLog);
                                handlers.addHandler(requestLogHandler);
                            }

                            // The web app is added last, after the docs context and the optional
                            // request log.
                            handlers.addHandler(webAppContext);

                            // The server is fully configured here but not started.
                            // listenToStartServer, called right after, starts it now if the local
                            // node is already STARTED, or later from the listener.
                            server.setHandler(handlers);

                            // Start Jetty once the local node is in the STARTED state.
                            listenToStartServer();
                        }

                    } catch (final Exception ex) {
                        // Any setup exception, including the IllegalStateException that
                        // listenToStartServer throws after shutdown, is logged and turned into an
                        // advisory. The server field may then hold a server that is configured but
                        // never started.
                        LOGGER.error("HTTP rest api server failure", ex);
                        // The detail text is passed as both message and body, so both parts of the
                        // advisory read the same.
                        generateWebServicesAdvisory(advisoryManager, HTTP_SERVER_MESSAGE_FAILURE_TO_START, HTTP_SERVER_MESSAGE_FAILURE_TO_START_DETAIL, HTTP_SERVER_MESSAGE_FAILURE_TO_START_DETAIL);
                    }
                } else {
                    // Reached for ports outside 1..65535. Unlike the failure case, the body names
                    // the invalid setting, and no server object is created.
                    final String message = "Invalid port for HTTP rest api server: " + HTTP_SERVER_API_PORT;
                    LOGGER.error(message);
                    generateWebServicesAdvisory(advisoryManager, HTTP_SERVER_MESSAGE_IMPROPER_CONFIG, HTTP_SERVER_MESSAGE_IMPROPER_CONFIG_DETAIL, "Invalid web server port setting");
                }
            }
        } else {
            // Tells operators which property to set to true. It is logged only when the switch is
            // off, not when the port property is missing.
            LOGGER.info("Jetty REST API server is currently disabled. Enable the server by updating the application properties for the key " +
                "'" + HTTP_SERVER_API_ENABLE_FIELD + "'" + " with the value 'true'");
        }
    }

    /**
     * Registers the listener before reading the current node states, so a local node that reaches
     * STARTED between the two steps is still seen. If both paths fire, startServer's compareAndSet
     * lets only one of them start Jetty.
     */
    private void listenToStartServer() {
        // Throws, instead of silently skipping, when shutdown has begun. Within doStart this
        // exception is caught and becomes a failure-to-start advisory.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_HTTP_SERVER_CLOSED);
        }
        try {
            listenerForStartServer = this::handleNodeManagerEvent;
            oobReplicableNodeManager.addNodeManagerListener(listenerForStartServer);
            // A null list is treated as no nodes. Only the first local node in STARTED state is
            // needed, since startServer takes no node argument.
            final List<NodeInfo> nodeInfos = oobReplicableNodeManager.getNodeInfos();
            if (nodeInfos != null) {
                nodeInfos.stream().filter(node -> node.isLocal() && NodeState.STARTED == node.getState())
                        .findFirst()
                        .ifPresent(node -> startServer());
            }
        } finally {
            // Released in finally, so shutdownAndWait in doStop is not left waiting after an
            // exception.
            shutdownSynchronizer.release();
        }
    }

    /**
     * Node-manager callback. It starts the server only for a NODE_STATE_CHANGED event whose node
     * is local and now STARTED. A null event, other event types and remote nodes are ignored.
     */
    private void handleNodeManagerEvent(NodeManagerEvent event) {
        // Callbacks that arrive after shutdown has begun throw instead of touching the server,
        // which doStop may already have stopped and set to null.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_HTTP_SERVER_CLOSED);
        }
        try {
            if (event != null && NodeManagerEvent.Type.NODE_STATE_CHANGED == event.getType()) {
                if (event.getNodeInfo().isLocal() && NodeState.STARTED == event.getNodeInfo().getState()) {
                    startServer();
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * May be called from doStart's thread or from a node-manager callback. The atomic flag ensures
     * that only one caller runs server.start while the server is up.
     */
    private void startServer() {
        if (serverStarted.compareAndSet(false, true)) {
            try {
                // The listener is removed only after a successful start. After a failure it stays
                // registered, so the next local STARTED event retries the start.
                server.start();
                oobReplicableNodeManager.removeNodeManagerListener(listenerForStartServer);
                LOGGER.info("Successfully started REST API Server");
            } catch (Exception ex) {
                LOGGER.error("HTTP rest api server failure", ex);
                // Resetting the flag reopens the gate for that retry. The advisory manager is
                // looked up again here because doStart kept it only in a local variable.
                serverStarted.set(false);
                generateWebServicesAdvisory(get(ServerServicesSids.ADVISORY_MANAGER_SID), HTTP_SERVER_MESSAGE_FAILURE_TO_START, HTTP_SERVER_MESSAGE_FAILURE_TO_START_DETAIL, HTTP_SERVER_MESSAGE_FAILURE_TO_START_DETAIL);
            }
        }
    }

    /**
     * License listener. It swaps the license-keyed OAuth client: for example, a change from
     * license number A to B removes client A and registers client B. When the number is unchanged,
     * the same client is removed and registered again.
     */
    private void handleLicenseChangeEvent(LicenseFeatures oldLicenseFeatures, LicenseFeatures newLicenseFeatures, LicenseMiscProperties oldLicenseMiscProperties, LicenseMiscProperties newLicenseMiscProperties) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_HTTP_SERVER_CLOSED);
        }
        try {
            // Does nothing if the provider has already been cleared by doStop. A null license
            // number on either side skips only that half of the swap.
            if (oltuProvider != null) {
                if (oldLicenseMiscProperties != null && oldLicenseMiscProperties.getLicenseNumber() != null) {
                    oltuProvider.removeClient(oldLicenseMiscProperties.getLicenseNumber());
                }
                if (newLicenseMiscProperties != null && newLicenseMiscProperties.getLicenseNumber() != null) {
                    registerAnalyticsClient(newLicenseMiscProperties.getLicenseNumber());
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Registers an OAuth client whose id and secret are both the license number, with the same
     * get_grant redirect as the default client. A null provider or a null license number makes the
     * call do nothing.
     */
    private void registerAnalyticsClient(String licenseNumber) {
        if (this.oltuProvider != null && licenseNumber != null) {
            final String defaultRedirectUri = getApiBasePath() + "/oauth/get_grant";
            oltuProvider.registerClient("LiveAction, Inc (Analytics)", licenseNumber, licenseNumber, defaultRedirectUri);
        }
    }

    /**
     * Order matters. shutdownAndWait runs first so that no callback is mid-flight, then both
     * listeners are removed and the fields cleared, and the server is stopped last. Every step is
     * guarded, so stopping after a disabled or failed start is a no-op.
     */
    @Override
    public void doStop(BundleContext context) throws Exception {
        shutdownSynchronizer.shutdownAndWait();
        if (oobReplicableNodeManager != null) {
            oobReplicableNodeManager.removeNodeManagerListener(listenerForStartServer);
            oobReplicableNodeManager = null;
        }
        if (serverLicensePropertiesService != null) {
            serverLicensePropertiesService.removeListener(licensePropertiesChangeListener);
            serverLicensePropertiesService = null;
        }
        oltuProvider = null;
        listenerForStartServer = null;
        licensePropertiesChangeListener = null;
        // A server that was built but never started, for example because the node never reached
        // STARTED, is only dropped. stop is called only when isRunning reports true.
        if (server != null) {
            if (server.isRunning()) {
                LOGGER.info("jetty rest api server was running - stopping...");
                server.stop();
            } else {
                LOGGER.info("jetty rest api server was not running.");
            }
            server = null;
        }

    }

    /**
     * Sends a durable, repeating error advisory at ERROR severity to six roles, from ADMIN to
     * DEMO_USER. The title becomes "prefix: title", and the message and body are passed through as
     * given.
     */
    private static void generateWebServicesAdvisory(AdvisoryManager advisoryManager, String title, String message, String body) {
        final AdvisoryParams params = AdvisoryParamsBuilder.create(HTTP_SERVER_ADVISORY_TITLE + ": " + title, message)
            .withPayload(body)
            .asDurableRepeating()
            .asError()
            .withSeverity(Severity.ERROR)
            .finish();
        advisoryManager.sendAdvisory(params, RecipientSpecs.roles(Role.ADMIN,
            Role.FULL_CONFIG,
            Role.CLERK,
            Role.PARTIAL_CONFIG,
            Role.MONITOR_ONLY,
            Role.DEMO_USER));
    }

    public static String getApiBasePath() {
        String apiBasePath = String.format("https://localhost:%d/%s", HTTP_SERVER_API_PORT, API_VERSION_PATH_STRING);
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            apiBasePath = String.format("https://%s:%d/%s", localHost.getHostAddress(), HTTP_SERVER_API_PORT, API_VERSION_PATH_STRING);
        } catch (UnknownHostException exception) {
            LOGGER.error(exception.getLocalizedMessage());
            String stackTrace = ExceptionUtils.getStackTrace(exception);
            LOGGER.error(stackTrace);
        }
        return apiBasePath;
    }

    public static String getSwaggerPath() {
        return getApiBasePath() + "/docs";
    }
}
