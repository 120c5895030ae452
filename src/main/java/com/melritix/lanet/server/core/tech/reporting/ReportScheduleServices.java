/*
 * Bundles the twenty-three collaborators that scheduled report jobs need into one holder, so they
 * can be passed around as a single argument instead of a long parameter list. Each collaborator is
 * supplied once through the constructor and kept in a final field. The getters hand back those
 * same stored references. ReportScheduleJob receives an instance through setServices and, in the
 * code shown, reads two things from it: the config manager, which supplies the report schedule for
 * daily and weekly date ranges, and the file locations, which are used to build each report's
 * dated output directory. No field changes after construction, so one instance can be shared by
 * every job that is given it.
 */
package com.melritix.lanet.server.core.tech.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.lan.LanReportService;
import com.melritix.lanet.commons.core.lan.LanService;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;
import com.melritix.lanet.commons.remote.service.QosReportService;
import com.melritix.lanet.commons.remote.service.RoutingService;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;
import com.melritix.lanet.server.core.scheduler.JobScheduler;

/**
 * Stores the services needed for scheduling the reports.
 *
 * This allows all the services to be passed around without
 * having to overload the method signatures all the time.
 *
 */
public class ReportScheduleServices {

    /**
     * Kept under its server-side type, but getLicensePropertiesService exposes it only as the
     * broader LicensePropertiesService.
     */
    private final ServerLicensePropertiesService serverLicensePropertiesService;
    /**
     * Source of the ReportSchedule whose start and end times set the daily range in
     * ReportScheduleJob.configureReportDate, and which is also passed whole to the weekly range
     * helpers.
     */
    private final SdfConfigManager configManager;
    private final JobScheduler scheduler;
    private final NFService nfService;
    private final IpslaReportService ipslaReportService;
    /**
     * The one collaborator the constructor never passes to ValidationUtils.checkNull, so its value
     * is stored exactly as given.
     */
    private final RoutingService routingService;
    /**
     * Combined by ReportScheduleJob.getBaseOutputDirectory with a technology name and the year,
     * one-based month and day of the report's end date to locate the dated report folder.
     */
    private final FileLocations fileLocations;
    private final CustomApplicationResolver customApplicationResolver;
    private final PortAssignmentsManager portAssignmentsManager;
    private final ReportEmailNotifier emailNotifier;
    private final QosReportService qosService;
    /**
     * Backs both getHierarchyMonitor and getHierarchyMonitorModel.
     */
    private final HierarchyMonitorModel hierarchyMonitor;
    /**
     * Typed to QosChartDataEvent, so this holder can only carry a query service for that event
     * type.
     */
    private final DataStreamQueryService<QosChartDataEvent> dataService;
    private final QosQueryEngine queryEngine;
    private final LanReportService lanReportService;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final LanService lanService;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final TimeService timeService;
    private final WanService wanService;
    private final CapacityService capacityService;
    private final IpAddressProperties ipAddressProperties;
    private final NFDisplayFilterServerManager displayFilterManager;

    /**
     * Callers must follow this parameter order, which differs from the field order:
     * serverLicensePropertiesService comes near the end, and wanService and capacityService come
     * last.
     */
    public ReportScheduleServices(SdfConfigManager configManager,
                                  JobScheduler scheduler,
                                  NFService nfService,
                                  IpslaReportService ipslaReportService,
                                  RoutingService routingService,
                                  FileLocations fileLocations,
                                  CustomApplicationResolver customApplicationResolver,
                                  PortAssignmentsManager portAssignmentsManager,
                                  ReportEmailNotifier emailNotifier,
                                  QosReportService qosService,
                                  HierarchyMonitorModel hierachyMonitor,
                                  DataStreamQueryService<QosChartDataEvent> dataService,
                                  QosQueryEngine queryEngine,
                                  LanReportService lanReportService,
                                  HistoricalDeviceInfoService historicalDeviceInfoService,
                                  LanService lanService,
                                  UserDefinedEntityProperties userDefinedEntityProperties,
                                  TimeService timeService,
                                  ServerLicensePropertiesService serverLicensePropertiesService,
                                  IpAddressProperties ipAddressProperties,
                                  NFDisplayFilterServerManager displayFilterManager,
                                  WanService wanService,
                                  CapacityService capacityService) {
        // Twenty-two of the twenty-three arguments are passed to ValidationUtils.checkNull,
        // starting with wanService, before any field is assigned. routingService is the only
        // argument left out.
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(scheduler);
        ValidationUtils.checkNull(nfService);
        ValidationUtils.checkNull(ipslaReportService);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(emailNotifier);
        ValidationUtils.checkNull(qosService);
        ValidationUtils.checkNull(hierachyMonitor);
        ValidationUtils.checkNull(dataService);
        ValidationUtils.checkNull(queryEngine);
        ValidationUtils.checkNull(lanReportService);
        ValidationUtils.checkNull(lanService);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(serverLicensePropertiesService);
        ValidationUtils.checkNull(ipAddressProperties);
        ValidationUtils.checkNull(displayFilterManager);
        ValidationUtils.checkNull(capacityService);


        // Plain one-to-one assignment, with no wrapping or copying, so each getter returns the
        // caller's own object.
        this.configManager = configManager;
        this.scheduler = scheduler;
        this.nfService = nfService;
        this.ipslaReportService = ipslaReportService;
        this.routingService = routingService;
        this.fileLocations = fileLocations;
        this.customApplicationResolver = customApplicationResolver;
        this.portAssignmentsManager = portAssignmentsManager;
        this.emailNotifier = emailNotifier;
        this.qosService = qosService;
        // The parameter spelled hierachyMonitor is stored in the field hierarchyMonitor.
        this.hierarchyMonitor = hierachyMonitor;
        this.dataService = dataService;
        this.queryEngine = queryEngine;
        this.lanReportService = lanReportService;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.lanService = lanService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.timeService = timeService;
        this.serverLicensePropertiesService = serverLicensePropertiesService;
        this.ipAddressProperties = ipAddressProperties;
        this.displayFilterManager = displayFilterManager;
        this.wanService = wanService;
        this.capacityService = capacityService;
    }

    public WanService getWanService() {
        return wanService;
    }

    /**
     * ReportScheduleJob calls getReportSchedule on the result each time it configures report
     * dates, so schedule changes held by the manager reach the next run.
     */
    public SdfConfigManager getConfigManager() {
        return this.configManager;
    }

    public JobScheduler getScheduler() {
        return this.scheduler;
    }

    public NFService getNfService() {
        return this.nfService;
    }

    public IpslaReportService getIpslaReportService() {
        return this.ipslaReportService;
    }

    /**
     * Named for routing reports, but it returns the routingService field, the only argument that
     * skipped the constructor's null check.
     */
    public RoutingService getRoutingReportService() {
        return this.routingService;
    }

    /**
     * Used when building report output directories; every report date path starts from these
     * locations.
     */
    public FileLocations getFileLocations() {
        return this.fileLocations;
    }

    public CustomApplicationResolver getCustomApplicationResolver() {
        return this.customApplicationResolver;
    }

    public PortAssignmentsManager getPortAssignmentsManager() {
        return this.portAssignmentsManager;
    }

    public ReportEmailNotifier getEmailNotifier() {
        return this.emailNotifier;
    }

    public QosReportService getQosService() {
        return this.qosService;
    }

    public HierarchyMonitorModel getHierarchyMonitor() {
        return this.hierarchyMonitor;
    }

    public DataStreamQueryService<QosChartDataEvent> getDataService() {
        return this.dataService;
    }

    public QosQueryEngine getQueryEngine() {
        return this.queryEngine;
    }

    public LanReportService getLanReportService() {
        return this.lanReportService;
    }

    public HistoricalDeviceInfoService getHistoricalDeviceInfoService() {
        return this.historicalDeviceInfoService;
    }

    public LanService getLanService() {
        return this.lanService;
    }

    public UserDefinedEntityProperties getUserDefinedEntityProperties() {
        return this.userDefinedEntityProperties;
    }

    public TimeService getTimeService() {
        return this.timeService;
    }

    /**
     * Returns the same object as getHierarchyMonitor.
     */
    public HierarchyMonitorModel getHierarchyMonitorModel() {
        return this.hierarchyMonitor;
    }

    /**
     * Widens the stored ServerLicensePropertiesService to the LicensePropertiesService interface,
     * which the assignment-compatible return type allows.
     */
    public LicensePropertiesService getLicensePropertiesService() {
        return this.serverLicensePropertiesService;
    }

    public IpAddressProperties getIpAddressProperties() {
        return ipAddressProperties;
    }

    public NFDisplayFilterServerManager getDisplayFilterManager() {
        return displayFilterManager;
    }

    /**
     * Like every getter above, this returns the instance given to the constructor rather than a
     * copy.
     */
    public CapacityService getCapacityService() {
        return capacityService;
    }
}
