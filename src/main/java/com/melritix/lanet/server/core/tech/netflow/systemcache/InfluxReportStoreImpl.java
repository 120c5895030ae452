/*
 * Keeps roll-up report data for several flow report types in the InfluxDB database "livenx", and
 * serves it back as DataRecords. At construction it creates the database and its retention
 * policies, drops legacy policies and continuous queries, and builds one chained stream processor
 * per enabled report type, with the 1h processor passed a 6h one, which is passed a 1d one. It
 * then starts a background migration of recent long-term flow store data. Live records made by
 * buildRecord go through streamProcessRecords to a per-report single-thread executor. The query
 * method picks a measurement and retention policy from the requested time span, and
 * hasRequiredData checks a report's start against a migration-start marker kept in the eternal
 * policy.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import com.google.common.collect.ImmutableMap;
import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.EmptyResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.concurrent.AtomicModuloCounter;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.impl.InfluxUtils;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.influx.manager.RetentionPolicy;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.values.FlexFilterElementValueConversionUtils;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMapForFilter;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.distribution.flow.NodeFlowUtils;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFilterPairs;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreUtils;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.dto.Point;

public class InfluxReportStoreImpl implements InfluxReportStore {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Prefixed onto a roll-up size to form policy names. For example "Flow" + "1h" gives "Flow1h",
     * and the startup removals build "Flow5m", "Flow30m" and "Flow3h" the same way.
     */
    private static final String RETENTION_POLICY_PREFIX = "Flow";
    /**
     * Dropped at startup by the constructor. The continuous-query builders below still read from
     * and write into this policy.
     */
    private static final String LEGACY_RETENTION_POLICY = "report_rp";
    /**
     * Used only as GROUP BY offsets by the three continuous-query builders: 5 minutes for 30m
     * bins, 30 minutes for 3h bins and 3 hours for 1d bins.
     */
    private static final Duration OFFSET_INTERVAL_5M = Duration.ofMinutes(5);
    private static final Duration OFFSET_INTERVAL_30M = Duration.ofMinutes(30);
    private static final Duration OFFSET_INTERVAL_3H = Duration.ofHours(3);
    /**
     * The constructor pre-increments from here, so the first template id handed out is 257. IPFIX
     * keeps ids below 256 for set identifiers.
     */
    private static final int MIN_TEMPLATE_ID = 256;

    /**
     * These names are the tag and field keys written to Influx by the schemas, and they are quoted
     * into SELECT lists by makeFieldList.
     */
    private static final String APPLICATION_NAME_FIELD = "applicationName";
    private static final String FLOW_DIRECTION_FIELD = "flowDirection";
    private static final String EXPORTER_ID_FIELD = "exporterId";
    private static final String INGRESS_INTERFACE_FIELD = "ingressInterface";
    private static final String EGRESS_INTERFACE_FIELD = "egressInterface";
    private static final String OUT_BYTES_FIELD = "outBytes";
    private static final String OUT_PACKETS_FIELD = "outPackets";
    private static final String TOTAL_FLOWS_FIELD = "totalFlows";
    private static final String DSCP_FIELD = "dscp";
    private static final String SOURCE_IP_FIELD = "sourceIpAddress";
    private static final String DEST_IP_FIELD = "destIpAddress";

    /**
     * Number of days migrated when a report's migrate-days property is absent.
     */
    private static final int DEFAULT_MIGRATION_DAYS = 7;

    /**
     * A marker measurement in the eternal policy. Each report's point is tagged with its
     * measurement name plus "5m", and its field holds the last insert time in nanoseconds.
     */
    public static final String LAST_FLOW_RECORD_MEASUREMENT = "lastFlowRecord";
    public static final String LAST_FLOW_RECORD_MEASUREMENT_KEY = "flowMeasurement";
    public static final String LAST_FLOW_RECORD_TIME_NANOS_KEY = "lastRecordTime";

    /**
     * A marker measurement in the eternal policy, tagged by report display name. Its field is the
     * time in milliseconds from which that report's migrated data begins.
     */
    public static final String MIGRATION_START_TIME_MEASUREMENT = "migrationStartTime";
    public static final String MIGRATION_START_TIME_REPORT_TYPE_KEY = "reportType";
    public static final String MIGRATION_START_TIME_MILLIS_KEY = "StartTimeMillis";

    /**
     * Report types listed here are on by default. A property set to true turns Influx off for that
     * type; see influxEnabled.
     */
    public static final ImmutableMap<ReportTypeDto, String> INFLUX_REPORT_DISABLE_PROP_MAP =
            new ImmutableMap.Builder<ReportTypeDto, String>()
                    .put(ReportTypeDto.COMBINED_APPLICATION, "influx.reportstore.application.disabled")
                    .put(ReportTypeDto.DSCP, "influx.reportstore.dscp.disabled")
                    .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, "influx.reportstore.applicationdscp.disabled")
                    .put(ReportTypeDto.BANDWIDTH_UTILIZATION, "influx.reportstore.bandwidthutilizations.disabled")
                    .build();
    /**
     * Report types listed here are off by default. They are used only when the property is set to
     * true.
     */
    private static final ImmutableMap<ReportTypeDto, String> INFLUX_REPORT_ENABLE_PROP_MAP =
            new ImmutableMap.Builder<ReportTypeDto, String>()
                    .put(ReportTypeDto.TOP_CONVERSATIONS, "influx.reportstore.topconversations.enabled")
                    .build();

    /**
     * Days of long-term data to migrate per report. migrateAllLongTermData writes 0 back to disk
     * once migration starts.
     */
    private static final ImmutableMap<ReportTypeDto, String> INFLUX_REPORT_MIGRATE_PROP_MAP =
            new ImmutableMap.Builder<ReportTypeDto, String>()
                    .put(ReportTypeDto.COMBINED_APPLICATION, "influx.reportstore.application.migrate.days")
                    .put(ReportTypeDto.DSCP, "influx.reportstore.dscp.migrate.days")
                    .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, "influx.reportstore.applicationdscp.migrate.days")
                    .put(ReportTypeDto.BANDWIDTH_UTILIZATION, "influx.reportstore.bandwidthutilizations.migrate.days")
                    .put(ReportTypeDto.TOP_CONVERSATIONS, "influx.reportstore.topconversations.migrate.days")
                    .build();

    /**
     * InfluxQL function names put in front of aggregated fields by the continuous-query builders.
     * For example, SUM on outBytes becomes sum("outBytes") AS "outBytes".
     */
    private static final ImmutableMap<FlexAggregationAlgorithms, String> AGGREGATION_ALGORITHMS_MAP =
            new ImmutableMap.Builder<FlexAggregationAlgorithms, String>()
                    .put(FlexAggregationAlgorithms.SUM, "sum")
                    .put(FlexAggregationAlgorithms.MAX, "max")
                    .put(FlexAggregationAlgorithms.MIN, "min")
                    .build();
    /**
     * Used for database, retention policy, measurement and continuous-query administration, while
     * influx is used for inserts and queries.
     */
    private final InfluxManager influxManager;
    private final Influx influx;
    private final SdfConfigManager sdfConfigManager;
    private final ConfigListener configListener = new ConfigListener();
    /**
     * The long-term store and its schema manager are both the source of migrated data and are
     * handed to every stream processor.
     */
    private final FlowStore longTermFlowStore;
    private final LongTermStoreSchemaManager longTermStoreSchemaManager;
    /**
     * Built once in the constructor. It holds the template used to rebuild DataRecords from query
     * rows, and the bandwidth aliases share one instance.
     */
    private final ImmutableMap<ReportTypeDto, Template> templateMap;
    /**
     * Quoted SELECT column list per report type, built once by makeFieldList.
     */
    private final ImmutableMap<ReportTypeDto, String> fieldListMap;

    /**
     * Shared by four report types: INTERFACE_BANDWIDTH, INTERFACE_INOUT_BANDWIDTH_SUMMARY,
     * BANDWIDTH_UTILIZATION and BANDWIDTH_SUMMARY. Only BANDWIDTH_UTILIZATION has a measurement of
     * its own.
     */
    private static final InfluxReportSchema BANDWIDTH_UTILIZATION_REPORT_SCHEMA = new InfluxReportSchema.Builder()
            .addTag(SnmpInfoElements.DIRECTION, FLOW_DIRECTION_FIELD)
            .addTag(SnmpInfoElements.EXPORTER_ID, EXPORTER_ID_FIELD)
            .addField(SnmpInfoElements.INTERFACE_INDEX, INGRESS_INTERFACE_FIELD, null)
            .addField(SnmpInfoElements.OUTPUT_SNMP, EGRESS_INTERFACE_FIELD, null)
            .addField(SnmpInfoElements.OUT_BYTES, OUT_BYTES_FIELD, FlexAggregationAlgorithms.SUM)
            .addField(SnmpInfoElements.OUT_PKTS, OUT_PACKETS_FIELD, FlexAggregationAlgorithms.SUM)
            .addField(SnmpInfoElements.TOTAL_FLOWS_EXP, TOTAL_FLOWS_FIELD, FlexAggregationAlgorithms.SUM)
            .build();
    /**
     * Base measurement names, one per stored report type. The stored measurements carry a "1h",
     * "6h" or "1d" suffix. The three bandwidth aliases are absent, so code that reads this map
     * directly, such as buildRecord and findMigrationStartTimeMillis, does not accept them.
     */
    private static final ImmutableMap<ReportTypeDto, String> MEASUREMENT_MAP =
            new ImmutableMap.Builder<ReportTypeDto, String>()
                    .put(ReportTypeDto.COMBINED_APPLICATION, "applications")
                    .put(ReportTypeDto.DSCP, "dscp")
                    .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, "dscpAppAudit")
                    .put(ReportTypeDto.BANDWIDTH_UTILIZATION, "bandwidthUtilization")
                    .put(ReportTypeDto.TOP_CONVERSATIONS, "topConversations")
                    .build();
    /**
     * Tags and fields with a null algorithm form the record key and are carried as they are.
     * Fields with an algorithm hold values that are combined with SUM. The map also has entries
     * for the bandwidth aliases, so templates and field lists exist for them.
     */
    private static final ImmutableMap<ReportTypeDto, InfluxReportSchema> INFLUX_REPORT_SCHEMA_MAP =
            new ImmutableMap.Builder<ReportTypeDto, InfluxReportSchema>()
                    .put(ReportTypeDto.COMBINED_APPLICATION, new InfluxReportSchema.Builder()
                            .addTag(SnmpInfoElements.DIRECTION, FLOW_DIRECTION_FIELD)
                            .addTag(SnmpInfoElements.EXPORTER_ID, EXPORTER_ID_FIELD)
                            .addField(SnmpInfoElements.APPLICATION_NAME, APPLICATION_NAME_FIELD, null)
                            .addField(SnmpInfoElements.INTERFACE_INDEX, INGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUTPUT_SNMP, EGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUT_BYTES, OUT_BYTES_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.OUT_PKTS, OUT_PACKETS_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.TOTAL_FLOWS_EXP, TOTAL_FLOWS_FIELD, FlexAggregationAlgorithms.SUM)
                            .build())
                    .put(ReportTypeDto.DSCP, new InfluxReportSchema.Builder()
                            .addTag(SnmpInfoElements.DIRECTION, FLOW_DIRECTION_FIELD)
                            .addTag(SnmpInfoElements.EXPORTER_ID, EXPORTER_ID_FIELD)
                            .addField(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, DSCP_FIELD, null)
                            .addField(SnmpInfoElements.INTERFACE_INDEX, INGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUTPUT_SNMP, EGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUT_BYTES, OUT_BYTES_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.OUT_PKTS, OUT_PACKETS_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.TOTAL_FLOWS_EXP, TOTAL_FLOWS_FIELD, FlexAggregationAlgorithms.SUM)
                            .build())
                    .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, new InfluxReportSchema.Builder()
                            .addTag(SnmpInfoElements.DIRECTION, FLOW_DIRECTION_FIELD)
                            .addTag(SnmpInfoElements.EXPORTER_ID, EXPORTER_ID_FIELD)
                            .addField(SnmpInfoElements.APPLICATION_NAME, APPLICATION_NAME_FIELD, null)
                            .addField(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, DSCP_FIELD, null)
                            .addField(SnmpInfoElements.INTERFACE_INDEX, INGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUTPUT_SNMP, EGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUT_BYTES, OUT_BYTES_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.OUT_PKTS, OUT_PACKETS_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.TOTAL_FLOWS_EXP, TOTAL_FLOWS_FIELD, FlexAggregationAlgorithms.SUM)
                            .build())
                    .put(ReportTypeDto.INTERFACE_BANDWIDTH, BANDWIDTH_UTILIZATION_REPORT_SCHEMA)
                    .put(ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY, BANDWIDTH_UTILIZATION_REPORT_SCHEMA)
                    .put(ReportTypeDto.BANDWIDTH_UTILIZATION, BANDWIDTH_UTILIZATION_REPORT_SCHEMA)
                    .put(ReportTypeDto.BANDWIDTH_SUMMARY, BANDWIDTH_UTILIZATION_REPORT_SCHEMA)
                    .put(ReportTypeDto.TOP_CONVERSATIONS, new InfluxReportSchema.Builder()
                            .addTag(SnmpInfoElements.DIRECTION, FLOW_DIRECTION_FIELD)
                            .addTag(SnmpInfoElements.EXPORTER_ID, EXPORTER_ID_FIELD)
                            .addField(SnmpInfoElements.INTERFACE_INDEX, INGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.OUTPUT_SNMP, EGRESS_INTERFACE_FIELD, null)
                            .addField(SnmpInfoElements.LIVEACTION_SRC_IP_ADDRESS, SOURCE_IP_FIELD, null)
                            .addField(SnmpInfoElements.LIVEACTION_DST_IP_ADDRESS, DEST_IP_FIELD, null)
                            .addField(SnmpInfoElements.OUT_BYTES, OUT_BYTES_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.OUT_PKTS, OUT_PACKETS_FIELD, FlexAggregationAlgorithms.SUM)
                            .addField(SnmpInfoElements.TOTAL_FLOWS_EXP, TOTAL_FLOWS_FIELD, FlexAggregationAlgorithms.SUM)
                            .build())

                    .build();
    /**
     * The three roll-up policies get their real duration from the purge age in the constructor and
     * in ConfigListener. The constructor arguments after the name are passed as given.
     */
    public static final RetentionPolicy RETENTION_POLICY_1H = new RetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "1h", Duration.ofDays(365), Duration.ofDays(7), 1, false);
    public static final RetentionPolicy RETENTION_POLICY_6H = new RetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "6h", Duration.ofDays(365), Duration.ofDays(7), 1, false);
    public static final RetentionPolicy RETENTION_POLICY_1D = new RetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "1d", Duration.ofDays(365), Duration.ofDays(7), 1, false);
    /**
     * Holds only the marker measurements. Its duration is set to zero here, and it is never passed
     * to updateRetentionPolicy, so purge-age changes do not touch it.
     */
    public static final RetentionPolicy RETENTION_POLICY_ETERNAL = new RetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "Eternal").withDuration(Duration.ofMillis(0));
    /**
     * Migrated records are pushed to the processor chain in lists of this size. 100,000 records
     * make one batch.
     */
    private static final int MIGRATION_BATCH_SIZE = 100000;
    /**
     * 10 ms as nanoseconds, which is 10,000,000. Each stream processor gets its own
     * AtomicModuloCounter with this modulo.
     */
    private static final long NANOS_COUNTER_MODULO = Duration.ofMillis(10).toNanos();
    /**
     * Minus 9 ms as nanoseconds, which is -9,000,000. The class exposes it publicly and does not
     * read it itself.
     */
    public static final long END_OF_BIN_NANOS_OFFSET = -Duration.ofMillis(9).toNanos();

    /**
     * Created lazily by streamProcessRecords with one thread per report type. Batches for a report
     * are therefore handed to its processor in the order they were submitted.
     */
    private final Map<ReportTypeDto, ExecutorService> liveExecutorMap = new ConcurrentHashMap<>();
    /**
     * Filled only by the constructor loop. streamProcessRecords never creates a processor, so a
     * report type skipped at startup has none until restart.
     */
    private final Map<ReportTypeDto, InfluxReportStreamProcessor> liveInfluxReportStreamProcessorMap = new ConcurrentHashMap<>();
    /**
     * A separate chain per report type, created on demand during migration, so migrated batches
     * never go through the live processors.
     */
    private final Map<ReportTypeDto, InfluxReportStreamProcessor> migrationInfluxReportStreamProcessorMap = new ConcurrentHashMap<>();
    /**
     * Set by the scheduled timeout task. The constructor checks it before creating each report's
     * live processor.
     */
    private volatile boolean timeoutLoadProcess = false;
    private static final long LOAD_PROCESS_TIMEOUT_DURATION_MILLIS = Duration.ofMinutes(5).toMillis();
    /**
     * The most recently created live processor, so that doTimeoutLoadProcess can tell the one
     * being built to stop.
     */
    private volatile InfluxReportStreamProcessor executingStreamProcessor;

    public InfluxReportStoreImpl(InfluxManager influxManager,
                                 Influx influx,
                                 SdfConfigManager sdfConfigManager,
                                 FlowStore longTermFlowStore,
                                 LongTermStoreSchemaManager longTermStoreSchemaManager) {
        // All five collaborators are required, and each is checked before any field is set.
        ValidationUtils.checkNull(influxManager);
        ValidationUtils.checkNull(influx);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(longTermFlowStore);
        ValidationUtils.checkNull(longTermStoreSchemaManager);

        this.influxManager = influxManager;
        this.influx = influx;
        this.sdfConfigManager = sdfConfigManager;
        // Registered before the retention policies are updated, so later purge-age changes reach
        // the three roll-up policies through ConfigListener.
        this.sdfConfigManager.addSdfConfigListener(configListener);
        this.longTermFlowStore = longTermFlowStore;
        this.longTermStoreSchemaManager = longTermStoreSchemaManager;

        // Template ids are handed out in this order: bandwidth 257, combined application 258, DSCP
        // 259, application DSCP audit 260, top conversations 261.
        int templateId = MIN_TEMPLATE_ID;
        Template bandwidthReportTemplate = makeReportTemplate(ReportTypeDto.BANDWIDTH_UTILIZATION, ++templateId);
        templateMap = new ImmutableMap.Builder<ReportTypeDto, Template>()
                .put(ReportTypeDto.COMBINED_APPLICATION, makeReportTemplate(ReportTypeDto.COMBINED_APPLICATION, ++templateId))
                .put(ReportTypeDto.DSCP, makeReportTemplate(ReportTypeDto.DSCP, ++templateId))
                .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, makeReportTemplate(ReportTypeDto.APPLICATION_DSCP_AUDIT, ++templateId))
                .put(ReportTypeDto.INTERFACE_BANDWIDTH, bandwidthReportTemplate)
                .put(ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY, bandwidthReportTemplate)
                .put(ReportTypeDto.BANDWIDTH_UTILIZATION, bandwidthReportTemplate)
                .put(ReportTypeDto.BANDWIDTH_SUMMARY, bandwidthReportTemplate)
                .put(ReportTypeDto.TOP_CONVERSATIONS, makeReportTemplate(ReportTypeDto.TOP_CONVERSATIONS, ++templateId))
                .build();
        // The bandwidth list is built once and shared by its four aliases, the same way as the
        // template.
        String bandwidthFieldList = makeFieldList(ReportTypeDto.BANDWIDTH_UTILIZATION);
        fieldListMap = new ImmutableMap.Builder<ReportTypeDto, String>()
                .put(ReportTypeDto.COMBINED_APPLICATION, makeFieldList(ReportTypeDto.COMBINED_APPLICATION))
                .put(ReportTypeDto.DSCP, makeFieldList(ReportTypeDto.DSCP))
                .put(ReportTypeDto.APPLICATION_DSCP_AUDIT, makeFieldList(ReportTypeDto.APPLICATION_DSCP_AUDIT))
                .put(ReportTypeDto.INTERFACE_BANDWIDTH, bandwidthFieldList)
                .put(ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY, bandwidthFieldList)
                .put(ReportTypeDto.BANDWIDTH_UTILIZATION, bandwidthFieldList)
                .put(ReportTypeDto.BANDWIDTH_SUMMARY, bandwidthFieldList)
                .put(ReportTypeDto.TOP_CONVERSATIONS, makeFieldList(ReportTypeDto.TOP_CONVERSATIONS))
                .build();

        // Any InfluxException during setup is rethrown as a RuntimeException, so the store cannot
        // be constructed without a working Influx.
        try {
            influxManager.createDatabase("livenx");
            influxManager.createOrUpdateRetentionPolicy(RETENTION_POLICY_1H);
            influxManager.createOrUpdateRetentionPolicy(RETENTION_POLICY_6H);
            influxManager.createOrUpdateRetentionPolicy(RETENTION_POLICY_1D);
            influxManager.createOrUpdateRetentionPolicy(RETENTION_POLICY_ETERNAL);
            // The legacy policy and the older 5m, 30m and 3h roll-up policies are removed. Only
            // the 1h, 6h, 1d and eternal policies remain.
            influxManager.removeRetentionPolicy("livenx", LEGACY_RETENTION_POLICY);
            influxManager.removeRetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "5m");
            influxManager.removeRetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "30m");
            influxManager.removeRetentionPolicy("livenx", RETENTION_POLICY_PREFIX + "3h");
            // The purge age is read as milliseconds by updateRetentionPolicy. A failure here is
            // only logged, unlike the create calls above.
            updateRetentionPolicy(RETENTION_POLICY_1H, sdfConfigManager.getLongTermFlowStoreConfig().getPurgeAge());
            updateRetentionPolicy(RETENTION_POLICY_6H, sdfConfigManager.getLongTermFlowStoreConfig().getPurgeAge());
            updateRetentionPolicy(RETENTION_POLICY_1D, sdfConfigManager.getLongTermFlowStoreConfig().getPurgeAge());

            // Runs for all five base measurement names, removing the 30m, 3h and 1d continuous
            // queries for each.
            for (String measurementName : MEASUREMENT_MAP.values()) {
                // remove stale CQs that are no longer used
                String cqName30M = InfluxReportStoreUtils.makeCqName30M(measurementName);
                influxManager.removeContinuousQuery(cqName30M, "livenx");
                String cqName3H = InfluxReportStoreUtils.makeCqName3H(measurementName);
                influxManager.removeContinuousQuery(cqName3H, "livenx");
                String cqName1D = InfluxReportStoreUtils.makeCqName1D(measurementName);
                influxManager.removeContinuousQuery(cqName1D, "livenx");
            }
            // The timeout fires 5 minutes later on the shared scheduler, whether or not the loop
            // below has finished.
            ThreadManagement.getSharedScheduledExecutorService().schedule(this::doTimeoutLoadProcess, LOAD_PROCESS_TIMEOUT_DURATION_MILLIS, TimeUnit.MILLISECONDS);
            // Live processors are created in MEASUREMENT_MAP order. If the timeout flag is already
            // set, the remaining report types get no live processor, and streamProcessRecords logs
            // an error for them.
            for (Map.Entry<ReportTypeDto, String> entry : MEASUREMENT_MAP.entrySet()) {
                if (timeoutLoadProcess) {
                    LOGGER.info("Influx roll up recovery time limit is reached. Continuing system startup.");
                    break;
                }
                ReportTypeDto reportType = entry.getKey();
                String measurement = entry.getValue();
                if (influxEnabled(reportType)) {
                    // Stored before the next iteration, so a timeout always reaches the processor
                    // created last.
                    executingStreamProcessor = liveInfluxReportStreamProcessorMap.computeIfAbsent(reportType, (r) ->
                            createChainedStreamProcessor(measurement, INFLUX_REPORT_SCHEMA_MAP.get(reportType)));
                }
            }
            // Migration runs on the shared executor, so the constructor returns without waiting
            // for it. It starts after the live processors exist.
            ThreadManagement.getSharedExecutorService().execute(this::migrateAllLongTermData);
        } catch (InfluxException e) {
            throw new RuntimeException("failed to initialize influx database", e);
        }
    }

    @Override
    public void streamProcessRecords(ReportTypeDto reportType, long insertTimeMillis, List<InfluxReportRecord> influxRecords) throws InfluxException {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(influxRecords);

        InfluxReportStreamProcessor processor = liveInfluxReportStreamProcessorMap.get(reportType);
        if (processor != null) {
            // The executor is created on the first batch for a report type. It has a single thread
            // named after the report's display name.
            ExecutorService executorService = liveExecutorMap.computeIfAbsent(reportType, r ->
                    ThreadManagement.createFixedExecutorService(1, "InfluxReportStoreImpl.Live." + reportType.getDisplayName()));
            executorService.execute(() -> processor.accept(influxRecords));
        } else {
            LOGGER.error("failed to get stream processor for report type {}", reportType);
        }
        // The marker write happens even when no processor was found. The point always has time 0,
        // so Influx keeps only the latest value for each tag.
        String measurement = MEASUREMENT_MAP.get(reportType);
        if (measurement != null) {
            // store the time at which the data is received, in nanos
            Point.Builder pointBuilder = Point.measurement(LAST_FLOW_RECORD_MEASUREMENT);
            // The tag value is, for example, "applications5m". The field converts the insert time
            // to nanoseconds, so 1,500 ms becomes 1,500,000,000 ns.
            pointBuilder.time(0, TimeUnit.NANOSECONDS)
                    .tag(LAST_FLOW_RECORD_MEASUREMENT_KEY, measurement + "5m")
                    .addField(LAST_FLOW_RECORD_TIME_NANOS_KEY, Duration.ofMillis(insertTimeMillis).toNanos());
            // An insert failure propagates to the caller as InfluxException, after the batch has
            // already been queued.
            influx.insert("livenx", RETENTION_POLICY_ETERNAL.getName(), Collections.singletonList(pointBuilder.build()));
        }
    }

    @Override
    public InfluxReportRecord buildRecord(long timeMillis,
                                          ReportTypeDto reportType,
                                          Template keyTemplate,
                                          Template aggregateTemplate,
                                          DataRecord keyAndAggregateDataRecord,
                                          FlexIntervalData flexIntervalData) throws InfluxException {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(keyTemplate);
        ValidationUtils.checkNull(aggregateTemplate);
        ValidationUtils.checkNull(keyAndAggregateDataRecord);
        ValidationUtils.checkNull(flexIntervalData);

        // Reads the maps directly, so only the five base report types pass. The bandwidth aliases
        // throw here.
        String measurementName = MEASUREMENT_MAP.get(reportType);
        InfluxReportSchema schema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (measurementName == null || schema == null) {
            LOGGER.error("Build point: report type {} not supported.", reportType);
            throw new InfluxException(String.format("report type %s not supported", reportType));
        }

        List<Pair<String, String>> tags = new ArrayList<>();
        List<Pair<String, Object>> keyFields = new ArrayList<>();
        List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields = new ArrayList<>();
        // Every tag must have a value. A failure to read one throws, and a null value drops the
        // whole record.
        for (Map.Entry<InfoElement<?>, String> entry : schema.getTags().entrySet()) {
            InfoElement<?> infoElement = entry.getKey();
            String tagName = entry.getValue();
            String tagValue;
            try {
                tagValue = getTagValueFromDataRecord(infoElement, keyAndAggregateDataRecord);
            } catch (Exception e) {
                LOGGER.debug("Could not read tag value from {}.", infoElement);
                throw new InfluxException(String.format("Could not read tag value from %s", infoElement), e);
            }
            if (tagValue == null) {
                LOGGER.debug("Value of tag is null for {}.", infoElement);
                return null;
            }
            tags.add(ImmutablePair.makePair(tagName, tagValue));
        }
        int numAggregateFields = 0;
        for (Map.Entry<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> entry : schema.getFields().entrySet()) {
            InfoElement<?> infoElement = entry.getKey();
            String fieldName = entry.getValue().getFirst();
            FlexAggregationAlgorithms algorithm = entry.getValue().getSecond();
            Object fieldValue;
            // Key fields come from the data record itself. Unlike tags, a read failure here drops
            // the record instead of throwing.
            if (algorithm == null) {
                try {
                    fieldValue = getFieldValueFromDataRecord(infoElement, keyAndAggregateDataRecord);
                } catch (Exception e) {
                    LOGGER.debug("Could not read field value from {}.", infoElement);
                    return null;
                }
                if (fieldValue == null) {
                    LOGGER.debug("Value of field is null for {}.", infoElement);
                    return null;
                }
                keyFields.add(ImmutablePair.makePair(fieldName, fieldValue));
            } else {
                // Aggregated values come from the interval data by element id. If totalFlows has
                // no aggregate, the entry count stands in; for example, 3 entries give totalFlows
                // 3. Any other missing aggregate becomes 0.
                Long aggregatedValue = flexIntervalData.getAggregatedValue(infoElement.getId());
                if (aggregatedValue == null) {
                    if (SnmpInfoElements.TOTAL_FLOWS_EXP.getId().equals(infoElement.getId())) {
                        aggregatedValue = flexIntervalData.getEntryCount();
                    } else {
                        aggregatedValue = 0L;
                    }
                }

                nonKeyFields.add(ImmutableTriple.makeTriple(fieldName, algorithm, aggregatedValue));
                numAggregateFields++;
            }
        }
        // The record time is converted to nanoseconds, so 60,000 ms becomes 60,000,000,000 ns. A
        // schema with no aggregated field yields null, which none of the schemas in
        // INFLUX_REPORT_SCHEMA_MAP has.
        return numAggregateFields > 0 ? new InfluxReportRecord(Duration.ofMillis(timeMillis).toNanos(), measurementName, "30m", tags, keyFields, nonKeyFields) : null;
    }

    @Override
    public ResourceIterator<DataRecord> query(ReportTypeDto reportType,
                                              long startTimeMillis,
                                              long endTimeMillis,
                                              Filter filter,
                                              FlexFilterEvaluator flexFilterEvaluator,
                                              String flexSearchString,
                                              DeviceToInterfaceInfoMapForFilter deviceToInterfaceInfoMapForFilter,
                                              boolean immediate) {
        ValidationUtils.checkNull(reportType);
        // Both names come from the span length end minus start. A span below the 1h threshold, or
        // a disabled report, leaves one of them null, which leads to an empty result.
        String measurementName = resolveMeasurementName(reportType, startTimeMillis, endTimeMillis);
        String retentionPolicyName = resolveRetentionPolicyName(reportType, startTimeMillis, endTimeMillis);
        InfluxReportSchema schema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        String fieldList = fieldListMap.get(reportType);
        if (measurementName == null || schema == null || fieldList == null || retentionPolicyName == null) {
            LOGGER.error("Query: report type {} not supported.", reportType);
            return new EmptyResourceIterator<>();
        }

        // Each filter fragment is either empty or starts with " AND ", so it can be appended
        // directly after the time condition.
        String fastDeviceInterfaceFilter = InfluxReportStoreUtils.resolveFastDeviceInterfaceFilterString(filter, schema);
        if (StringUtils.isNotEmpty(fastDeviceInterfaceFilter)) {
            fastDeviceInterfaceFilter = " AND " + fastDeviceInterfaceFilter;
        }

        String flowDirectionFilter = InfluxReportStoreUtils.resolveDirectionFilterString(filter, schema);
        if (StringUtils.isNotEmpty(flowDirectionFilter)) {
            flowDirectionFilter = " AND " + flowDirectionFilter;
        }

        String flexEntitiesFilter = "";
        // if fastDeviceInterfaceFilter exists, it contains enough; if it is empty, we can try to calculate flexEntitiesFilter
        if (StringUtils.isEmpty(fastDeviceInterfaceFilter)) {
            flexEntitiesFilter = InfluxReportStoreUtils.resolveFlexFilterStringEntities(flexFilterEvaluator, flexSearchString, deviceToInterfaceInfoMapForFilter, schema);
            if (StringUtils.isNotEmpty(flexEntitiesFilter)) {
                flexEntitiesFilter = " AND " + flexEntitiesFilter;
            }
        }
        // This yields, for example, SELECT "time", ... FROM "livenx"."Flow1h"."applications1h"
        // WHERE time >= 1000ms AND time < 5000ms followed by any filter fragments. The start is
        // inclusive and the end is exclusive.
        String queryString = String.format(
                "SELECT %s " +
                        "FROM \"%s\".\"%s\".\"%s\" " +
                        "WHERE time >= %sms AND time < %sms " +
                        "%s %s %s",
                fieldList,
                "livenx", retentionPolicyName, measurementName,
                startTimeMillis, endTimeMillis,
                fastDeviceInterfaceFilter, flowDirectionFilter, flexEntitiesFilter);

        InfluxQuery query = new InfluxQuery(queryString)
                .withDatabase("livenx")
                .withImmediate(immediate);
        try {
            InfluxQueryResult queryResult = influx.query(query);
            // One path is used for every row. The exporter id is parsed from the report type's
            // string form.
            BandPath<String, ExporterId> bandPath = new BandPath<>(Path.root(), ExporterId.fromString(reportType.toString()));
            // Rows are read from the query result only as the caller advances. Rows for which
            // interpretRecord returns null are skipped.
            return new AbstractResourceIterator<DataRecord>(true) {
                final Template reportTemplate = templateMap.get(reportType);
                // Null only if the report type has no template, in which case fetchNext logs the
                // error and ends the iteration.
                final DataRecordBuilder dataRecordBuilder = reportTemplate != null ? new DataRecordBuilder(reportTemplate, SnmpInfoElements.getInfoElementMap()) : null;

                @Override
                protected ImmutableSingleton<DataRecord> fetchNext() {
                    if (dataRecordBuilder == null) {
                        LOGGER.error("Query fetch next: report type {} not supported.", reportType);
                        return null;
                    }
                    try {
                        while (queryResult.hasNext()) {
                            InfluxRecord influxRecord = queryResult.next();
                            DataRecord dataRecord = InfluxReportStoreUtils.interpretRecord(dataRecordBuilder, bandPath, schema, influxRecord);
                            if (dataRecord != null) {
                                return new ImmutableSingleton<>(dataRecord);
                            }
                        }
                    } catch (InfluxException e) {
                        LOGGER.error("Fetch next failed: ", e);
                    }
                    return null;
                }
            };
        } catch (InfluxException e) {
            LOGGER.error("Query failed: ", e);
            return new EmptyResourceIterator<>();
        }
    }

    @Override
    public void shutdown() {
        // The config listener is detached and the live executors are shut down here. After this,
        // purge age changes no longer reach the retention policies.
        sdfConfigManager.removeSdfConfigListener(configListener);
        // ExecutorService.shutdown lets already queued batches run but does not wait for them.
        // Migration processors are left as they are.
        liveExecutorMap.values().forEach(ExecutorService::shutdown);
    }

    /**
     * Returns the 1h processor, which is given the 6h one, which is given the 1d one. The 1d
     * processor is given null and ends the chain. Each level gets its own modulo counter but the
     * same key extractor and aggregate function.
     */
    private InfluxReportStreamProcessor createChainedStreamProcessor(String measurement, InfluxReportSchema schema) {
        ValidationUtils.checkNull(measurement);
        // build 1D first, then 6H, then 1H, each one feeding the next coarser one
        InfluxReportStreamProcessor influxReportStreamProcessor1d = new InfluxReportStreamProcessor(influx, "livenx", RETENTION_POLICY_1D, measurement, schema,
                Duration.ofDays(1), this::extractKey, InfluxReportStoreUtils::aggregate, new AtomicModuloCounter(NANOS_COUNTER_MODULO), null,
                longTermFlowStore, longTermStoreSchemaManager);
        InfluxReportStreamProcessor influxReportStreamProcessor6h = new InfluxReportStreamProcessor(influx, "livenx", RETENTION_POLICY_6H, measurement, schema,
                Duration.ofHours(6), this::extractKey, InfluxReportStoreUtils::aggregate, new AtomicModuloCounter(NANOS_COUNTER_MODULO),
                influxReportStreamProcessor1d, longTermFlowStore, longTermStoreSchemaManager);
        return new InfluxReportStreamProcessor(influx, "livenx", RETENTION_POLICY_1H, measurement, schema,
                Duration.ofHours(1), this::extractKey, InfluxReportStoreUtils::aggregate, new AtomicModuloCounter(NANOS_COUNTER_MODULO),
                influxReportStreamProcessor6h, longTermFlowStore, longTermStoreSchemaManager);
    }

    /**
     * Migrates each enabled report type in turn, on the thread that runs it. Every report uses the
     * same end time, taken once at the start.
     */
    private void migrateAllLongTermData() {
        long migrationEndTime = System.currentTimeMillis();
        for (ReportTypeDto reportType : MEASUREMENT_MAP.keySet()) {
            if (!influxEnabled(reportType)) {
                continue;
            }
            String propName = INFLUX_REPORT_MIGRATE_PROP_MAP.get(reportType);
            // A missing property gives 7 days. A negative value matches neither branch, so that
            // report is left alone.
            int migrateDays = ApplicationProperties.getIntProperty(propName, DEFAULT_MIGRATION_DAYS);
            if (migrateDays > 0) {
                Properties properties = new Properties();
                // Written before migrating, so a restart does not migrate again even if this run
                // fails. A write failure is only logged, and migration still goes ahead.
                properties.put(propName, 0); //Don't migrate data again
                try {
                    ApplicationProperties.updateUserPropertiesAndWriteToDisk(properties);
                } catch (IOException e) {
                    LOGGER.error("Could not update long term data migration properties.", e);
                }
                // The start is the end minus whole days. With 7 days that is 604,800,000 ms
                // earlier.
                migrateLongTermData(reportType, migrationEndTime, migrationEndTime - Duration.of(migrateDays, ChronoUnit.DAYS).toMillis());
            } else if (migrateDays == 0) {
                // migration days pref set to 0. Correct erroneous influx migration time if exists.
                correctErroneousInfluxMigrationStartTime(reportType);
            }
        }
    }

    /**
     * Store time indicating migration start for a report type, used later in deciding whether to run a report
     * from influx or not.
     * @param reportType Report type whose migration started
     * @param migrationStartTimeMillis report migration start time
     */
    private void insertMigrationStartTime(ReportTypeDto reportType, long migrationStartTimeMillis) {
        ValidationUtils.checkNull(reportType);

        // The point always has time 0, so each call replaces the earlier marker for that report's
        // tag. Failures are logged and not thrown.
        Point.Builder pointBuilder = Point.measurement(MIGRATION_START_TIME_MEASUREMENT);
        pointBuilder.time(0, TimeUnit.NANOSECONDS)
                .tag(MIGRATION_START_TIME_REPORT_TYPE_KEY, reportType.getDisplayName())
                .addField(MIGRATION_START_TIME_MILLIS_KEY, migrationStartTimeMillis);
        try {
            influx.insert("livenx", RETENTION_POLICY_ETERNAL.getName(), Collections.singletonList(pointBuilder.build()));
        } catch (InfluxException e) {
            LOGGER.error(String.format("Unable to store Migration Start time for report type %s", reportType), e);
        }
    }

    /**
     * Determine report migration start time
     * @param reportType for which migration start time is to be retrieved for.
     * @return Optional, empty if start time for migration does not exist else contained migration start time.
     */
    private Optional<Long> findMigrationStartTimeMillis(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        // The bandwidth aliases are not keys of MEASUREMENT_MAP, so they always get an empty
        // result here, and hasRequiredData returns false for them.
        if(!MEASUREMENT_MAP.keySet().contains(reportType) || !influxEnabled(reportType)) {
            return Optional.empty();
        }
        // Matches the marker by the report's display name and reads only the first row returned.
        String queryString = String.format("SELECT %s FROM %s.%s.%s WHERE %s = '%s'",
                MIGRATION_START_TIME_MILLIS_KEY, "livenx", RETENTION_POLICY_ETERNAL.getName(),
                MIGRATION_START_TIME_MEASUREMENT, MIGRATION_START_TIME_REPORT_TYPE_KEY, reportType.getDisplayName());
        // The result is closed by try-with-resources on every path, including the early return.
        try (InfluxQueryResult currentMeasurementQueryResult = influx.query(new InfluxQuery(queryString))) {
            if (currentMeasurementQueryResult.hasNext()) {
                return Optional.of(currentMeasurementQueryResult.next().getLong(MIGRATION_START_TIME_MILLIS_KEY));
            }
        } catch (InfluxException e) {
            LOGGER.error("failed to retrieve migration start time", e);
        }
        return Optional.empty();
    }

    /**
     * Determine if influx has data for doing report generation
     * @param reportType for which report to run
     * @param startTimeMillis report start time
     * @return true if required data exists otherwise false.
     */
    @Override
    public boolean hasRequiredData(ReportTypeDto reportType, long startTimeMillis) {
        ValidationUtils.checkNull(reportType);
        Optional<Long> migrationStartTimeMillis = findMigrationStartTimeMillis(reportType);
        if (migrationStartTimeMillis.isPresent()) {
            // Data counts as present only from the marker onwards. A marker of 1,000 with a start
            // of 2,000 gives true. While migration runs, the marker is Long.MAX_VALUE, so every
            // start gives false.
            if (migrationStartTimeMillis.get() <= startTimeMillis) {
                return true;
            } else {
                LOGGER.info(String.format("Influx does not have required data for report type: %s with query start time: %s. Report data is available" +
                                " in influx from %s", reportType, new Date(startTimeMillis),
                        new Date(migrationStartTimeMillis.get()).toString()));
                return false;
            }
        }
        LOGGER.info(String.format("Influx does not have required data for report type: %s with query start time: %s. Report data is not available" +
                " in influx", reportType, new Date(startTimeMillis)));
        return false;
    }

    /**
     * Drop all measurements corresponding to a report
     *
     * @param reportType for which measurements to be dropped
     */
    private void dropMeasurementsOfReport(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        // Only report types with a migrate-days property pass, which are the five base types. Any
        // other type is rejected before anything is dropped.
        ValidationUtils.validateParam("Report Type", reportType, INFLUX_REPORT_MIGRATE_PROP_MAP::containsKey);
        String measurementPrefix = MEASUREMENT_MAP.get(reportType);
        try {
            // Drops the 1h, 6h and 1d measurements. A failure is only logged, so migration
            // continues on top of whatever remains.
            influxManager.removeMeasurement("livenx", measurementPrefix +  "1h");
            influxManager.removeMeasurement("livenx", measurementPrefix +  "6h");
            influxManager.removeMeasurement("livenx", measurementPrefix +  "1d");
        } catch (InfluxException e) {
            LOGGER.error("Unable to delete measurements for report type" + reportType, e);
        }
    }

    private void streamProcessMigrationRecords(ReportTypeDto reportType, List<InfluxReportRecord> influxRecords) {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(influxRecords);

        String measurement = MEASUREMENT_MAP.get(reportType);
        if (measurement != null) {
            // The migration chain is built on the first batch. accept runs on the calling
            // migration thread, unlike live batches, which go through an executor.
            migrationInfluxReportStreamProcessorMap.computeIfAbsent(reportType, r ->
                            createChainedStreamProcessor(measurement, INFLUX_REPORT_SCHEMA_MAP.get(reportType)))
                    .accept(influxRecords);
        }
    }

    /**
     * Flushes the migration chain by calling processMigrationFinishedInterval. It only works after
     * at least one streamProcessMigrationRecords call has created the chain, which
     * migrateLongTermData always makes.
     */
    private void finishReportMigration(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        InfluxReportStreamProcessor processor = migrationInfluxReportStreamProcessorMap.get(reportType);
        if (processor != null) {
            processor.processMigrationFinishedInterval();
        } else {
            LOGGER.error("failed to get stream processor for report type {}", reportType);
        }
    }

    /**
     * The key is the tags plus the key fields. Aggregated values are left out, so records that
     * differ only in counts share a key.
     */
    private InfluxReportKey extractKey(InfluxReportRecord record) {
        return new InfluxReportKey(record.getTags(), record.getKeyFields());
    }

    /**
     * Accepts only the five base report types and throws for any other. The record is built by
     * buildMigrationInfluxRecord.
     */
    private InfluxReportRecord buildMigrationRecord(long timeMillis,
                                                    ReportTypeDto reportType,
                                                    DataRecord dataRecord) throws InfluxException {
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(dataRecord);

        String measurementName = MEASUREMENT_MAP.get(reportType);
        InfluxReportSchema schema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (measurementName == null || schema == null) {
            LOGGER.error("Build point: report type {} not supported.", reportType);
            throw new InfluxException(String.format("report type %s not supported", reportType));
        }
        return buildMigrationInfluxRecord(timeMillis, measurementName, schema, dataRecord);
    }

    /**
     * Aliases are mapped first. For example, BANDWIDTH_SUMMARY is checked as BANDWIDTH_UTILIZATION
     * and is on unless its disable property is true. TOP_CONVERSATIONS is on only when its enable
     * property is true. A type in neither map is always off.
     */
    public static boolean influxEnabled(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        ReportTypeDto reportTypeToCheck = getInternalReportType(reportType);
        return (INFLUX_REPORT_DISABLE_PROP_MAP.containsKey(reportTypeToCheck) && !ApplicationProperties.getBooleanProperty(INFLUX_REPORT_DISABLE_PROP_MAP.get(reportTypeToCheck), false))
        || (INFLUX_REPORT_ENABLE_PROP_MAP.containsKey(reportTypeToCheck) && ApplicationProperties.getBooleanProperty(INFLUX_REPORT_ENABLE_PROP_MAP.get(reportTypeToCheck), false));
    }

    /**
     * Unlike buildRecord, aggregated values are read straight from the data record, and every kind
     * of failure yields null. That includes the InfluxException thrown for a tag, because the
     * outer catch takes it too.
     */
    public static InfluxReportRecord buildMigrationInfluxRecord(long timeMillis, String measurementName, InfluxReportSchema schema, DataRecord dataRecord) {
        ValidationUtils.checkAllNull(schema, dataRecord);
        ValidationUtils.checkEmptyString(measurementName);

        List<Pair<String, String>> tags = new ArrayList<>();
        List<Pair<String, Object>> keyFields = new ArrayList<>();
        List<Triple<String, FlexAggregationAlgorithms, Long>> nonKeyFields = new ArrayList<>();
        try {
            for (Map.Entry<InfoElement<?>, String> entry : schema.getTags().entrySet()) {
                InfoElement<?> infoElement = entry.getKey();
                String tagName = entry.getValue();
                String tagValue;
                try {
                    tagValue = getTagValueFromDataRecord(infoElement, dataRecord);
                } catch (Exception e) {
                    LOGGER.debug("Could not read tag value for migration from {}.", infoElement);
                    throw new InfluxException(String.format("Could not read tag value for migration from %s", infoElement), e);
                }
                if (tagValue == null) {
                    return null;
                }
                tags.add(ImmutablePair.makePair(tagName, tagValue));
            }
            int numFields = 0;
            for (Map.Entry<InfoElement<?>, Pair<String, FlexAggregationAlgorithms>> entry : schema.getFields().entrySet()) {
                InfoElement<?> infoElement = entry.getKey();
                String fieldName = entry.getValue().getFirst();
                // Every field must have a value, whether it is a key field or an aggregated field.
                // One null drops the record.
                Object fieldValue = getFieldValueFromDataRecord(infoElement, dataRecord);
                if(fieldValue == null) {
                    return null;
                }
                FlexAggregationAlgorithms algorithm = entry.getValue().getSecond();
                if (algorithm == null) {
                    keyFields.add(ImmutablePair.makePair(fieldName, fieldValue));
                } else {
                    // getFieldValueFromDataRecord returns a Long for numeric elements and a String
                    // otherwise. A String here raises ClassCastException, which the outer catch
                    // turns into null.
                    nonKeyFields.add(ImmutableTriple.makeTriple(fieldName, algorithm, (Long) fieldValue));
                }
                numFields++;
            }
            // This count includes key fields, so any schema with at least one field gives a
            // record.
            return numFields > 0 ? new InfluxReportRecord(Duration.ofMillis(timeMillis).toNanos(), measurementName, "30m", tags, keyFields, nonKeyFields) : null;
        } catch (Exception e) {
            LOGGER.error("failed to build migration record", e);
            return null;
        }
    }
    /**
     * Migrate all existing long term Report data from the long term flow store to influxdb against a report type.
     *
     * @param migrationStartTimeMillis time in milli-seconds representing migration time interval start
     *
     * @param reportType            Type of report to be migrated
     * @param migrationEndTimeMillis time in milli-seconds representing migration time interval end
     */
    private void migrateLongTermData(ReportTypeDto reportType, long migrationEndTimeMillis, long migrationStartTimeMillis) {
        ValidationUtils.checkNull(reportType);

        // The marker is set to Long.MAX_VALUE first, so hasRequiredData rejects every start while
        // data is missing. If migration fails, it stays there until
        // correctErroneousInfluxMigrationStartTime resets it on a later start whose migrate-days
        // property is 0.
        insertMigrationStartTime(reportType, Long.MAX_VALUE);

        // Old roll-up measurements are removed so migrated data is not mixed with earlier
        // contents.
        dropMeasurementsOfReport(reportType);

        ResourceIterator<DataRecord> flowRecordsIterator = getFlowRecordIterator(longTermFlowStore, longTermStoreSchemaManager, reportType, migrationStartTimeMillis, migrationEndTimeMillis);
        List<InfluxReportRecord> influxRecords = new ArrayList<>(MIGRATION_BATCH_SIZE);
        long recordsMigrated = 0;
        try {
            while (flowRecordsIterator.hasNext()) {
                DataRecord dataRecord = flowRecordsIterator.next();
                InfluxReportRecord influxRecord = buildMigrationRecord(dataRecord.getTimeMillis(), reportType, dataRecord);
                if (influxRecord != null) {
                    influxRecords.add(influxRecord);
                    recordsMigrated++;
                    // A new list is made after each flush because the processor was given the
                    // previous one. A list is never reused.
                    if (influxRecords.size() >= MIGRATION_BATCH_SIZE) {
                        streamProcessMigrationRecords(reportType, influxRecords);
                        LOGGER.info("Migrated {} records for report type {}", recordsMigrated, reportType);
                        influxRecords = new ArrayList<>(MIGRATION_BATCH_SIZE);
                    }
                }
            }
            // The last batch may be partial or empty. It is still passed on, so the migration
            // chain exists before finishReportMigration runs.
            streamProcessMigrationRecords(reportType, influxRecords);
            finishReportMigration(reportType);
            LOGGER.info("Migrated {} records for report type {}", recordsMigrated, reportType);
            // Reached only after every batch succeeded. The marker then moves from Long.MAX_VALUE
            // to the real start.
            insertMigrationStartTime(reportType, migrationStartTimeMillis);
        } catch (Exception e) {
            LOGGER.error("Could not migrate data records.", e);
        } finally {
            // Closed on every path, including after a logged failure.
            IoUtils.tryClose(flowRecordsIterator);
        }
    }

    /**
     * Reads the report's long-term flow records for the span. The template filter is built from
     * the report definition's key makers and its flow technology definitions, plus those required
     * for the report type, and one query per resolved location is joined by
     * FlowStoreUtils.flatMap.
     */
    public static ResourceIterator<DataRecord> getFlowRecordIterator(FlowStore longTermFlowStore, LongTermStoreSchemaManager longTermStoreSchemaManager,
                                                                     ReportTypeDto reportType, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(longTermFlowStore);
        ValidationUtils.checkNull(longTermStoreSchemaManager);
        ValidationUtils.checkNull(reportType);
        ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
        ReportDefinition reportDefinition = reportConfigurationManager.getReportDefinition(reportType);
        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new ArrayList<>();
        flowTechnologyTypeDefinitions.add(reportDefinition.getFlowTechnologyTypeDefinition());
        Set<FlowTechnologyType> requiredFlowTechnologyTypes = NetFlowReportUtils.createRequiredFlowTechnologyTypes(reportType);
        for (FlowTechnologyType requiredFlowTechnologyType : requiredFlowTechnologyTypes) {
            FlowTechnologyTypeDefinition flowTechnologyTypeDefinition = requiredFlowTechnologyType.getDefinition();
            flowTechnologyTypeDefinitions.add(flowTechnologyTypeDefinition);
        }
        FlexKeyMaker[] flexKeyMakers = reportDefinition.getFlexKeyMakers();
        FlexKeyMakerFilterPairs flexKeyMakerFilterPairs = new FlexKeyMakerFilterPairs(flexKeyMakers);
        @SuppressWarnings("rawtypes")
        TemplateFilter templateFilter = NodeFlowUtils.getTemplateFilter(flexKeyMakerFilterPairs.getFlexKeyMakers(), flowTechnologyTypeDefinitions, longTermFlowStore).getFirst();

        List<QueryLocation> queryLocationIterator = longTermStoreSchemaManager.resolveQueryLocationsForAllDevices(
                reportType, reportDefinition.getFlowTechnologyType(), startTimeMillis, endTimeMillis);
        return FlowStoreUtils.flatMap(queryLocationIterator,
                queryLocation -> longTermFlowStore.queryFlowRecords(
                        new FlowStoreQueryParams()
                                .setDataSource(queryLocation.getDataSource())
                                .setQueryPath(queryLocation.getQueryPath())
                                .setTimeRange(queryLocation.getTimeRange())
                                .setTemplateFilter(templateFilter)));
    }

    /**
     * Joins the prefix and suffix, for example "applications" and "6h" into "applications6h". It
     * returns null when the report is disabled or has no prefix, or when the span is too short.
     */
    private String resolveMeasurementName(ReportTypeDto reportType, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(reportType);

        if (influxEnabled(reportType)) {
            String measurementPrefix = resolveMeasurementPrefix(reportType);
            if (measurementPrefix != null) {
                String measurementSuffix = resolveMeasurementSuffix(startTimeMillis, endTimeMillis);
                if (measurementSuffix != null) {
                    return measurementPrefix + measurementSuffix;
                }
            }
        }
        LOGGER.info(String.format("Not able to resolve Measurement Name for report: %s, starttime: %d, endtime: %d",
                reportType,
                startTimeMillis,
                endTimeMillis)
        );
        return null;
    }

    private String resolveMeasurementPrefix(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        // Aliases are mapped before the lookup, so every bandwidth report reads the
        // "bandwidthUtilization" measurements.
        return MEASUREMENT_MAP.get(getInternalReportType(reportType));
    }

    /**
     * Only the three bandwidth aliases are changed, to BANDWIDTH_UTILIZATION. Every other type is
     * returned as it is.
     */
    private static ReportTypeDto getInternalReportType(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        switch (reportType) {
            case INTERFACE_BANDWIDTH:
            case INTERFACE_INOUT_BANDWIDTH_SUMMARY:
            case BANDWIDTH_SUMMARY:
                reportType = ReportTypeDto.BANDWIDTH_UTILIZATION;
                break;
            default:
                return reportType;
        }
        return reportType;
    }

    /**
     * The thresholds are tested from 1d down to 1h, and the first one the span meets wins. A span
     * below the 1h threshold gives null.
     */
    private String resolveMeasurementSuffix(long startTimeMillis, long endTimeMillis) {
        long duration = endTimeMillis - startTimeMillis;
        if (duration >= LongTermReportConfigurationManager.ONE_DAY_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return "1d";
        } else if (duration >= LongTermReportConfigurationManager.SIX_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return "6h";
        } else if (duration >= LongTermReportConfigurationManager.ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return "1h";
        } else {
            return null;
        }
    }

    /**
     * Uses the same thresholds in the same order as resolveMeasurementSuffix, so a "…1d"
     * measurement is always queried in the Flow1d policy.
     */
    private String resolveRetentionPolicyName(ReportTypeDto reportType, long startTime, long endTime) {
        ValidationUtils.checkNull(reportType);
        long duration = endTime - startTime;
        if (duration >= LongTermReportConfigurationManager.ONE_DAY_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return RETENTION_POLICY_1D.getName();
        } else if (duration >= LongTermReportConfigurationManager.SIX_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return RETENTION_POLICY_6H.getName();
        } else if (duration >= LongTermReportConfigurationManager.ONE_HOUR_ROLL_UP_STORE_DURATION_THRESHOLD_MILLIS) {
            return RETENTION_POLICY_1H.getName();
        } else {
            LOGGER.info(String.format("Not able to resolve Retention Policy for report: %s, starttime: %d, endtime: %d",
                    reportType,
                    startTime,
                    endTime)
            );
            return null;
        }
    }

    /**
     * The template lists the schema's tag elements, then its field elements, each at maximum
     * length. An unknown report type throws.
     */
    private Template makeReportTemplate(ReportTypeDto reportType, int templateId) {
        ValidationUtils.checkNull(reportType);

        InfluxReportSchema influxReportSchema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (influxReportSchema == null) {
            throw new IllegalArgumentException(String.format("Make report template: report type %s not supported.", reportType));
        }
        Template.Builder reportTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, templateId);
        for (InfoElement<?> infoElement : influxReportSchema.getTags().keySet()) {
            reportTemplateBuilder.addFieldWithMaxLength(infoElement);
        }
        for (InfoElement<?> infoElement : influxReportSchema.getFields().keySet()) {
            reportTemplateBuilder.addFieldWithMaxLength(infoElement);
        }
        return reportTemplateBuilder.build();
    }

    /**
     * Produces "time" followed by each tag name and then each field name, all in double quotes and
     * separated by ", ", in schema order. An unknown report type throws.
     */
    private String makeFieldList(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        InfluxReportSchema influxReportSchema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (influxReportSchema == null) {
            throw new IllegalArgumentException(String.format("Make field list: report type %s not supported.", reportType));
        }

        StringBuilder fieldListBuilder = new StringBuilder();
        fieldListBuilder.append("\"time\"");
        for (String tag : influxReportSchema.getTags().values()) {
            fieldListBuilder.append(", \"").append(tag).append("\"");
        }
        for (Pair<String, FlexAggregationAlgorithms> field : influxReportSchema.getFields().values()) {
            fieldListBuilder.append(", \"").append(field.getFirst()).append("\"");
        }
        return fieldListBuilder.toString();
    }

    /**
     * Builds a continuous-query statement for the legacy policy that sums the base measurement
     * into 30m bins, offset by 5 minutes, into measurement_30m. Tags and key fields are in the
     * GROUP BY, while aggregated fields are in the SELECT.
     */
    private String makeCqQuery30M(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        String measurementName = MEASUREMENT_MAP.get(reportType);
        InfluxReportSchema influxReportSchema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (measurementName == null || influxReportSchema == null) {
            throw new IllegalArgumentException(String.format("Make continuous query: report type %s not supported.", reportType));
        }

        String tagList = influxReportSchema.getTags().values().stream()
                .map((field) -> "\"" + field + "\"")
                .collect(Collectors.joining(", "));
        String nonAggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() == null)
                .map((field) -> "\"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        String aggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() != null)
                .map((field) -> AGGREGATION_ALGORITHMS_MAP.get(field.getSecond()) + "(\"" + field.getFirst() + "\") AS \"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s " +
                        "INTO \"%s\".\"%s\".\"%s\" " +
                        "FROM \"%s\".\"%s\".\"%s\" " +
                        // 30 minute bins, offset by 5 minutes
                        "GROUP BY time(%s,%s), %s",
                aggrFieldList,
                "livenx", LEGACY_RETENTION_POLICY, measurementName + "_" + "30m",
                "livenx", LEGACY_RETENTION_POLICY, measurementName,
                "30m", InfluxUtils.formatDuration(OFFSET_INTERVAL_5M), joinGroupByLists(tagList, nonAggrFieldList));
    }

    /**
     * Like makeCqQuery30M, but reads measurement_30m and writes measurement_3h in 3h bins offset
     * by 30 minutes.
     */
    private String makeCqQuery3H(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        String measurementName = MEASUREMENT_MAP.get(reportType);
        InfluxReportSchema influxReportSchema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (measurementName == null || influxReportSchema == null) {
            throw new IllegalArgumentException(String.format("Make continuous query: report type %s not supported.", reportType));
        }

        String tagList = influxReportSchema.getTags().values().stream()
                .map((field) -> "\"" + field + "\"")
                .collect(Collectors.joining(", "));
        String nonAggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() == null)
                .map((field) -> "\"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        String aggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() != null)
                .map((field) -> AGGREGATION_ALGORITHMS_MAP.get(field.getSecond()) + "(\"" + field.getFirst() + "\") AS \"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s " +
                        "INTO \"%s\".\"%s\".\"%s\" " +
                        "FROM \"%s\".\"%s\".\"%s\" " +
                        // 3 hour bins, offset by 30 minutes
                        "GROUP BY time(%s,%s), %s",
                aggrFieldList,
                "livenx", LEGACY_RETENTION_POLICY, measurementName + "_" + "3h",
                "livenx", LEGACY_RETENTION_POLICY, measurementName + "_" + "30m",
                "3h", InfluxUtils.formatDuration(OFFSET_INTERVAL_30M), joinGroupByLists(tagList, nonAggrFieldList));
    }

    /**
     * Like makeCqQuery3H, but reads measurement_3h and writes measurement_1d in 1d bins offset by
     * 3 hours.
     */
    private String makeCqQuery1D(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);

        String measurementName = MEASUREMENT_MAP.get(reportType);
        InfluxReportSchema influxReportSchema = INFLUX_REPORT_SCHEMA_MAP.get(reportType);
        if (measurementName == null || influxReportSchema == null) {
            throw new IllegalArgumentException(String.format("Make continuous query: report type %s not supported.", reportType));
        }

        String tagList = influxReportSchema.getTags().values().stream()
                .map((field) -> "\"" + field + "\"")
                .collect(Collectors.joining(", "));
        String nonAggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() == null)
                .map((field) -> "\"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        String aggrFieldList = influxReportSchema.getFields().values().stream()
                .filter((field) -> field.getSecond() != null)
                .map((field) -> AGGREGATION_ALGORITHMS_MAP.get(field.getSecond()) + "(\"" + field.getFirst() + "\") AS \"" + field.getFirst() + "\"")
                .collect(Collectors.joining(", "));
        return String.format("SELECT %s " +
                        "INTO \"%s\".\"%s\".\"%s\" " +
                        "FROM \"%s\".\"%s\".\"%s\" " +
                        // 1 day bins, offset by 3 hours
                        "GROUP BY time(%s,%s), %s",
                aggrFieldList,
                "livenx", LEGACY_RETENTION_POLICY, measurementName + "_" + "1d",
                "livenx", LEGACY_RETENTION_POLICY, measurementName + "_" + "3h",
                "1d", InfluxUtils.formatDuration(OFFSET_INTERVAL_3H), joinGroupByLists(tagList, nonAggrFieldList));
    }

    /**
     * With no key fields, the tag list is returned alone. Otherwise the two are joined, for
     * example "a", "b" plus "c" gives "a", "b", "c".
     */
    private String joinGroupByLists(String tagList, String nonAggrFieldList) {
        ValidationUtils.checkNull(tagList);
        return StringUtils.isEmpty(nonAggrFieldList) ? tagList : StringUtils.join(new String[]{tagList, nonAggrFieldList}, ", ");
    }

    /**
     * retentionMillis is taken as milliseconds. A failure is only logged, so the previous duration
     * stays in force.
     */
    private void updateRetentionPolicy(RetentionPolicy retentionPolicy, long retentionMillis) {
        try {
            influxManager.createOrUpdateRetentionPolicy(retentionPolicy.withDuration(Duration.ofMillis(retentionMillis)));
        } catch (InfluxException e) {
            LOGGER.error("Unable to update retention policy", e);
        }
    }

    /**
     * Only a marker in the future is changed, such as Long.MAX_VALUE left by a failed migration,
     * and it is reset to now. A missing or past marker is left alone.
     */
    private void correctErroneousInfluxMigrationStartTime(ReportTypeDto reportType) {
        ValidationUtils.checkNull(reportType);
        long currentInstantMillis = Instant.now().toEpochMilli();
        findMigrationStartTimeMillis(reportType).ifPresent(migrationStartTimeMillis -> {
            if (migrationStartTimeMillis > currentInstantMillis) {
                insertMigrationStartTime(reportType, currentInstantMillis);
            }

        });
    }
    /**
     * Exporter id and DSCP values use the special conversion. Every other element is converted
     * through FlexFilterElementValueConversionUtils.getStringValue.
     */
    private static <T> String getTagValueFromDataRecord(InfoElement<T> infoElement, DataRecord dataRecord) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        String specialValue = getSpecialHandledValue(infoElement, dataRecord);
        return specialValue != null ? specialValue :
            FlexFilterElementValueConversionUtils.getStringValue(infoElement, dataRecord.readFieldValue(infoElement));
    }

    /**
     * Numbers come back as Long. For example, an Integer 5 becomes 5L, which
     * buildMigrationInfluxRecord relies on when it casts aggregated values.
     */
    private static <T> Object getFieldValueFromDataRecord(InfoElement<T> infoElement, DataRecord dataRecord) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        String specialValue = getSpecialHandledValue(infoElement, dataRecord);
        if (specialValue != null) {
            return specialValue;
        }
        if (Number.class.isAssignableFrom(infoElement.getFieldDataType().getDataType())) {
            // read number fields as long, no matter what they really are
            return ((Number) dataRecord.readFieldValue(infoElement)).longValue();
        } else {
            // other fields are converted to their string value
            return FlexFilterElementValueConversionUtils.getStringValue(infoElement, dataRecord.readFieldValue(infoElement));
        }
    }

    /**
     * The exporter id becomes its device serial string, and DSCP becomes its toString form. null
     * means the element needs no special handling.
     */
    private static <T> String getSpecialHandledValue(InfoElement<T> infoElement, DataRecord dataRecord) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        if (infoElement.getId().equals(SnmpInfoElements.EXPORTER_ID.getId())) {
            return new ExporterId(dataRecord.readFieldValue(SnmpInfoElements.EXPORTER_ID)).toDeviceSerial().getSerialString();
        } else if (infoElement.getId().equals(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId())) {
            return dataRecord.readFieldValue(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS).toString();
        }
        return null;
    }

    /**
     * A null event is ignored. Otherwise the new purge age goes to the 1h, 6h and 1d policies
     * only, not the eternal one.
     */
    private class ConfigListener extends SdfConfigAdapter {
        @Override
        public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent event) {
            if (event != null) {
                updateRetentionPolicy(RETENTION_POLICY_1H, event.getLongTermFlowStoreConfig().getPurgeAge());
                updateRetentionPolicy(RETENTION_POLICY_6H, event.getLongTermFlowStoreConfig().getPurgeAge());
                updateRetentionPolicy(RETENTION_POLICY_1D, event.getLongTermFlowStoreConfig().getPurgeAge());
            }
        }
    }

    /**
     * The flag is set first so the constructor loop stops creating processors. The volatile field
     * is read once, so the null check and the call use the same processor.
     */
    private void doTimeoutLoadProcess() {
        timeoutLoadProcess = true;
        InfluxReportStreamProcessor processor = executingStreamProcessor;
        if (processor != null) {
            processor.doTimeoutLoadProcess();
        }
    }
}
