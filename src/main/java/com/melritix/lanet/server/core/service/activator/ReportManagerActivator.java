/*
 * Builds the tree of report factories when the bundle starts and publishes it as one registry
 * service. The constructor passes two id lists to the base class: the services doStart reads and
 * the one id it registers. doStart fetches each dependency with get and builds shared helpers from
 * them, chiefly the query parameter input options manager and the analytics expression adapter. It
 * then constructs eight specialised report factories on those helpers, wraps them in a single
 * ReportFactory and registers it. doStop only drops the reference held in the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.analytics.AnalyticsDeviceResolver;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportFormattingService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.ApplicationGroupFlexFilterResolver;
import com.melritix.lanet.server.analytics.config.AnalyticsChannelManager;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertReportQueryManager;
import com.melritix.lanet.server.core.alerts2.AlertRetrievalManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertRetrievalAndUserStatusManager;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.MongoBurstableRateCacheManager;
import com.melritix.lanet.server.core.reporting.config.WanCapacityPlanningThresholdManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupPropertiesImpl;
import com.melritix.lanet.server.core.timeRangeRestriction.TimeRangeRestrictionManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.flow.FlowReportFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterInputOptionsManager;
import com.melritix.lanet.server.rest.qos.QosReportFactory;
import com.melritix.lanet.server.rest.reports.AlertReportFactory;
import com.melritix.lanet.server.rest.reports.IpslaReportFactory;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.StatusHealthReportFactory;
import com.melritix.lanet.server.rest.reports.TestingReportFactory;
import com.melritix.lanet.server.rest.reports.ViptelaReportFactory;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportBuildingService;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportBuildingServiceImpl;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;
import com.melritix.lanet.server.viptela.CloudOnrampManager;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaSlaClassManager;

/**
 * Extends AutoBundleActivator, which takes the two id lists in its constructor and supplies the
 * get and register calls that doStart uses unqualified.
 */
public class ReportManagerActivator extends AutoBundleActivator {

    /**
     * The only state kept between doStart and doStop; it is null until doStart has built it and
     * null again after doStop.
     */
    private ReportFactory reportFactory;

    public ReportManagerActivator() {
        // The first sids list holds the ids whose services doStart reads through get, and the
        // second holds the single id it passes to register. A dependency added to doStart belongs
        // in the first list, and the provided id must match the one used at the end of doStart.
        super(sids(
                        ServerServicesSids.FILE_LOCATIONS_SID,
                        ServerServicesSids.REMOTE_SERVER_SERVICES_SID,
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID,
                        ServerServicesSids.IP_ADDRESS_PROPERTIES_SID,
                        ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID,
                        ServerServicesSids.GROUP_SERVICE_SID,
                        ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                        ServerServicesSids.VIPTELA_BFD_MANAGER_SID,
                        ServerServicesSids.CLOUD_ON_RAMP_MANAGER_SID,
                        ServerServicesSids.CUSTOM_OID_POLLING_RESULTS_MANAGER_SID,
                        ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID,
                        ServerServicesSids.WAN_SERVICE_SID,
                        ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID,
                        ServerServicesSids.LAYER_2_QOS_MANAGER_SID,
                        ServerServicesSids.ALERTING_STORAGE_MANAGER_SID,
                        ServerServicesSids.SITE_MANAGER_SID,
                        ServerServicesSids.ENTITY_STATUS_MANAGER_SID,
                        ServerServicesSids.ALERT_DEFINITION_MANAGER_SID,
                        ServerServicesSids.APIC_EM_MANAGER_SID,
                        ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID,
                        ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        ServerServicesSids.LAN_REPORT_SERVICE_SID,
                        ServerServicesSids.MONGO_BURSTABLE_RATE_REPORT_MANAGER_SID,
                        ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID,
                        ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID,
                        ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                        ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID,
                        ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID,
                        ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID,
                        ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
                        ServerServicesSids.FLEX_SEARCH_RESOLVER_SID,
                        ServerServicesSids.WAN_CAPACITY_PLANNING_THRESHOLD_MANAGER_SID,
                        ServerServicesSids.TIME_FILTER_RESOLVER_SID,
                        ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID,
                        ServerServicesSids.CAPACITY_SERVICE_SID,
                        ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID,
                        ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID,
                        ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID,
                        ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID,
                        ServerServicesSids.TIME_RANGE_RESTRICTION_MANAGER_SID,
                        ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID
                ),

                sids(
                        ServerServicesSids.REPORTS_FACTORY_SID
                )
        );
    }

    /**
     * Works in three phases: fetch every dependency, construct helpers and factories in the order
     * their constructor arguments require, then register the finished aggregate.
     */
    @Override
    public void doStart(BundleContext context) throws Exception {
        // Fetched first because several later steps read sub-services from it rather than from the
        // registry: the NF service, the site resolver and country lookup, and the IPSLA report and
        // system test services.
        RemoteServerServices remoteServerServices = get(ServerServicesSids.REMOTE_SERVER_SERVICES_SID);
        SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
        ViptelaSlaClassManager slaClassManager = get(ServerServicesSids.VIPTELA_SLA_CLASS_MANAGER_SID);
        ReplicateIpAddressProperties replicateIpAddressProperties = get(ServerServicesSids.IP_ADDRESS_PROPERTIES_SID);
        ServerBusinessHoursManager serverBusinessHoursManager = get(ServerServicesSids.SERVER_BUSINESS_HOURS_MANAGER_SID);
        GroupService groupService = get(ServerServicesSids.GROUP_SERVICE_SID);
        HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        ViptelaBfdManager viptelaBfdManager = get(ServerServicesSids.VIPTELA_BFD_MANAGER_SID);
        CloudOnrampManager cloudOnrampManager = get(ServerServicesSids.CLOUD_ON_RAMP_MANAGER_SID);
        CustomOidPollingResultsRetrievalManager customOidPollingResultsRetrievalManager = get(ServerServicesSids.CUSTOM_OID_POLLING_RESULTS_MANAGER_SID);
        ServerCustomOidPollingConfigurationManager customOidPollingConfigurationManager = get(ServerServicesSids.CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID);
        Layer2QosManager layer2QosManager = get(ServerServicesSids.LAYER_2_QOS_MANAGER_SID);
        // ALERTING_STORAGE_MANAGER_SID is read again further down as an AlertRetrievalManager, so
        // the object under this id serves both types. This view goes to the alert report query
        // manager, and the retrieval view goes to the QoS factory.
        ServerAlertRetrievalAndUserStatusManager serverAlertRetrievalAndUserStatusManager = get(ServerServicesSids.ALERTING_STORAGE_MANAGER_SID);
        SitesManager sitesManager = get(ServerServicesSids.SITE_MANAGER_SID);
        AlertDefinitionManager alertDefinitionManager = get(ServerServicesSids.ALERT_DEFINITION_MANAGER_SID);
        // Typed as the concrete ApicEmManagerImpl rather than an interface; it is handed to the
        // QoS and status-health factories together with the APIC-EM config manager.
        ApicEmManagerImpl apicEmManager = get(ServerServicesSids.APIC_EM_MANAGER_SID);
        EntityStatusManager entityStatusManager = get(ServerServicesSids.ENTITY_STATUS_MANAGER_SID);
        ApicEmConfigManager apicEmConfigManager = get(ServerServicesSids.APIC_EM_CONFIG_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        LanReportService lanReportService = get(ServerServicesSids.LAN_REPORT_SERVICE_SID);
        MongoBurstableRateCacheManager mongoBurstableRateCacheManager = get(ServerServicesSids.MONGO_BURSTABLE_RATE_REPORT_MANAGER_SID);
        ServerLicensePropertiesService serverLicensePropertiesService = get(ServerServicesSids.SERVER_LICENSE_PROPERTIES_SERVICE_SID);
        PortAssignmentsManager portAssignmentsManager = get(ServerServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
        UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        // Also typed as a concrete class; only the flow factory receives it.
        ApplicationGroupPropertiesImpl appGroupProperties = get(ServerServicesSids.APPLICATION_GROUP_PROPERTIES_SID);
        CustomApplicationResolver customApplicationResolver = get(ServerServicesSids.CUSTOM_APPLICATION_RESOLVER_SID);
        NFDisplayFilterServerManager displayFilterManager = get(ServerServicesSids.NF_DISPLAY_FILTER_SERVER_MANAGER_SID);
        FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);
        FlexSearchStringDeviceResolver flexSearchStringDeviceResolver = get(ServerServicesSids.FLEX_SEARCH_RESOLVER_SID);
        WanCapacityPlanningThresholdManager thresholdManager = get(ServerServicesSids.WAN_CAPACITY_PLANNING_THRESHOLD_MANAGER_SID);
        TimeFilterResolver timeFilterResolver = get(ServerServicesSids.TIME_FILTER_RESOLVER_SID);
        AnalyticsChannelManager analyticsChannelManager = get(ServerServicesSids.ANALYTICS_CHANNEL_MANAGER_SID);
        // Not a registry lookup: the NF service is taken from remoteServerServices, and only the
        // flow report factory uses it.
        NFService nfService = remoteServerServices.getNFService();
        // Same id as the status manager fetched above, viewed through a second type for the QoS
        // factory.
        AlertRetrievalManager alertRetrievalManager = get(ServerServicesSids.ALERTING_STORAGE_MANAGER_SID);
        AnalyticsReportService analyticsReportService = get(ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(ServerServicesSids.SERVER_TO_NODE_SETTINGS_SID);
        CapacityService capacityService = get(ServerServicesSids.CAPACITY_SERVICE_SID);
        ServerAlertingRegistrationManager serverAlertingRegistrationManager = get(ServerServicesSids.ALERTING_REGISTRATION_MANAGER_SID);
        TimeRangeRestrictionManager timeRangeRestrictionManager = get(ServerServicesSids.TIME_RANGE_RESTRICTION_MANAGER_SID);
        ApplicationGroupsManager applicationGroupsManager = get(ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID);

        // Application groups feed a flex filter resolver, which the adapter below wraps. That one
        // adapter instance goes to the filter service and to the analytics, flow and testing
        // factories, so all four translate flex search expressions through the same resolver.
        ApplicationGroupFlexFilterResolver appGroupFlexResolver = new ApplicationGroupFlexFilterResolver(applicationGroupsManager);
        AnalyticsFlexSearchExpressionAdapter expressionAdapter = new AnalyticsFlexSearchExpressionAdapter(appGroupFlexResolver);
        // Built from the hierarchy model; only the analytics report factory receives it.
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyModel);
        // A single instance is shared by all eight sub-factories built below: analytics, flow,
        // QoS, Viptela, IPSLA, alert, status-health and testing. It must exist before any of them
        // is constructed.
        QueryParameterInputOptionsManager queryParameterInputOptionsManager = new QueryParameterInputOptionsManager(remoteServerServices, userDefinedEntityProperties, customOidPollingConfigurationManager, slaClassManager, configManager, hierarchyModel);
        // Needed by both the building service and the analytics report factory, so it is
        // constructed before either of them.
        AnalyticsReportFilterService analyticsReportFilterService = new AnalyticsReportFilterService(userAccountManager, historicalDeviceInfoService, configManager, wanService, flexFilterEvaluator, hierarchyModel, expressionAdapter);
        // The site resolver and country lookup come from the NF server services reached through
        // remoteServerServices, not from ids in the constructor list.
        AnalyticsReportFormattingService analyticsReportFormattingService = new AnalyticsReportFormattingService(historicalDeviceInfoService, hierarchyModel, userDefinedEntityProperties, serverBusinessHoursManager, remoteServerServices.getNfServerServices().getSiteResolver(), remoteServerServices.getNfServerServices().getCountryLookup());
        // Takes the same user account, historical device, config and WAN services as the filter
        // service, but no flex evaluator or expression adapter.
        AnalyticsDeviceResolver analyticsDeviceResolver = new AnalyticsDeviceResolver(userAccountManager, historicalDeviceInfoService, configManager, wanService);
        // Combines the analytics report service with the filter, formatting and device resolver
        // helpers above; the flow factory is its only consumer here.
        AnalyticsReportBuildingService analyticsReportBuildingService = new AnalyticsReportBuildingServiceImpl(analyticsReportService, analyticsReportFilterService, analyticsReportFormattingService, analyticsDeviceResolver);
        // Has to be built before the flow and testing factories, because both take it as a
        // constructor argument and so embed this same instance.
        AnalyticsReportFactory analyticsReportFactory = new AnalyticsReportFactory(queryParameterInputOptionsManager, analyticsReportService, analyticsReportFilterService,analyticsReportFormattingService, userDefinedEntityProperties, sitesManager, historicalDeviceInfoService, configManager, expressionAdapter, applicationGroupsManager, serverLicensePropertiesService, interfaceResourceFactory);
        // The flow factory receives the whole analytics chain: the building service, the channel
        // manager, the analytics factory and the shared expression adapter. It also gets the
        // display filter manager and the NF service that no other factory except QoS shares.
        FlowReportFactory flowReportsFactory = new FlowReportFactory(remoteServerServices, configManager, historicalDeviceInfoService, nfService, displayFilterManager, wanService, userDefinedEntityProperties, replicateIpAddressProperties, serverBusinessHoursManager, groupService, queryParameterInputOptionsManager, sitesManager, serverLicensePropertiesService, portAssignmentsManager, userAccountManager, appGroupProperties, customApplicationResolver, flexFilterEvaluator, capacityService, serverAlertingRegistrationManager, analyticsReportBuildingService, analyticsChannelManager, analyticsReportFactory, timeRangeRestrictionManager, expressionAdapter);
        // The QoS factory has the largest dependency set and is the only one given several
        // services. These include the layer-2 QoS manager, entity status manager, LAN report
        // service, burstable rate cache, capacity threshold manager, time filter resolver, alert
        // retrieval view, server-to-node settings and custom OID results manager. Arguments are
        // positional, so their order must follow the constructor.
        QosReportFactory qosReportFactory = new QosReportFactory(remoteServerServices, userDefinedEntityProperties, configManager, hierarchyModel, serverBusinessHoursManager, groupService, displayFilterManager, wanService, customOidPollingResultsRetrievalManager,
                customOidPollingConfigurationManager, queryParameterInputOptionsManager, layer2QosManager, entityStatusManager, sitesManager, lanReportService, historicalDeviceInfoService, apicEmManager, apicEmConfigManager, mongoBurstableRateCacheManager, portAssignmentsManager, userAccountManager, flexFilterEvaluator, flexSearchStringDeviceResolver, thresholdManager, timeFilterResolver, alertRetrievalManager, serverToNodeSettingsService, capacityService, timeRangeRestrictionManager);

        // The only factory given the BFD and cloud onramp managers; the SLA class manager also
        // went into the query parameter options manager above.
        ViptelaReportFactory viptelaReportFactory = new ViptelaReportFactory(viptelaBfdManager, cloudOnrampManager, slaClassManager, userDefinedEntityProperties, configManager, historicalDeviceInfoService, groupService, flexFilterEvaluator, queryParameterInputOptionsManager);
        // Both IPSLA services come from remoteServerServices rather than from the registry.
        IpslaReportFactory ipslaReportFactory = new IpslaReportFactory(remoteServerServices.getIpslaReportService(), queryParameterInputOptionsManager, remoteServerServices.getIpslaSystemTestService(), userDefinedEntityProperties, flexSearchStringDeviceResolver, configManager, hierarchyModel);
        // Created only to feed the alert report factory; the alert definition manager is passed to
        // both this manager and that factory.
        AlertReportQueryManager alertReportQueryManager = new AlertReportQueryManager(serverAlertRetrievalAndUserStatusManager, userDefinedEntityProperties, alertDefinitionManager, configManager, wanService, remoteServerServices);
        AlertReportFactory alertReportFactory = new AlertReportFactory(alertReportQueryManager, queryParameterInputOptionsManager, flexFilterEvaluator, alertDefinitionManager);
        // Shares the APIC-EM manager and config manager with the QoS factory and adds the sites
        // manager.
        StatusHealthReportFactory statusHealthReportFactory = new StatusHealthReportFactory(apicEmManager, remoteServerServices, userDefinedEntityProperties, configManager, queryParameterInputOptionsManager, sitesManager, apicEmConfigManager);
        // Reuses the analytics factory and expression adapter built above instead of creating its
        // own analytics chain.
        TestingReportFactory testingReportFactory = new TestingReportFactory(serverLicensePropertiesService, queryParameterInputOptionsManager, analyticsReportFactory, expressionAdapter);
        // Aggregates the eight factories in positional order. The analytics factory is a direct
        // member here and is also held inside the flow and testing factories.
        reportFactory = new ReportFactory(qosReportFactory, flowReportsFactory, viptelaReportFactory, ipslaReportFactory, alertReportFactory, statusHealthReportFactory, analyticsReportFactory, testingReportFactory);

        // Registered last, so the published factory already has every sub-factory wired in.
        register(reportFactory, ServerServicesSids.REPORTS_FACTORY_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only clears the field; none of the factories or helpers built in doStart receives a
        // shutdown call here.
        reportFactory = null;
    }
}
