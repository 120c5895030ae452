/*
 * Answers questions about a requested report before it runs. It parses the category string and
 * builds a validated report package, then, for flow reports, estimates the record count, picks the
 * data source name and bin interval, and classifies the long-term storage status. Each assess
 * method first calls RecordCountEstimationUtils.extractFlowReportOrNull and returns null, or a
 * pair of nulls, for anything that is not a flow report. All methods are static and share only the
 * category stringer and the logger.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.LongTermStatus;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.core.reporting.flow.FlowReportInfoUtils;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowEntryCountRequest;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowLongTermReportConfigServiceImpl;
import com.melritix.lanet.server.rest.flow.FlowReport;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.InvalidParametersException;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.ReportCategoryStringer;
import com.melritix.lanet.server.rest.reports.ReportFactory;
import com.melritix.lanet.server.rest.reports.ReportPackageDto;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportAssessmentUtils {
    /**
     * Shared converter from category strings to ReportCategory values, used by getReportCategory.
     */
    private static final Stringer<ReportCategory> REPORT_CATEGORIES_STRINGER = new ReportCategoryStringer();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Name returned for every flow store other than the raw one; see flowStoreNameToString.
     */
    public static final String LONGTERM_FLOW_STORE = "LONGTERM_FLOW_STORE";

    public static ReportPackageDto extractReportPackageDto (
            final ReportFactory reportFactory,
            final SingleReportPojo singleReportPojo,
            final String user) throws InvalidReportCategoryException, InvalidParametersException {
        ValidationUtils.checkAllNull(
                reportFactory,
                singleReportPojo,
                user
        );

        // The category stays a string here and is converted inside the try block, so an unknown
        // category surfaces as InvalidReportCategoryException rather than as the rewrapped
        // IllegalArgumentException.
        final String reportCategory = singleReportPojo.getReportId().getCategory();

        try {
            final ReportPackageDto reportPackageDto = reportFactory.getValidatedReportWithParameters(
                    getReportCategory(reportCategory),
                    singleReportPojo.getReportId().getId(),
                    user,
                    singleReportPojo.getParameters()
            );

            return reportPackageDto;
        } catch (final IllegalArgumentException e) {
            throw new IllegalArgumentException("Unable to attempt validation: " + e.getMessage());
        }
    }

    /**
     * Turns a category string into a ReportCategory, converting the stringer's ConversionException
     * into the checked InvalidReportCategoryException with the conversion message appended.
     */
    public static ReportCategory getReportCategory (
            final String reportCategory) throws InvalidReportCategoryException {
        try {
            return REPORT_CATEGORIES_STRINGER.fromString(reportCategory);
        } catch (final ConversionException e) {
            throw new InvalidReportCategoryException("Bad category: " + e.getMessage());
        }
    }


    /**
     * Returns null for non-flow reports and also when no node supplied a count; otherwise it
     * returns the summed estimate from RecordCountEstimationUtils.
     */
    public static Long assessRecordCount(
            final ReportPackageDto reportPackageDto,
            final HistoricalDeviceInfoService historicalDeviceInfoService,
            final WanService wanService,
            final ServerNodeDistributionService serverNodeDistributionService) {
        ValidationUtils.checkNull(reportPackageDto);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(wanService);
        ValidationUtils.checkNull(serverNodeDistributionService);

        // Checking the report kind first means the request builder below cannot reach its non-flow
        // case.
        if (RecordCountEstimationUtils.extractFlowReportOrNull(reportPackageDto) == null) {
            return null;
        }

        final NodeFlowEntryCountRequest nodeFlowEntryCountRequest;

        try {
            nodeFlowEntryCountRequest = RecordCountEstimationUtils.createNodeFlowEntryCountRequestFromReportPackageDto(
                    reportPackageDto,
                    historicalDeviceInfoService,
                    wanService);
        } catch (InvalidReportCategoryException e) {
            // The checked exception is unreachable after the check above, so it is converted to an
            // unchecked one instead of being declared.
            throw new RuntimeException("Impossible, report category was already checked.");
        }

        return RecordCountEstimationUtils.estimateRecordCount(nodeFlowEntryCountRequest, serverNodeDistributionService);
    }


    /**
     * Returns the data source name and the bin interval name for a flow report; the interval name
     * is present only when the execution type is TIME_SERIES. For example, a time-series report on
     * the raw store yields ("RAW_FLOW_STORE", formatted interval), while a non-time-series report
     * on another store yields (LONGTERM_FLOW_STORE, null).
     */
    public static Pair<String, String> assessDataSourceNameAndBinInterval(
            final ReportPackageDto reportPackageDto,
            final LongTermReportConfigurationManager longTermReportConfigurationManager,
            final NFDisplayFilterServerManager nfDisplayFilterServerManager) {
        ValidationUtils.checkAllNull(
                reportPackageDto,
                longTermReportConfigurationManager,
                nfDisplayFilterServerManager);

        final Pair<String, String> FAIL = new ImmutablePair<>(null, null);
        // Both outcomes are the same (null, null) pair, so callers cannot tell an unsuitable
        // report from a failure by the result alone.
        final Pair<String, String> NOT_APPLICABLE = FAIL;

        final FlowReport<?> flowReport = RecordCountEstimationUtils.extractFlowReportOrNull(reportPackageDto);

        if (flowReport == null) {
            return NOT_APPLICABLE;
        }

        final NetFlowReportParams netFlowReportParams;

        // Invalid parameters are logged at warn level and reported as FAIL rather than thrown.
        try {
            netFlowReportParams = flowReport.getAllParamsAsReportParams();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Bad parameters for assessing data source name and bin interval.", e);
            return FAIL;
        }

        final ReportDefinition reportDefinition = flowReport.getReportResource().getReportDefinition();
        // The store depends on the long-term configuration and the display filters as well as on
        // the parameters, and the bin interval is then derived for that store.
        FlowStoreName flowStoreName = FlowReportInfoUtils.determineFlowStore(
                longTermReportConfigurationManager, nfDisplayFilterServerManager, netFlowReportParams);

        final Long binInterval = FlowReportInfoUtils.determineBinInterval(
                netFlowReportParams, reportDefinition, flowStoreName);

        final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

        // The interval is formatted even when the returned pair will not use it.
        final String binIntervalName = timeIntervalFormat.format(binInterval);

        // The == comparison relies on the parameter value being the same ChartType constant
        // instance.
        if (reportPackageDto.getRestReport().getParameterValueForTypeOrNull(QueryParameterType.EXECUTION_TYPE) == ChartType.TIME_SERIES) {
            return new ImmutablePair<>(flowStoreNameToString(flowStoreName), binIntervalName);
        } else {
            return new ImmutablePair<>(flowStoreNameToString(flowStoreName), null);
        }
    }

    /**
     * Classifies a flow report's type against the long-term configuration lists; returns null for
     * non-flow reports.
     */
    public static LongTermStatus assessLongTermStatus(
            final ReportPackageDto reportPackageDto,
            final LongTermReportConfigurationManager longTermReportConfigurationManager) {
        ValidationUtils.checkAllNull(
                reportPackageDto,
                longTermReportConfigurationManager);

        FlowReport<?> flowReport = RecordCountEstimationUtils.extractFlowReportOrNull(reportPackageDto);
        if (flowReport == null) {
            return null;
        }
        final ReportTypeDto reportTypeDto = flowReport.getReportResource().getReportDefinition().getReportType();

        // Membership in either the permanent list or the dashboard list counts as permanent;
        // Objects.equals also handles null report types.
        boolean isPermanentLongTerm = longTermReportConfigurationManager.getPermanentLongTermReportConfigs().stream().anyMatch(x -> Objects.equals(x.getReportTypeDto(), reportTypeDto));
        isPermanentLongTerm = isPermanentLongTerm || longTermReportConfigurationManager.getLongTermDashboardConfigs().stream().anyMatch(x -> Objects.equals(x.getReportTypeDto(), reportTypeDto));

        // A type is configurable when it is among the values of the static
        // USER_CONFIG_LONG_TERM_REPORTS map, and enabled when a user long-term config exists for
        // it.
        final boolean isUserLongTermConfigurable = ServerFlowLongTermReportConfigServiceImpl.USER_CONFIG_LONG_TERM_REPORTS.containsValue(reportTypeDto);
        final boolean isUserLongTermEnabled = longTermReportConfigurationManager.getUserLongTermConfigs().stream().anyMatch(x -> Objects.equals(x.getReportTypeDto(), reportTypeDto));

        LongTermStatus longTermStatus = LongTermStatus.NOT_APPLICABLE;

        // Permanent status takes precedence over any user setting; a type that is enabled by a
        // user but not configurable, or is neither, stays NOT_APPLICABLE.
        if (isPermanentLongTerm) {
            longTermStatus = LongTermStatus.PERMANENT_LONG_TERM_REPORT;
        } else if (isUserLongTermConfigurable && !isUserLongTermEnabled){
            longTermStatus = LongTermStatus.USER_LONG_TERM_REPORT_DISABLED;
        } else if (isUserLongTermConfigurable && isUserLongTermEnabled) {
            longTermStatus = LongTermStatus.USER_LONG_TERM_REPORT_ENABLED;
        }

        return longTermStatus;
    }

    /**
     * Maps RAW_FLOW_STORE to its own name and every other store to LONGTERM_FLOW_STORE.
     */
    private static String flowStoreNameToString(final FlowStoreName flowStoreName) {
        ValidationUtils.checkNull(flowStoreName);

        if (flowStoreName == FlowStoreName.RAW_FLOW_STORE) {
            return "RAW_FLOW_STORE";
        } else {
            return LONGTERM_FLOW_STORE;
        }
    }
}
