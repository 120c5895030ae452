/*
 * Bundles the server-side services that node-level code needs into one object, so they travel as a
 * single argument instead of a long parameter list. The constructor receives every dependency,
 * passes all but one of them through ValidationUtils.checkNull, and stores each in a final field.
 * The getters then hand back those same instances for the life of the holder, so every caller
 * shares them. Two getters return a sub-object fetched from a held service on each call, and one
 * field, the performance info service, is created here rather than passed in.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.ip.IpAddressNameResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusManager;
import com.melritix.lanet.remote.service.LiveActionPerformanceInfoServiceImpl;
import com.melritix.lanet.server.core.alerts.AlertsServerConfigManager;
import com.melritix.lanet.server.core.businesshours.ServerBusinessHoursManager;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.scheduler.JobScheduler;
import com.melritix.lanet.server.core.sdaccess.SdAccessManager;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigService;
import com.melritix.lanet.server.core.userid.UserIdManager;

/**
 * Nothing changes after construction: every field is final and assigned exactly once, and there
 * are no setters. Swapping a service therefore means building a new holder with the replacement
 * passed to the constructor.
 */
public class NFServerServices {

    // execution context
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final TimeService timeService;
    private final HierarchyMonitorModel hierarchyModel;
    private final SdfConfigManager configManager;
    private final FileLocations fileLocations;
    private final NFDisplayFilterServerManager displayFilterManager;
    private final JobScheduler jobScheduler;
    private final CountryLookup countryLookup;
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final FlowCollectorBufferStatusManager flowCollectorBufferStatusManager;
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    private final ColorsService colorsService;
    private final AlertsServerConfigManager alertsServerConfigManager;

    /**
     * Built by this class with the no-argument constructor of the implementation rather than
     * injected. Each holder owns its own instance, and this is the one dependency a caller cannot
     * supply.
     */
    private final LiveActionPerformanceInfoService performanceInfo = new LiveActionPerformanceInfoServiceImpl();
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SiteResolver siteResolver;
    private final ServerNodeDistributionService serverNodeDistributionService;

    private final ServerFlowLongTermReportConfigService serverFlowLongTermReportConfigService;
    /**
     * Keyed store mapping ApplicationGroupKey to ApplicationGroupDefinition. The instance passed
     * to the constructor is the one every caller of getAppGroupProperties receives.
     */
    private final KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties;
    private final NodeManager nodeManager;
    private final UserAccountManager userAccountManager;
    private final ServerBusinessHoursManager serverBusinessHoursManager;
    private final GroupService groupService;
    private final UserIdManager userIdManager;
    private final PxGridSessionStorageManager pxGridSessionStorageManager;
    private final WanService wanService;
    private final FlexFilterEvaluator flexFilterEvaluator;
    private final SdAccessManager sdAccessManager;
    private final IpAddressNameResolver ipAddressNameResolver;

    /**
     * Parameter order differs from the field declaration order. Adding a dependency means updating
     * the parameter list, the null checks and the assignments together, or a field may be left
     * unset or unchecked.
     */
    public NFServerServices(TimeService timeService, SdfConfigManager configManager, HierarchyMonitorModel hierarchyModel,
            HistoricalDeviceInfoService historicalDeviceInfoService, FileLocations fileLocations,
            NFDisplayFilterServerManager displayFilterManager, JobScheduler jobScheduler,
            CustomApplicationResolver customApplicationResolver, PortAssignmentsManager portAssignmentsManager,
            FlowCollectorBufferStatusManager flowCollectorBufferStatusManager, IpAddressProperties ipAddressProperties,
            CountryLookup countryLookup, ServerLicensePropertiesService serverLicensePropertiesService,
            ColorsService colorsService,
            AlertsServerConfigManager alertsServerConfigManager, UserDefinedEntityProperties userDefinedEntityProperties,
            SiteResolver siteResolver, ServerNodeDistributionService serverNodeDistributionService,
            ServerFlowLongTermReportConfigService serverFlowLongTermReportConfigService,
            KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupProperties,
            NodeManager nodeManager, UserAccountManager userAccountManager,
            ServerBusinessHoursManager serverBusinessHoursManager,
            GroupService groupService, UserIdManager userIdManager,
            PxGridSessionStorageManager pxGridSessionStorageManager, WanService wanService,
            SdAccessManager sdAccessManager, IpAddressNameResolver ipAddressNameResolver,
            FlexFilterEvaluator flexFilterEvaluator) {
        // All checks run before any field is assigned, so if checkNull rejects an argument by
        // throwing, construction stops before the holder has any partly set state.
        // ipAddressProperties is the only argument that is never passed to a check, so it is
        // stored as given.
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(jobScheduler);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(flowCollectorBufferStatusManager);
        ValidationUtils.checkNull(countryLookup);
        ValidationUtils.checkNull(serverLicensePropertiesService);
        ValidationUtils.checkNull(colorsService);
        ValidationUtils.checkNull(alertsServerConfigManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(serverNodeDistributionService);
        ValidationUtils.checkNull(serverFlowLongTermReportConfigService);
        ValidationUtils.checkNull(appGroupProperties);
        ValidationUtils.checkNull(nodeManager);
        ValidationUtils.checkNull(userAccountManager);
        ValidationUtils.checkNull(serverBusinessHoursManager);
        ValidationUtils.checkNull(groupService);
        ValidationUtils.checkNull(userIdManager);
        ValidationUtils.checkNull(pxGridSessionStorageManager);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(sdAccessManager);
        ValidationUtils.checkNull(ipAddressNameResolver);
        ValidationUtils.checkNull(flexFilterEvaluator);
        this.timeService = timeService;
        this.hierarchyModel = hierarchyModel;
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.fileLocations = fileLocations;
        this.displayFilterManager = displayFilterManager;
        this.jobScheduler = jobScheduler;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.flowCollectorBufferStatusManager = flowCollectorBufferStatusManager;
        this.countryLookup = countryLookup;
        this.ipAddressProperties = ipAddressProperties;
        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.colorsService = colorsService;
        this.alertsServerConfigManager = alertsServerConfigManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.siteResolver = siteResolver;
        // Only the long-term report config service is kept, not the manager it provides. That
        // manager is fetched afresh in getLongTermReportConfigurationManager on every call rather
        // than captured here.
        this.serverFlowLongTermReportConfigService = serverFlowLongTermReportConfigService;
        this.serverNodeDistributionService = serverNodeDistributionService;
        this.appGroupProperties = appGroupProperties;
        this.nodeManager = nodeManager;
        this.userAccountManager = userAccountManager;
        this.serverBusinessHoursManager = serverBusinessHoursManager;
        this.groupService = groupService;
        this.userIdManager = userIdManager;
        this.pxGridSessionStorageManager = pxGridSessionStorageManager;
        this.wanService = wanService;
        this.sdAccessManager = sdAccessManager;
        this.ipAddressNameResolver = ipAddressNameResolver;
        this.flexFilterEvaluator = flexFilterEvaluator;
    }

    public UserDefinedEntityProperties getUserDefinedEntityProperties() {
        return userDefinedEntityProperties;
    }

    public SiteResolver getSiteResolver() {
        return siteResolver;
    }

    public TimeService getTimeService() {
        return timeService;
    }

    public HierarchyMonitorModel getHierarchyMonitorModel() {
        return hierarchyModel;
    }

    public SdfConfigManager getSdfConfigManager() {
        return configManager;
    }

    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return historicalDeviceInfoService;
    }

    public NFDisplayFilterServerManager getDisplayFilterManager() {
        return displayFilterManager;
    }

    public FileLocations getFileLocations() {
        return fileLocations;
    }

    public JobScheduler getJobScheduler() {
        return jobScheduler;
    }

    public CustomApplicationResolver getCustomApplicationResolver() {
        return customApplicationResolver;
    }

    public PortAssignmentsManager getPortAssignmentsManager() {
        return portAssignmentsManager;
    }

    public FlowCollectorBufferStatusManager getFlowCollectorBufferStatusManager() {
        return flowCollectorBufferStatusManager;
    }

    public CountryLookup getCountryLookup() {
        return countryLookup;
    }

    /**
     * May return null, since its constructor argument is the only one stored without a null check.
     */
    public IpAddressProperties getIpAddressProperties() {
        return ipAddressProperties;
    }

    /**
     * Asks the license service on every call instead of caching its answer, so each caller gets
     * whatever that service returns at that moment. The license service itself has no getter here,
     * so this is the only route to it through the holder.
     */
    public LicenseFeatures getLicenseFeatures() {
        return serverLicensePropertiesService.getLicenseFeatures();
    }

    public ColorsService getColorsService() {
        return colorsService;
    }

    public AlertsServerConfigManager getAlertsServerConfigManager() {
        return alertsServerConfigManager;
    }

    /**
     * Returns the instance made at field initialization, the same object on every call.
     */
    public LiveActionPerformanceInfoService getPerformanceInfo() {
        return performanceInfo;
    }

    /**
     * Delegates on every call, as getLicenseFeatures does, so the next caller sees what the config
     * service currently returns. That config service is reachable through the holder only by way
     * of this method.
     */
    public LongTermReportConfigurationManager getLongTermReportConfigurationManager() {
        return serverFlowLongTermReportConfigService.getLongTermReportConfigurationManager();
    }

    public ServerNodeDistributionService getServerNodeDistributionService() {
        return serverNodeDistributionService;
    }

    public KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> getAppGroupProperties() {
        return appGroupProperties;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    public UserAccountManager getUserAccountManager() {
        return userAccountManager;
    }

    public ServerBusinessHoursManager getServerBusinessHoursManager() {
        return serverBusinessHoursManager;
    }

    public GroupService getGroupService() {
        return groupService;
    }

    public UserIdManager getUserIdManager() {
        return userIdManager;
    }

    public PxGridSessionStorageManager getPxGridSessionStorageManager() {
        return pxGridSessionStorageManager;
    }

    public WanService getWanService() {
        return wanService;
    }

    public SdAccessManager getSdAccessManager() {
        return sdAccessManager;
    }

    public IpAddressNameResolver getIpAddressNameResolver() {
        return ipAddressNameResolver;
    }

    public FlexFilterEvaluator getFlexFilterEvaluator() {
        return flexFilterEvaluator;
    }
}
