/*
 * Builds the top WAN applications table for a time range, optionally narrowed to one site and a
 * flex-search string. execute turns the SITE parameter into a site id filter and hands the query
 * to a fresh TopWanApplicationsTask, sorted by bytes. parseResults then writes one recordset row
 * per returned TopologyFlowAttribute and passes the recordset to a table parser keyed by
 * application name and group. The static helpers map FlowStatus to EntityStatusIndicator, pick the
 * worst status among a flow's metrics and build the comma-separated reason text. Chart types and
 * required parameters come from a TopWanApplicationsReportResource.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.FlowStatus;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.flow.TopWanApplicationsTask;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.parameters.validators.TopWanAppReportSiteAndFlexSearchValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.ReportResource;
import com.melritix.lanet.server.rest.resources.TopWanApplicationsReportResource;
import com.melritix.lanet.server.rest.responses.topology.application.FlowDirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowNondirectionalMetrics;
import com.melritix.lanet.server.rest.responses.topology.application.FlowPerformanceMetric;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class TopWanApplicationsReport extends AbstractTypedRestReport<List<TopologyFlowAttribute>> {
    /**
     * Supplies the chart types and required parameter set this report advertises;
     * getRequiredValidators also reads its chart types.
     */
    private final ReportResource reportResource = new TopWanApplicationsReportResource();

    private final RemoteServerServices remoteServerServices;
    private final SitesManager sitesManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Unlike the three other dependencies, this one is not null-checked in the constructor and is
     * passed as-is to each TopWanApplicationsTask.
     */
    private final CapacityService capacityService;

    /**
     * Column names, used both as recordset field names in parseResults and as keys when attaching
     * display schemas, so the two uses must stay identical.
     */
    private static final String APPLICATION_NAME = "ApplicationName";
    private static final String APPLICATION_GROUP = "ApplicationGroup";
    private static final String APPLICATION_STATUS = "ApplicationStatus";
    private static final String APPLICATION_REASON = "Reason";
    private static final String APPLICATION_INPUT_BIT_RATE = "AverageInputBitRate";
    private static final String APPLICATION_OUTPUT_BIT_RATE = "AverageOutputBitRate";
    private static final String VOICE_VIDEO_PERFORMANCE = "VoiceVideoPerformance";
    private static final String APPLICATION_PERFORMANCE = "ApplicationPerformance";

    public TopWanApplicationsReport(RemoteServerServices remoteServerServices,
                                    SitesManager sitesManager,
                                    UserDefinedEntityProperties userDefinedEntityProperties,
                                    CapacityService capacityService) {
        super();
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.remoteServerServices = remoteServerServices;
        this.sitesManager = sitesManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.capacityService = capacityService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return reportResource.getSupportedChartTypes();
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return reportResource.getRequiredParameters();
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new TopWanAppReportSiteAndFlexSearchValidator());
        // Takes the same chart types returned by getSupportedChartTypes, so the accepted execution
        // types follow reportResource.
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));

        return validators;
    }

    @Override
    protected List<TopologyFlowAttribute> execute() {

        // The date parameters are turned into epoch milliseconds with getTime, the form the task
        // expects.
        final long startTimeMillis = getValue(QueryParameterType.START_DATE).getTime();
        final long endTimeMillis = getValue(QueryParameterType.END_DATE).getTime();

        final String siteIdFilter;
        final String siteName = getValue(QueryParameterType.SITE);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A missing site or the literal "All Sites (All Devices)" gives a null filter, meaning no
        // site restriction. The unspecified site maps straight to its constant id without a
        // sitesManager lookup. Any other name must resolve through sitesManager.
        if ((siteName == null) || "All Sites (All Devices)".equals(siteName)) {
            siteIdFilter = null;
        } else if (SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
            siteIdFilter = SiteConstants.UNSPECIFIED_SITE.getId();
        } else {
            Site site = sitesManager.getSiteByName(siteName);
            if (site == null) {
                // This BAD_REQUEST is thrown before the try block below, so it reaches the caller
                // as a 400 and is not rewrapped as a 500.
                throw new JsonRestApiException(Response.Status.BAD_REQUEST, "No site named " + siteName + " found", HttpRestApiBundleActivator.getApiBasePath());
            } else {
                siteIdFilter = site.getId();
            }
        }

        // A new task is built on every execution, so no query state carries over between runs.
        TopWanApplicationsTask task = new TopWanApplicationsTask(remoteServerServices, sitesManager, userDefinedEntityProperties, capacityService);
        try {
            // Results are sorted by bytes, and the username is wrapped in a LiveActionUser for the
            // query.
            return task.getTopWanApplications(new LiveActionUser(getUsername()), TotalDataSortBy.BYTE, siteIdFilter, flexSearch, startTimeMillis, endTimeMillis, false);
        } catch (Exception e) {
            // Any exception from the task becomes an INTERNAL_SERVER_ERROR carrying the exception
            // message and the full stack trace.
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR,
                    e.getMessage(), e.getMessage(), null, HttpRestApiBundleActivator.getApiBasePath(), ExceptionUtils.getStackTrace(e));
        }
    }

    @Override
    protected void cancel() {
        // no op
    }

    @Override
    protected List<AggregationResultsResource> parseResults(List<TopologyFlowAttribute> results) {
        // Defines eight fields whose order must match the positional Object[] passed to
        // setFieldValues below; adding or reordering a column means changing both.
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef(APPLICATION_NAME, "string", true));
        recordset.addField(new FieldDef(APPLICATION_GROUP, "string", true));
        recordset.addField(new FieldDef(APPLICATION_STATUS, "StatusIndicator", true));
        recordset.addField(new FieldDef(APPLICATION_REASON, "string", true));
        recordset.addField(new FieldDef(APPLICATION_INPUT_BIT_RATE, "long", true));
        recordset.addField(new FieldDef(APPLICATION_OUTPUT_BIT_RATE, "long", true));
        recordset.addField(new FieldDef(VOICE_VIDEO_PERFORMANCE, "StatusIndicator", true));
        recordset.addField(new FieldDef(APPLICATION_PERFORMANCE, "StatusIndicator", true));

        final RecordWriter appender = recordset.createAppender();

        for (TopologyFlowAttribute result : results) {

            // A null flow status falls back to NO_DATA, which is shown as NOT_APPLICABLE. Each bit
            // rate is null when that direction is missing or its value is null; otherwise it is
            // truncated to a long. getData() and getBitRate() are dereferenced without null
            // checks.
            appender.setFieldValues(new Object[]{
                    result.getName(),
                    result.getGroupName(),
                    convert(Optional.ofNullable(result.getStatus()).orElse(FlowStatus.NO_DATA)),
                    determineStatusReason(result),
                    result.getData().getIn() != null && result.getData().getIn().getBitRate().getValue() != null ? result.getData().getIn().getBitRate().getValue().longValue() : null,
                    result.getData().getOut() != null && result.getData().getOut().getBitRate().getValue() != null ? result.getData().getOut().getBitRate().getValue().longValue() : null,
                    convert(calculateWorstNetworkPerformance(result)),
                    convert(calculateWorstApplicationPerformance(result))
            });
            // Each row is committed as soon as its values are set; without commit the values would
            // not be appended as a record.
            appender.commit();
        }

        // Name and group form the row key. The three status columns render through
        // EntityStatusIndicator display names, and the bit rates are labelled bps. Group and
        // Reason get no display schema.
        final RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields(APPLICATION_NAME, APPLICATION_GROUP)
                .addFieldDisplaySchema(createIndicatorDisplaySchema(APPLICATION_STATUS))
                .addFieldDisplaySchema(APPLICATION_INPUT_BIT_RATE, "bps")
                .addFieldDisplaySchema(APPLICATION_OUTPUT_BIT_RATE, "bps")
                .addFieldDisplaySchema(createIndicatorDisplaySchema(VOICE_VIDEO_PERFORMANCE))
                .addFieldDisplaySchema(createIndicatorDisplaySchema(APPLICATION_PERFORMANCE))
                .build();

        return parser.parse(recordset);
    }

    /**
     * Maps exactly four FlowStatus values; checkNull rejects null and any other constant throws
     * IllegalArgumentException, so a new FlowStatus value needs a case here.
     */
    private static EntityStatusIndicator convert(FlowStatus flowStatus) {
        checkNull(flowStatus);

        switch (flowStatus) {
            case NO_DATA:
                return EntityStatusIndicator.NOT_APPLICABLE;
            case NORMAL:
                return EntityStatusIndicator.GOOD;
            case WARNING:
                return EntityStatusIndicator.WARNING;
            case CRITICAL:
                return EntityStatusIndicator.CRITICAL;
            default:
                throw new IllegalArgumentException("Unsupported status " + flowStatus);
        }
    }

    /**
     * Fills the ApplicationPerformance column from the bidirectional application and network delay
     * metrics.
     */
    private static FlowStatus calculateWorstApplicationPerformance(TopologyFlowAttribute topologyFlowAttribute) {
        checkNull(topologyFlowAttribute);

        return evaluateWorstCaseFlowStatus(extractApplicationPerformanceMetrics(topologyFlowAttribute));
    }

    /**
     * May return a list holding null metrics. Returns an empty list when there is no bidirectional
     * data, which evaluates to NO_DATA.
     */
    private static List<FlowPerformanceMetric> extractApplicationPerformanceMetrics(TopologyFlowAttribute topologyFlowAttribute) {
        checkNull(topologyFlowAttribute);

        final FlowNondirectionalMetrics flowNondirectionalMetrics = topologyFlowAttribute.getData().getBiDir();
        if (flowNondirectionalMetrics != null) {
            final FlowPerformanceMetric applicationDelay = flowNondirectionalMetrics.getApplicationDelay();
            final FlowPerformanceMetric networkDelay = flowNondirectionalMetrics.getNetworkDelay();

            return Arrays.asList(applicationDelay, networkDelay);
        }

        return Collections.emptyList();
    }

    /**
     * Fills the VoiceVideoPerformance column from inbound and outbound jitter and packet loss.
     */
    private static FlowStatus calculateWorstNetworkPerformance(TopologyFlowAttribute topologyFlowAttribute) {
        checkNull(topologyFlowAttribute);

        return evaluateWorstCaseFlowStatus(extractNetworkPerformanceMetrics(topologyFlowAttribute));
    }

    private static List<FlowPerformanceMetric> extractNetworkPerformanceMetrics(TopologyFlowAttribute topologyFlowAttribute) {
        checkNull(topologyFlowAttribute);

        // Either direction may be absent. The returned list always has four entries, with nulls
        // standing for metrics that are missing.
        final FlowDirectionalMetrics in = topologyFlowAttribute.getData().getIn();
        final FlowDirectionalMetrics out = topologyFlowAttribute.getData().getOut();

        final FlowPerformanceMetric inJitter = in != null ? in.getJitter() : null;
        final FlowPerformanceMetric inPacketLossRate = in != null ? in.getPktLossRate() : null;
        final FlowPerformanceMetric outJitter = out != null ? out.getJitter() : null;
        final FlowPerformanceMetric outPacketLossRate = out != null ? out.getPktLossRate() : null;

        return Arrays.asList(inJitter, inPacketLossRate, outJitter, outPacketLossRate);
    }

    /**
     * Builds the Reason column from all six metrics, application ones first. It keeps only
     * non-null metrics whose status sorts after NORMAL in FlowStatus declaration order.
     */
    private static String determineStatusReason(TopologyFlowAttribute topologyFlowAttribute) {
        checkNull(topologyFlowAttribute);

        List<FlowPerformanceMetric> allMetrics = new ArrayList<>();
        allMetrics.addAll(extractApplicationPerformanceMetrics(topologyFlowAttribute));
        allMetrics.addAll(extractNetworkPerformanceMetrics(topologyFlowAttribute));

        // distinct runs on the formatted names, so inbound and outbound jitter both in WARNING
        // produce one entry. The result is an empty string when no metric qualifies.
        return allMetrics.stream()
                .filter(Objects::nonNull)
                .filter(flowPerformanceMetric -> flowPerformanceMetric.getStatus() != null)
                .filter(flowPerformanceMetric -> FlowStatus.NORMAL.compareTo(flowPerformanceMetric.getStatus()) < 0)
                .map(TopWanApplicationsReport::generateSingleReasonString)
                .distinct()
                .collect(Collectors.joining(", "));
    }

    private static String generateSingleReasonString(FlowPerformanceMetric flowPerformanceMetric) {
        checkNull(flowPerformanceMetric);

        // Splits the metric name at camel-case boundaries and capitalizes each word, so a name
        // such as networkDelay becomes "Network Delay".
        final String[] words = StringUtils.splitByCharacterTypeCamelCase(flowPerformanceMetric.getName());
        return Stream.of(words).map(com.melritix.commons.text.StringUtils::capitalize).collect(Collectors.joining(" "));
    }

    private static FlowStatus evaluateWorstCaseFlowStatus(Collection<FlowPerformanceMetric> flowPerformanceMetrics) {
        checkNull(flowPerformanceMetrics);

        // Null metrics and null statuses are skipped. The worst status is the greatest under enum
        // compareTo, that is, the one declared last in FlowStatus. With no usable status the
        // result is NO_DATA.
        final Optional<FlowStatus> worstFlowStatus = flowPerformanceMetrics.stream()
                .filter(Objects::nonNull)
                .map(FlowPerformanceMetric::getStatus)
                .filter(Objects::nonNull)
                .max(FlowStatus::compareTo);
        return worstFlowStatus.orElse(FlowStatus.NO_DATA);
    }

    private static RecordsetFieldDisplaySchema<EntityStatusIndicator> createIndicatorDisplaySchema(String fieldName) {
        checkNull(fieldName);

        // Shows each indicator by its display name instead of its enum constant name.
        return new RecordsetFieldDisplaySchema.Builder<EntityStatusIndicator>(fieldName)
                .stringConverter(EntityStatusIndicator::getDisplayName)
                .build();
    }
}
