/*
 * Rewrites stored NetFlow time-series custom reports once at start, turning their old base filter
 * and tag filters into a flex search string. doStart reads the config manager and the user-defined
 * entity properties and runs convert. No service is registered, and doStop does nothing. Each
 * report is handled on its own, so a failing conversion is logged and skipped without stopping the
 * rest.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.netflow.report.BaseFilterConversionUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.NetFlowTimeSeriesReport;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CustomReportBaseFilterConverterActivator extends AutoBundleActivator {

    private static final Logger LOGGER = LogManager.getLogger();

    public CustomReportBaseFilterConverterActivator() {
        super(
                sids(
                        ServerServicesSids.CONFIG_MANAGER_SID,
                        ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID
                ),
                sids()
        );
    }

    @Override
    public boolean isRequestExclusiveStartLevel() {
        return true;
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final SdfConfigManager configManager = this.get(ServerServicesSids.CONFIG_MANAGER_SID);
        final UserDefinedEntityProperties properties = this.get(ServerServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        convert(configManager, properties);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }

    /**
     * For example, take three custom reports. One of another type is skipped. One whose conversion
     * throws is logged and left unchanged. One that converts to a non-empty string gets that flex
     * search string, a null base filter and null tag filters, and is then saved back through
     * setCustomReport. A report whose conversion yields an empty string is left as it was and is
     * not saved.
     */
    private static void convert(final SdfConfigManager configManager, final UserDefinedEntityProperties properties) {
        for (final CustomReport cr : configManager.getCustomReports()) {
            if (!(cr instanceof NetFlowTimeSeriesReport)) {
                continue;
            }

            final NetFlowTimeSeriesReport report = (NetFlowTimeSeriesReport) cr;
            final NetFlowReportParams params = report.getNetFlowReportParams();
            final String flexSearchString;

            try {
                flexSearchString = BaseFilterConversionUtils.convertOldFiltersToFlexFilter(properties, params, PacketErrorHandler.getDefault());
            } catch (Exception e) {
                LOGGER.error("Unable to convert old base filter to flex search string.", e);
                continue;
            }

            if (!flexSearchString.isEmpty()) {
                // Set flex search string and empty old base filter and tag filters.
                params.setFlexSearchString(flexSearchString);
                params.setBaseFilterToNull();
                params.setTagFilters(null);
                // Persist modification.
                configManager.setCustomReport(report);
            }
        }
    }

}
