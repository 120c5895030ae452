/*
 * Runs IPSLA reports through IpslaReportService and turns their aggregate results into table rows
 * for REST responses. execute(IpslaReport) queues a request, stores the queued job so that
 * cancel() can reach it, waits for the result, then checks the result against the class a subclass
 * names. parseToSummaryDataResults writes each aggregate item as one row in a recordset: fixed
 * identity columns, then columns for each metric, then counts. It then hands that recordset to a
 * table parser built from display schemas. Subclasses build the report, call execute, and pass
 * their items to the summary parser.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportRequest;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregate;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaAggregateItem;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaMetricType;
import com.melritix.lanet.commons.remote.ipsla.report.result.IpslaReportResult;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;
import com.melritix.lanet.commons.remote.service.IpslaReportService;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 *
 * Abstract class for IPSLA reports.
 *
 * @param <T> The type of results for a given report.
 */
public abstract class BaseIpslaRestReport<T extends IpslaReportResult> extends AbstractTypedRestReport<T> {

    // Adds more descriptive naming for columns
    protected static final String DEVICE_SERIAL_FIELD_NAME = "DeviceSerial";
    protected static final String EPOCH_TIME_MILLIS_FIELD_NAME = "EpochTimeMillis";
    protected static final String TEST_NAME_FIELD_NAME = "TestName";
    protected static final String METRIC_NAME_FIELD_NAME = "MetricName";
    protected static final String VALUE_FIELD_NAME = "Value";
    protected static final String DESTINATION_OR_URL_FIELD_NAME = "DestinationOrUrl";

    protected static final String TOTAL_NORMAL_FIELD_NAME = "TotalNormal";
    protected static final String TOTAL_WARNING_FIELD_NAME = "TotalWarning";
    protected static final String TOTAL_ERRORS_FIELD_NAME = "TotalErrors";
    protected static final String TOTAL_RECORDS_FIELD_NAME = "TotalRecords";

    /**
     * These suffixes go after IpslaMetricType.name() to form the names of the summary columns for
     * each metric; a metric whose name() is M yields the columns M_MIN, M_MAX and M_AVG.
     */
    protected static final String AVG_FIELD_NAME_SUFFIX = "_AVG";
    protected static final String MIN_FIELD_NAME_SUFFIX = "_MIN";
    protected static final String MAX_FIELD_NAME_SUFFIX = "_MAX";
    protected static final String SITE_FIELD_NAME = "Site";
    protected static final String TEST_STATUS_FIELD_NAME = "TestStatus";
    protected static final String TEST_STATUS_REASON_FIELD_NAME = "TestStatusReason";
    protected static final String TEST_ID_FIELD_NAME = "ID";
    protected static final String GROUP_ID_FIELD_NAME = "GroupID";
    protected static final String TEST_TYPE_FIELD_NAME = "Type";
    protected static final String TAG_FIELD_NAME = "Tag";
    protected static final String ATTEMPTS_FIELD_NAME = "Attempts";

    /**
     * Metric column names that are protected so subclasses can share them; the summary table built
     * in this class takes its metric columns from IpslaMetricType names instead.
     */
    protected static final String LATENCY = "RoundTripLatency";
    protected static final String LATENCY_MIN = "RoundTripLatencyMin";
    protected static final String LATENCY_AVG = "RoundTripLatencyAvg";
    protected static final String LATENCY_MAX = "RoundTripLatencyMax";
    protected static final String LATENCY_SRC_DST = "LatencySrcToDst";
    protected static final String LATENCY_DST_SRC = "LatencyDstToSrc";
    protected static final String LATENCY_SRC_DST_MIN = "LatencySrcToDstMin";
    protected static final String LATENCY_SRC_DST_AVG = "LatencySrcToDstAvg";
    protected static final String LATENCY_SRC_DST_MAX = "LatencySrcToDstMax";
    protected static final String LATENCY_DST_SRC_MIN = "LatencyDstToSrcMin";
    protected static final String LATENCY_DST_SRC_AVG = "LatencyDstToSrcAvg";
    protected static final String LATENCY_DST_SRC_MAX = "LatencyDstToSrcMax";
    protected static final String JITTER_SRC_DST = "JitterSrcToDst";
    protected static final String JITTER_DST_SRC = "JitterDstToSrc";
    protected static final String LOSS = "Loss";
    protected static final String LOSS_SRC_DST = "LossSrcToDst";
    protected static final String LOSS_DST_SRC = "LossDstToSrc";
    protected static final String MOS = "Mos";
    protected static final String MOS_MIN = "MosMin";
    protected static final String MOS_MAX = "MosMax";
    protected static final String RTT_DNS = "RttDns";
    protected static final String RTT_TCP_CONNECT = "RttTcpConnect";
    protected static final String RTT_TRANSACTION = "RttTransaction";
    protected static final String TIMEOUT_DNS = "TimeoutDns";
    protected static final String TIMEOUT_TCP_CONNECT = "TimeoutTcpConnect";
    protected static final String TIMEOUT_TRANSACTION = "TimeoutTransaction";
    protected static final String ERRORS_DNS = "ErrorsDns";
    protected static final String ERRORS_HTTP = "ErrorsHttp";

    protected static final String ONEWAY_LATENCY = "OnewayLatency";
    protected static final String INTERARRIVAL_JITTER = "InterarrivalJitter";
    protected static final String IPDV_JITTER = "IpdvJitter";
    protected static final String ARRIVED_AFTER_TIMEOUT = "ArrivedAfterTimeout";
    protected static final String OUT_OF_SEQUENCE = "OutOfSequence";
    protected static final String ERROR = "Error";
    protected static final String SUCCESSES = "Successes";

    protected static final String BUSIES = "Busies";
    protected static final String NO_CONNECTIONS = "NoConnections";
    protected static final String DISCONNECTS = "Disconnects";
    protected static final String SEQUENCE_ERRORS = "SequenceErrors";
    protected static final String TIME_OUTS = "TimeOuts";
    protected static final String VERIFY_ERRORS = "VerifyErrors";
    /**
     * Unit labels that subclasses can share.
     */
    protected static final String MILLISECONDS_UNITS = "ms";
    protected static final String PERCENT_UNITS = "%";
    protected static final String PACKETS_UNITS = "packets";

    private static final Logger LOGGER = LogManager.getLogger();
    protected final IpslaReportService ipslaReportService;
    /**
     * Holds the job of the report now running, or null when none runs; getAndSet in cancel() means
     * only one of two overlapping cancel calls gets the job.
     */
    private final AtomicReference<JobDetail> executingJob = new AtomicReference<>(null);
    /**
     * Kept because T is erased at runtime; execute uses it to check and cast the service's result.
     */
    private final Class<T> expectedResultClass;
    private final UserDefinedEntityProperties userDefinedEntityProperties;

    /**
     * All three collaborators are passed to ValidationUtils.checkNull before they are stored.
     */
    public BaseIpslaRestReport(IpslaReportService ipslaReportService,
                               Class<T> expectedResultClass,
                               UserDefinedEntityProperties userDefinedEntityProperties) {
        ValidationUtils.checkNull(ipslaReportService);
        ValidationUtils.checkNull(expectedResultClass);
        ValidationUtils.checkNull(userDefinedEntityProperties);

        this.ipslaReportService = ipslaReportService;
        this.expectedResultClass = expectedResultClass;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
    }

    @Override
    protected void cancel() {
        // getAndSet takes the job and clears the reference in one step, so the same job is handed
        // to ipslaReportService.cancel at most once.
        final JobDetail executingJob = this.executingJob.getAndSet(null);
        if (executingJob != null) {
            ipslaReportService.cancel(executingJob);
        }
    }

    /**
     * The steps run in a set order: queue the request, record the job, block for the result, clear
     * the job, then check the type.
     */
    protected T execute(IpslaReport ipslaReport) {
        ValidationUtils.checkNull(ipslaReport);

        final ReportRequest reportRequest = new IpslaReportRequest(ipslaReport);
        final JobDetail jobDetail = ipslaReportService.queue(reportRequest);
        // Recorded before the blocking call, so a cancel() that arrives while the report runs
        // finds this job.
        executingJob.set(jobDetail);

        final IpslaReportResult reportResult;
        try {
            // Blocks until report execution is complete
            reportResult = ipslaReportService.startCancellable(jobDetail);
        } finally {
            // Cleared once the call returns or throws, so a later cancel() no longer targets a finished job.
            executingJob.set(null);
        }

        // A result of a different IpslaReportResult subtype is logged together with the report
        // parameters and then rejected with a RuntimeException; no partial result is returned.
        if (!expectedResultClass.isInstance(reportResult)) {
            LOGGER.error("Received unexpected result class {} for report. Report params: {}",
                         reportResult.getClass().getName(), ipslaReport);

            throw new RuntimeException("Received unexpected result class " + reportResult.getClass().getName() +
                                       " for report");
        }

        // After the isInstance check above, this cast cannot throw.
        return expectedResultClass.cast(reportResult);
    }

    /**
     * The columns come in this order: DestinationOrUrl, Site, DeviceSerial, TestName, the metric
     * columns, and four counts. For metrics [A, B] with min/max set {A}, the metric columns are
     * A_MIN, A_MAX, A_AVG, B_AVG.
     */
    protected List<AggregationResultsResource> parseToSummaryDataResults(List<IpslaAggregateItem> ipslaAggregateItems,
                                                                         List<IpslaMetricType> metricsToDisplayInSummary,
                                                                         Set<IpslaMetricType> minMaxMetricToDisplay) {
        ValidationUtils.checkNull(ipslaAggregateItems);

        //
        // Creates a recordset of summary data
        //

        final Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider()
                                                                .createRecordset();

        summaryDataRecordset.addField(new FieldDef(DESTINATION_OR_URL_FIELD_NAME, "string"));
        summaryDataRecordset.addField(new FieldDef(SITE_FIELD_NAME, "string"));
        summaryDataRecordset.addField(new FieldDef(DEVICE_SERIAL_FIELD_NAME, "DeviceSerial"));
        summaryDataRecordset.addField(new FieldDef(TEST_NAME_FIELD_NAME, "string"));

        // This loop, the writer loop and the schema loop all walk metricsToDisplayInSummary with
        // the same suffix rule; a change to one must be made to all three, or values and schemas
        // will name columns that do not exist.
        for (IpslaMetricType ipslaMetricType : metricsToDisplayInSummary) {
            if (minMaxMetricToDisplay.contains(ipslaMetricType)) {
                summaryDataRecordset.addField(new FieldDef(ipslaMetricType.name() + MIN_FIELD_NAME_SUFFIX,
                                                           "float"));
                summaryDataRecordset.addField(new FieldDef(ipslaMetricType.name() + MAX_FIELD_NAME_SUFFIX,
                                                           "float"));
            }
            summaryDataRecordset.addField(new FieldDef(ipslaMetricType.name() + AVG_FIELD_NAME_SUFFIX,
                                                       "float"));
        }

        summaryDataRecordset.addField(new FieldDef(TOTAL_NORMAL_FIELD_NAME, "long"));
        summaryDataRecordset.addField(new FieldDef(TOTAL_WARNING_FIELD_NAME, "long"));
        summaryDataRecordset.addField(new FieldDef(TOTAL_ERRORS_FIELD_NAME, "long"));
        summaryDataRecordset.addField(new FieldDef(TOTAL_RECORDS_FIELD_NAME, "long"));

        final RecordWriter summaryDataWriter = summaryDataRecordset.createAppender();
        // Each aggregate item becomes exactly one row; an empty list gives a recordset with
        // columns but no rows.
        for (IpslaAggregateItem aggregateItem : ipslaAggregateItems) {
            // The test name is also a key field of the parser below, so together with the serial
            // it identifies the row.
            final String testName = extractFullTestName(aggregateItem);

            summaryDataWriter.setFieldValue(DESTINATION_OR_URL_FIELD_NAME, aggregateItem.getDestination());
            // The site is looked up from the device serial and the user-defined entity properties,
            // not taken from the item.
            summaryDataWriter.setFieldValue(SITE_FIELD_NAME,
                                            SiteHelperUtils.getSiteForDevice(aggregateItem.getSerial(),
                                                             userDefinedEntityProperties));
            summaryDataWriter.setFieldValue(DEVICE_SERIAL_FIELD_NAME, aggregateItem.getSerial());
            summaryDataWriter.setFieldValue(TEST_NAME_FIELD_NAME, testName);

            for (IpslaMetricType metricName : metricsToDisplayInSummary) {

                // Each displayed metric is read from the item's aggregate; min and max are written
                // only for metrics in minMaxMetricToDisplay, which matches the columns added
                // above.
                final IpslaAggregate aggregate = aggregateItem.getAggregateByName(metricName);

                if (minMaxMetricToDisplay.contains(metricName)) {
                    summaryDataWriter.setFieldValue(metricName.name() + MIN_FIELD_NAME_SUFFIX, aggregate.getMin());
                    summaryDataWriter.setFieldValue(metricName.name() + MAX_FIELD_NAME_SUFFIX, aggregate.getMax());
                }

                summaryDataWriter.setFieldValue(metricName.name() + AVG_FIELD_NAME_SUFFIX, aggregate.getAvg());
            }

            // Pass, warning and error counts fill the TotalNormal, TotalWarning and TotalErrors
            // columns, and the record count fills TotalRecords.
            summaryDataWriter.setFieldValue(TOTAL_NORMAL_FIELD_NAME, aggregateItem.getPassCount());
            summaryDataWriter.setFieldValue(TOTAL_WARNING_FIELD_NAME, aggregateItem.getWarningCount());
            summaryDataWriter.setFieldValue(TOTAL_ERRORS_FIELD_NAME, aggregateItem.getErrorCount());
            summaryDataWriter.setFieldValue(TOTAL_RECORDS_FIELD_NAME, aggregateItem.getRecords());

            // Commit closes the current row, so the next item's values start a new record.
            summaryDataWriter.commit();
        }

        //
        // Converts the recordset to a list of AggregationResultsResource
        //

        // Build schemas for all of the fields that are not dynamic

        // 'Site' field schema
        final RecordsetFieldDisplaySchema<String> siteNameSchema = new RecordsetFieldDisplaySchema.Builder<String>(
                SITE_FIELD_NAME).type("SiteName").build();

        // 'DeviceSerial' field schema
        final RecordsetFieldDisplaySchema<DeviceSerial> deviceSerialSchema = new RecordsetFieldDisplaySchema
                .Builder<DeviceSerial>(DEVICE_SERIAL_FIELD_NAME)
                .displayName("Device")
                .stringConverter(DeviceSerial::getSerialString)
                .build();

        // Build schemas for all the dynamic fields (e.g. avg loss, max latency)

        final List<RecordsetFieldDisplaySchema<Float>> dynamicFieldSchemas = new ArrayList<>();
        // Display names are the metric's display name plus " Min", " Max" or " Avg"; a metric not
        // in the min/max set gets only the Avg schema.
        for (IpslaMetricType ipslaMetricType : metricsToDisplayInSummary) {
            if (minMaxMetricToDisplay.contains(ipslaMetricType)) {
                dynamicFieldSchemas.add(new RecordsetFieldDisplaySchema.Builder<Float>(
                        ipslaMetricType.name() + MIN_FIELD_NAME_SUFFIX).displayName(
                        ipslaMetricType.getDisplayName() + " Min").build());
                dynamicFieldSchemas.add(new RecordsetFieldDisplaySchema.Builder<Float>(
                        ipslaMetricType.name() + MAX_FIELD_NAME_SUFFIX).displayName(
                        ipslaMetricType.getDisplayName() + " Max").build());
            }

            dynamicFieldSchemas.add(new RecordsetFieldDisplaySchema.Builder<Float>(
                    ipslaMetricType.name() + AVG_FIELD_NAME_SUFFIX).displayName(
                    ipslaMetricType.getDisplayName() + " Avg").build());
        }

        // Use the recordset parser to parse the recordset of summary data into a list of AggregationResultsResources
        final RestReportTableRecordsetParser.Builder tableRecordsetParserBuilder =
                new RestReportTableRecordsetParser.Builder().keyFields(DEVICE_SERIAL_FIELD_NAME, TEST_NAME_FIELD_NAME)
                                                            .addFieldDisplaySchema(siteNameSchema)
                                                            .addFieldDisplaySchema(deviceSerialSchema);

        // The dynamic metric schemas are added after the Site and DeviceSerial schemas on the same
        // builder.
        dynamicFieldSchemas.forEach(tableRecordsetParserBuilder::addFieldDisplaySchema);

        final RestReportTableRecordsetParser tableRecordsetParser = tableRecordsetParserBuilder.build();

        // The parser is keyed by DeviceSerial and TestName and turns the recordset into the list
        // this method returns.
        return tableRecordsetParser.parse(summaryDataRecordset);
    }

    /**
     * Builds "<id> - <type display name>" and adds ": <system test name>" only when that name is
     * not null or empty. With id 7, type name T and system name S the result is "7 - T: S"; with
     * no system name it is "7 - T".
     */
    public static String extractFullTestName(IpslaAggregateItem timeSeriesItem) {
        ValidationUtils.checkNull(timeSeriesItem);

        StringBuilder ipslaTestName = new StringBuilder();
        ipslaTestName.append(timeSeriesItem.getId())
                     .append(" - ")
                     .append(timeSeriesItem.getType()
                                           .getDisplayName());

        if (StringUtils.isNotEmpty(timeSeriesItem.getSystemTestName())) {
            ipslaTestName.append(": ")
                         .append(timeSeriesItem.getSystemTestName());
        }

        return ipslaTestName.toString();
    }
}
