/*
 * Assembles and registers the analytics top-insights service. doStart reads eight required
 * services and builds several helpers from them: a flex-search expression adapter, a report filter
 * service, a device-interface resolver and two report request creators. It passes these, with the
 * report service, into AnalyticsTopInsightsServiceImpl, which is registered under
 * ANALYTICS_TOP_INSIGHTS_SERVICE_SID. doStop only drops the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.analytics.AnalyticsApplicationThresholdReportRequestCreator;
import com.melritix.lanet.server.analytics.AnalyticsFlexSearchExpressionAdapter;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.AnalyticsSnmpBandwidthInsightReportRequestCreator;
import com.melritix.lanet.server.analytics.AnalyticsTopInsightsServiceImpl;
import com.melritix.lanet.server.analytics.ApplicationGroupFlexFilterResolver;
import com.melritix.lanet.server.analytics.DeviceInterfaceResolver;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AnalyticsTopInsightsServiceActivator extends AutoBundleActivator {

    private AnalyticsTopInsightsServiceImpl topInsightsService;

    public AnalyticsTopInsightsServiceActivator() {
        // Each SID in the first list is fetched with get in doStart, and the second list names the
        // one service registered.
        super(sids(
                ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID,
                ServerServicesSids.USER_ACCOUNT_MANAGER_SID,
                ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                ServerServicesSids.CONFIG_MANAGER_SID,
                ServerServicesSids.WAN_SERVICE_SID,
                ServerServicesSids.FLEX_FILTER_EVALUATOR_SID,
                ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID,
                ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID),
                sids(ServerServicesSids.ANALYTICS_TOP_INSIGHTS_SERVICE_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AnalyticsReportService analyticsReportService = get(ServerServicesSids.ANALYTICS_REPORT_SERVICE_SID);
        UserAccountManager userAccountManager = get(ServerServicesSids.USER_ACCOUNT_MANAGER_SID);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(ServerServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        SdfConfigManager configManager = get(ServerServicesSids.CONFIG_MANAGER_SID);
        WanService wanService = get(ServerServicesSids.WAN_SERVICE_SID);
        FlexFilterEvaluator flexFilterEvaluator = get(ServerServicesSids.FLEX_FILTER_EVALUATOR_SID);
        HierarchyMonitorModel hierarchyModel = get(ServerServicesSids.HIERARCHY_MONITOR_MODEL_SID);
        ApplicationGroupsManager applicationGroupsManager = get(ServerServicesSids.APPLICATION_GROUPS_MANAGER_SID);
        // ApplicationGroupsManager feeds two paths: the flex-filter resolver inside this adapter
        // and the application threshold request creator further down.
        AnalyticsFlexSearchExpressionAdapter expressionAdapter = new AnalyticsFlexSearchExpressionAdapter(new ApplicationGroupFlexFilterResolver(applicationGroupsManager));
        // Takes six fetched services plus the adapter; hierarchyModel and
        // historicalDeviceInfoService are reused by the device interface resolver on the next
        // line.
        AnalyticsReportFilterService analyticsReportFilterService = new AnalyticsReportFilterService(userAccountManager, historicalDeviceInfoService, configManager, wanService, flexFilterEvaluator, hierarchyModel, expressionAdapter);
        DeviceInterfaceResolver deviceInterfaceResolver = new DeviceInterfaceResolver(hierarchyModel, historicalDeviceInfoService);

        AnalyticsApplicationThresholdReportRequestCreator applicationReportRequestCreator =
                new AnalyticsApplicationThresholdReportRequestCreator(applicationGroupsManager);
        // The SNMP bandwidth request creator reaches device data only through
        // deviceInterfaceResolver.
        AnalyticsSnmpBandwidthInsightReportRequestCreator snmpReportRequestCreator =
                new AnalyticsSnmpBandwidthInsightReportRequestCreator(deviceInterfaceResolver);
        // Every collaborator built above ends up inside this one instance, which is then
        // registered as is.
        topInsightsService = new AnalyticsTopInsightsServiceImpl(analyticsReportService, analyticsReportFilterService, applicationReportRequestCreator, snmpReportRequestCreator);
        register(topInsightsService, ServerServicesSids.ANALYTICS_TOP_INSIGHTS_SERVICE_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only the reference is cleared; no close or unregister call is made here.
        topInsightsService = null;
    }
}
