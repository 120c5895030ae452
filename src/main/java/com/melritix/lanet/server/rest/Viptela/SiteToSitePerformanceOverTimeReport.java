/*
 * Reports, for one source site and one destination site, how long each source-site
 * service-provider path spent in violation of loss, jitter and delay thresholds supplied as query
 * parameters. execute reads the time range, the two sites, the three thresholds and a violation
 * duration threshold in hours. It fetches the site-to-site performance result from the BFD manager
 * and wraps it, together with the thresholds, in a DTO. parseResults converts that DTO's map into
 * a recordset with one row per key, then formats it through a table parser. The field-name
 * constants tie createNewRecordset, the row writer and the parser schemas together.
 */
package com.melritix.lanet.server.rest.Viptela;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.PerformanceThresholdsValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ViolationDurationThresholdValidator;
import com.melritix.lanet.server.rest.qos.ThresholdReportUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.viptela.InvalidFilterException;
import com.melritix.lanet.server.viptela.ViptelaBfdDataFilter;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSiteKey;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSitePerformanceDto;
import com.melritix.lanet.server.viptela.dto.SrcSiteSpToDstSitePerformanceResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

/**
 * The typed result is the DTO built in execute; parseResults reads its performance map.
 */
public class SiteToSitePerformanceOverTimeReport extends AbstractTypedRestReport<SrcSiteSpToDstSitePerformanceDto> {

    private final ViptelaBfdManager viptelaBfdManager;

    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * These names are used as recordset field names in createNewRecordset, as keys when writing
     * rows, and as parser schema names, so all three uses must agree.
     */
    private static final String VIOLATION_DURATION = "TimeInViolationOfThreshold";
    private static final String TOTAL_TIME = "TotalTimeWithData";
    private static final String PERCENTAGE_OF_TIME_IN_VIOLATION = "PercentageOfTimeInViolation";
    private static final String LONGEST_VIOLATION_DURATION = "LongestViolationDuration";

    /**
     * Scales the value from each entry's percentage getter by 100. For example, 0.25 becomes 25.0.
     * Integer times Float unboxes to a float product.
     */
    private static final Integer PERCENTAGE_MULTIPLIER = 100;

    public SiteToSitePerformanceOverTimeReport(ViptelaBfdManager viptelaBfdManager, UserDefinedEntityProperties userDefinedEntityProperties) {

        // Each collaborator is passed to the null check separately before being stored.
        ValidationUtils.checkNull(viptelaBfdManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.viptelaBfdManager = viptelaBfdManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    protected void cancel() {
        // Do nothing; nothing complex to clean up.
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Aggregation is the only chart type, and the same list is fed to ExecutionTypeValidator.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {

        // Nine parameter types are kept in insertion order: execution type, date range, both
        // sites, the three metric thresholds and the violation duration threshold.
        final Set<QueryParameterType<?>> queryParameterTypes = new LinkedHashSet<>();
        queryParameterTypes.add(QueryParameterType.EXECUTION_TYPE);
        queryParameterTypes.add(QueryParameterType.START_DATE);
        queryParameterTypes.add(QueryParameterType.END_DATE);
        queryParameterTypes.add(QueryParameterType.SRC_SITE);
        queryParameterTypes.add(QueryParameterType.DST_SITE);
        queryParameterTypes.add(QueryParameterType.PACKET_LOSS_RATE_THRESHOLD);
        queryParameterTypes.add(QueryParameterType.JITTER_MS_THRESHOLD);
        queryParameterTypes.add(QueryParameterType.DELAY_MS_THRESHOLD);
        queryParameterTypes.add(QueryParameterType.VIOLATION_DURATION_THRESHOLD);

        return queryParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {

        final List<ParameterValidator> requiredValidators = new ArrayList<>();

        requiredValidators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        requiredValidators.add(new TimeRangeValidator());
        // Source and destination each get their own SiteValidator, built with the same flags and
        // differing only in the parameter checked.
        requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, true, QueryParameterType.SRC_SITE));
        requiredValidators.add(new SiteValidator(userDefinedEntityProperties, true, true, QueryParameterType.DST_SITE));
        // Checks the loss, jitter and delay thresholds read in execute.
        requiredValidators.add(new PerformanceThresholdsValidator());
        requiredValidators.add(new ViolationDurationThresholdValidator());

        return requiredValidators;
    }

    @Override
    protected SrcSiteSpToDstSitePerformanceDto execute() {
        final Date startTime = getValue(QueryParameterType.START_DATE);
        final Date endTime = getValue(QueryParameterType.END_DATE);

        final String srcSite = getValue(QueryParameterType.SRC_SITE);
        final String dstSite = getValue(QueryParameterType.DST_SITE);

        final Integer packetLossRateThreshold = getValue(QueryParameterType.PACKET_LOSS_RATE_THRESHOLD);
        final Long jitterMsThreshold = getValue(QueryParameterType.JITTER_MS_THRESHOLD);
        final Long delayMsThreshold = getValue(QueryParameterType.DELAY_MS_THRESHOLD);
        // The threshold arrives as a whole number of hours, read through intValue. For example, 4
        // becomes a four-hour Duration.
        final int violationDurationThresholdHours = getValue(QueryParameterType.VIOLATION_DURATION_THRESHOLD).intValue();
        final Duration violationDurationThreshold = Duration.ofHours(violationDurationThresholdHours);

        // Only the source site goes on the source side and only the destination site on the
        // destination side; unlike the site-pair details report, the two are not swapped into both
        // sides.
        final ViptelaBfdDataFilter filter = ViptelaReportHelperUtils.createFilter(srcSite, null, dstSite, null, null);

        try {
            // The date range is passed as epoch milliseconds.
            final SrcSiteSpToDstSitePerformanceResult srcSiteSpToDstSitePerformanceResult =
                    viptelaBfdManager.getSiteToSitePerformanceResult(startTime.getTime(), endTime.getTime(), filter);
            // The raw result and all four thresholds go into the DTO, whose entries supply the
            // violation times and percentages written to the recordset.
            return new SrcSiteSpToDstSitePerformanceDto(srcSiteSpToDstSitePerformanceResult, packetLossRateThreshold,
                                                        jitterMsThreshold, delayMsThreshold, violationDurationThreshold);
        } catch (InvalidFilterException e) {
            // A filter the sites cannot resolve is returned as 400 Bad Request, any other failure
            // as 500 Internal Server Error, each with the exception message.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        } catch (Exception e) {
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage(), e.getMessage(), HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    /**
     * Writes one recordset row per key of the DTO's performance map, filling fields by name rather
     * than by position.
     */
    private Recordset convertDtoToRecordset(SrcSiteSpToDstSitePerformanceDto srcSiteSpToDstSitePerformanceDto) {

        // The DTO is passed to the null check before its map is read.
        ValidationUtils.checkNull(srcSiteSpToDstSitePerformanceDto);

        final Recordset recordset = createNewRecordset();
        final RecordWriter recordWriter = recordset.createAppender();

        final Map<SrcSiteSpToDstSiteKey, SrcSiteSpToDstSitePerformanceDto.SiteToSiteAvailabilityEntry> siteToSiteAvailabilityEntryMap =
                srcSiteSpToDstSitePerformanceDto.getSrcSiteSpToDstSitePerformanceMap();

        // Rows appear in the map's own iteration order; each key's entry is then looked up with
        // get.
        for (SrcSiteSpToDstSiteKey srcSiteSpToDstSiteKey : siteToSiteAvailabilityEntryMap.keySet()) {
            final String srcSite = srcSiteSpToDstSiteKey.getSourceSite();
            final String srcSp = srcSiteSpToDstSiteKey.getServiceProvider();
            final String dstSite = srcSiteSpToDstSiteKey.getDestinationSite();

            final SrcSiteSpToDstSitePerformanceDto.SiteToSiteAvailabilityEntry fieldsEntry = siteToSiteAvailabilityEntryMap.get(srcSiteSpToDstSiteKey);

            final Long violationDuration = fieldsEntry.getViolationDuration();
            final Long totalTime = fieldsEntry.getTotalTime();
            // Stored as a percentage. For example, an entry value of 0.1 becomes 10.0.
            final Float percentageOfTimeInViolation = PERCENTAGE_MULTIPLIER * fieldsEntry.getPercentageOfTimeInViolation();
            final Long longestViolationDuration = fieldsEntry.getLongestViolationDuration();

            // These three literal names must match the fields created in createNewRecordset and
            // the parser's key fields.
            recordWriter.setFieldValue("SrcSite", srcSite);
            recordWriter.setFieldValue("DstSite", dstSite);
            recordWriter.setFieldValue("ServiceProvider", srcSp);
            recordWriter.setFieldValue(VIOLATION_DURATION, violationDuration);
            recordWriter.setFieldValue(TOTAL_TIME, totalTime);
            recordWriter.setFieldValue(PERCENTAGE_OF_TIME_IN_VIOLATION, percentageOfTimeInViolation);
            recordWriter.setFieldValue(LONGEST_VIOLATION_DURATION, longestViolationDuration);

            // Commit adds the row before the loop moves to the next key.
            recordWriter.commit();
        }
        return recordset;
    }

    /**
     * Defines seven fields: three string identifiers, three long durations and one float
     * percentage. Any name written by convertDtoToRecordset must exist here.
     */
    public static Recordset createNewRecordset() {
        final Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef("SrcSite", "string"));
        recordset.addField(new FieldDef("DstSite", "string"));
        recordset.addField(new FieldDef("ServiceProvider", "string"));

        recordset.addField(new FieldDef(VIOLATION_DURATION, "long"));
        recordset.addField(new FieldDef(TOTAL_TIME, "long"));
        recordset.addField(new FieldDef(PERCENTAGE_OF_TIME_IN_VIOLATION, "float"));
        recordset.addField(new FieldDef(LONGEST_VIOLATION_DURATION, "long"));

        return recordset;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(SrcSiteSpToDstSitePerformanceDto result) {

        // The DTO passed in is checked for null before conversion.
        ValidationUtils.checkNull(result);

        final Recordset recordset = convertDtoToRecordset(result);

        // Add the records to the table using the Parser.
        final RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields("SrcSite", "DstSite", "ServiceProvider")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(VIOLATION_DURATION)
                                               .stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString)
                                               .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(TOTAL_TIME)
                                               .stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString)
                                               .build())
                .addFieldDisplaySchema(PERCENTAGE_OF_TIME_IN_VIOLATION, "% Time in Violation", "%")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Long>(LONGEST_VIOLATION_DURATION)
                                               .stringConverter(ThresholdReportUtils::getDurationRoundedMinutesString)
                                               .build())
                .build();

        // The recordset is parsed with rows keyed by source site, destination site and service
        // provider. The three duration columns are rendered through ThresholdReportUtils as
        // rounded-minute strings, and the percentage column gets the label "% Time in Violation"
        // and a "%" unit.
        return parser.parse(recordset);
    }
}
