package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.analytics.AnalyticsReportFilterService;
import com.melritix.lanet.server.analytics.AnalyticsReportService;
import com.melritix.lanet.server.analytics.AnalyticsReportUtils;
import com.melritix.lanet.server.analytics.FutureReportResult;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;
import com.melritix.lanet.server.core.topology.webui.EntityPropertiesLookups;
import com.melritix.lanet.server.rest.DeviceUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.AnalyticsFlexSearchValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.DeviceMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.InsightsKeyMetadataResponse;
import com.melritix.lanet.server.rest.responses.reporting.SiteMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report of the latest analytics insights per site, application, service provider or device
 * interface. The running report is kept in a field so that cancel() on another thread can reach
 * it.
 */
public class AnalyticsLatestInsightsReport extends AbstractTypedRestReport<ReportResult> {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String SITE_FIELD = "site_name";
    private static final String DEVICE_SERIAL_FIELD = "device_serial";
    private static final String APPLICATION_GROUP_FIELD = "application_group";
    private static final String INTERFACE_NAME_FIELD = "interface_name";
    private static final String SERVICE_PROVIDER_FIELD = "service_provider";
    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    private final UserDefinedEntityProperties udep;
    private final SitesManager sitesManager;
    private final ApplicationGroupsManager applicationGroupsManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final SdfConfigManager configManager;

    /**
     * Holds the running report only while execute() waits on it. It is null before the run starts
     * and after it ends, so cancel() then has nothing to do.
     */
    private final AtomicReference<FutureReportResult> report = new AtomicReference<>();

    public AnalyticsLatestInsightsReport(AnalyticsReportService reportService,
                                         AnalyticsReportFilterService reportFilterService,
                                         UserDefinedEntityProperties udep,
                                         SitesManager sitesManager,
                                         ApplicationGroupsManager applicationGroupsManager,
                                         HistoricalDeviceInfoService historicalDeviceInfoService,
                                         SdfConfigManager configManager) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(udep);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(applicationGroupsManager);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.udep = udep;
        this.sitesManager = sitesManager;
        this.applicationGroupsManager = applicationGroupsManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.configManager = configManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(
                QueryParameterType.EXECUTION_TYPE,
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.FLEX_SEARCH
        );
    }

    /**
     * Flex search terms are checked against the lower-cased entity keywords listed here plus
     * "flow.app".
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        return Arrays.asList(
                new TimeRangeValidator(),
                new AnalyticsFlexSearchValidator(
                        FlexSearchStringUtils.ENTITY_REGION_ID_FLEX_SYNTAX.toLowerCase(),
                        FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX.toLowerCase(),
                        FlexSearchStringUtils.ENTITY_DEVICE_FLEX_SYNTAX.toLowerCase(),
                        FlexSearchStringUtils.ENTITY_GROUP_FLEX_SYNTAX.toLowerCase(),
                        FlexSearchStringUtils.ENTITY_INTERFACE_FLEX_SYNTAX.toLowerCase(),
                        FlexSearchStringUtils.ENTITY_SP_FLEX_SYNTAX.toLowerCase(),
                        "flow.app")
        );
    }

    /**
     * Resolves the flex search into an entity filter and an expression, runs the insights report
     * over the date range and blocks until it has a result.
     */
    @Override
    protected ReportResult execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A missing flex search is sent on as an empty string, so both filter calls below always
        // get a non-null value.
        flexSearch = flexSearch == null ? "" : flexSearch;

        final EntityFilter entityFilter;
        final Expression expression;
        try {
            entityFilter = reportFilterService.resolveFilter(getUsername(), ReportingConstants.ALL_DEVICES_SERIAL, "All Interfaces", flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (IllegalArgumentException | AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // Only these filter failures become user-facing errors. Any other exception from the
            // filter service propagates unchanged.
            throw ReportExceptionUtils.createUserFacingException(exception.getMessage());
        }

        try {

            FutureReportResult futureReportResult = AnalyticsRestReportUtils.executeSafely(() ->
                    reportService.runInsightsByDeviceAndApplication(startDate.getTime(), endDate.getTime(), entityFilter, expression));

            // The report is published only after it has been started. A cancel() that arrives
            // before this point finds null and cancels nothing.
            report.set(futureReportResult);

            return AnalyticsRestReportUtils.getUnchecked(futureReportResult);
        } finally {
            // Cleared on both success and failure, so a later cancel() cannot target a report that
            // has already finished.
            report.set(null);
        }
    }

    @Override
    protected void cancel() {
        // getAndSet takes the report and clears the field in one step. If cancel() races with the
        // finally block in execute(), only one of them sees the report.
        FutureReportResult report = this.report.getAndSet(null);
        if (report != null) {
            try {
                reportService.cancelReport(report.getId());
            } catch (Exception e) {
                // A failed cancellation is logged and not rethrown, so cancel() itself never
                // fails.
                LOGGER.info("Error cancelling report {}", report, e);
            }
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        // A null result, such as from a run that produced nothing, gives an empty table rather
        // than an error.
        if (results == null) {
            return Collections.emptyList();
        }

        Recordset tableRecordset = results.getTableRecordset();

        // createModifiedRecordset reads the serial under DEVICE_SERIAL_FIELD and casts it to
        // DeviceSerial, so this replacement must come first.
        AnalyticsReportUtils.replaceSerialField(tableRecordset, "device_serial_string", DEVICE_SERIAL_FIELD);

        // Results without an interface column get a nullable one. Their rows then take the
        // no-interface branch and are grouped by site and application only.
        if (!tableRecordset.hasField("interface_index") ) {
            tableRecordset.addField(new FieldDef("interface_index", "int", true));
        }

        // Rebuilt before parsing so the parser sees the aggregated key and display fields, not the
        // raw report columns.
        tableRecordset = createModifiedRecordset(tableRecordset);

        // each row is keyed by the site and then either the application, the service provider,
        // or the device and interface
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields(SITE_FIELD, "application_name", DEVICE_SERIAL_FIELD, INTERFACE_NAME_FIELD, SERVICE_PROVIDER_FIELD)
                .rowMetadataCreator(this::createMetadata)
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SITE_FIELD).displayName("Site").type("SiteName").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("application_name").displayName("Application").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(APPLICATION_GROUP_FIELD).displayName("Application Group").build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(DEVICE_SERIAL_FIELD).displayName("Device").stringConverter((serial) -> (serial != null) ? serial.getSerialString() : null).build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(INTERFACE_NAME_FIELD).displayName("Interface Name").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder(SERVICE_PROVIDER_FIELD).displayName("Service Provider").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("max_timestamp").displayName("Last Detection").type("EpochTimestamp").build())
                .addFieldDisplaySchema(RecordsetFieldDisplaySchema.builder("anomaly_count").displayName("Anomaly Count").build())
                .order(SITE_FIELD, "application_name", APPLICATION_GROUP_FIELD, DEVICE_SERIAL_FIELD, INTERFACE_NAME_FIELD, SERVICE_PROVIDER_FIELD, "max_timestamp", "anomaly_count")
                .build();

        List<AggregationResultsResource> resources = parser.parse(tableRecordset);

        return resources;
    }

    /**
     * Parses the input recordset, aggregating row data as necessary.  Additionally resolves the
     * site, application group, interface name and service provider for each row.
     * @param recordset the input recordset to parse.  Should have the fields
     *                  application_name (string)
     *                  device_serial (deviceserial)
     *                  interface_index (int)
     *                  max_timestamp (long)
     *                  anomaly_count (long)
     * @return a new recordset with at most 1000 rows.  Should have the fields
     *                  site_name (string) (aggregation key) (NOT NULLABLE)
     *                  application_name (string) (aggregation key)
     *                  application_group (string) (aggregation key)
     *                  device_serial (deviceserial) (aggregation key)
     *                  interface_name (string) (aggregation key)
     *                  service_provider (string) (aggregation key)
     *                  max_timestamp (long) (aggregation field)
     *                  anomaly_count (long) (aggregation field)
     */
    private Recordset createModifiedRecordset(Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        Recordset result = RecordsetProvider.getDefaultProvider().createRecordset();

        // Site is the only key that may not be null, so the site extractor must give a name for
        // every row.
        result.addField(new FieldDef(SITE_FIELD, "string", false));
        result.addField(new FieldDef("application_name", "string", true));
        result.addField(new FieldDef(APPLICATION_GROUP_FIELD, "string", true));
        result.addField(new FieldDef(DEVICE_SERIAL_FIELD, "DeviceSerial", true));
        result.addField(new FieldDef(INTERFACE_NAME_FIELD, "string", true));
        result.addField(new FieldDef(SERVICE_PROVIDER_FIELD, "string", true));
        result.addField(new FieldDef("max_timestamp", "long", false));
        result.addField(new FieldDef("anomaly_count", "long", false));

        // The index covers exactly the six key columns. The aggregating appender merges rows whose
        // six key values are all equal.
        result.setPrimaryIndex(IndexDef.createAscendingIndex(
                "insight_index",
                Arrays.asList(SITE_FIELD,
                        "application_name",
                        APPLICATION_GROUP_FIELD,
                        DEVICE_SERIAL_FIELD,
                        INTERFACE_NAME_FIELD,
                        SERVICE_PROVIDER_FIELD),
                true));

        Extractor<DeviceSerial, String> siteExtractor = EntityPropertiesLookups.deviceToSiteNameOrDefault(udep);
        // Null or empty application names skip the group lookup and get a null group.
        Function<String, String> applicationGroupFunction = applicationName -> {
            if (StringUtils.isNullOrEmptyString(applicationName)) {
                return null;
            }
            ApplicationGroup applicationGroup = applicationGroupsManager.getGroupForApplication(applicationName);
            return (applicationGroup == null) ? null : applicationGroup.getName();
        };

        // Rows merged under the same key keep the latest detection time and add up their anomaly
        // counts. For example, timestamps 100 and 200 with counts 3 and 4 become one row with 200
        // and 7.
        RecordWriter writer = result.createAggregatingAppender()
                .aggField("max", "max_timestamp")
                .aggField("sum", "anomaly_count")
                .build();

        RecordsetCursor cursor = recordset.cursor();
        while (cursor.hasNext()) {
            cursor.next();

            // Only the interface index may be null. A null timestamp or count would throw
            // NullPointerException when it is unboxed to long.
            Integer interfaceIndex = (Integer) cursor.getFieldValue("interface_index");
            long timestamp = (long) cursor.getFieldValue("max_timestamp");
            long anomalyCount = (long) cursor.getFieldValue("anomaly_count");

            // Every input row needs a device serial, because lookupInterfaceName rejects a null
            // serial even when there is no interface index.
            DeviceSerial deviceSerial = (DeviceSerial) cursor.getFieldValue(DEVICE_SERIAL_FIELD);
            String siteName = siteExtractor.extract(deviceSerial);
            String application = (String) cursor.getFieldValue("application_name");
            String applicationGroup = applicationGroupFunction.apply(application);

            // The service provider is looked up by interface name, so this lookup must come first.
            // An unresolved name also means no provider.
            String interfaceName = lookupInterfaceName(deviceSerial, interfaceIndex);
            String serviceProvider = lookupServiceProvider(deviceSerial, interfaceName);

            // Rows are split by either interface or service provider, but not both.  When the interface
            // index is set, the site is known and the interface has a service provider, the device serial
            // and interface name are cleared so the row is grouped by service provider only.
            if (interfaceIndex != null) {
                if (!SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName) && serviceProvider != null) {
                    // Clearing the serial also means the row gets no device metadata, and
                    // extractKey labels it "Site/Service Provider".
                    deviceSerial = null;
                    interfaceName = null;
                } else {
                    // if we are unspecified, or we have no service provider, we should show by the most detail, interface, which is the default.
                    serviceProvider = null;
                }
            } else {
                // without an interface index the device serial is not kept
                deviceSerial = null;
            }

            writer.setFieldValues(new Object[] {
                    siteName,
                    application,
                    applicationGroup,
                    deviceSerial,
                    interfaceName,
                    serviceProvider,
                    timestamp,
                    anomalyCount
            });
            // Commit either adds a new row or merges the values into an existing row with the same
            // six key values.
            writer.commit();
        }

        // latest and most frequent insights first, at most 1000 rows
        return result.selectAll().orderByDesc("max_timestamp", "anomaly_count").limit(1000).execute().getResult().toRecordset();
    }


    /**
     * Creates the metadata for the given cursor, which should point at a single row.
     * The row key comes first, followed by the site and device metadata where available.
     * @param cursor the cursor to parse.  Should have the fields:
     *               site_name (string) (NOT NULLABLE)
     *               application_name (string)
     *               application_group (string)
     *               device_serial (deviceserial)
     *               interface_name (string)
     *               service_provider (string)
     * @return list of metadata responses for the row represented by the cursor
     */
    private List<MetaDataResponse> createMetadata(RecordsetCursor cursor) {
       // Builds the metadata list for one parsed row. The row key entry is always first.
       ValidationUtils.checkNull(cursor);

       List<MetaDataResponse> metadata = new ArrayList<>();

        String rowKey = extractKey(cursor);
        metadata.add(createRowTypeMetadataResponse(rowKey));

       // add site information
       String siteName = (String) cursor.getFieldValue(SITE_FIELD);

        try {
            // The unspecified site has no site metadata. A site name unknown to the sites manager
            // is logged and skipped, and the row still gets its key and device metadata.
            if (!SiteConstants.UNSPECIFIED_SITE.getSiteName().equals(siteName)) {
                Site site = sitesManager.getSiteByName(siteName);
                metadata.add(createSiteMetadataResponse(site));
            }
        } catch (NoSuchObjectException e) {
            LOGGER.info("Skipping site with name {} since it is not managed", siteName);
        }

       DeviceSerial deviceSerial = (DeviceSerial) cursor.getFieldValue(DEVICE_SERIAL_FIELD);

       // A serial is present only on device/interface rows, because createModifiedRecordset clears
       // it for service provider rows and for rows without an interface index.
       if (deviceSerial != null) {
           metadata.add(createDeviceMetadataResponse(deviceSerial));
       }

       return metadata;
    }

    private MetaDataResponse createDeviceMetadataResponse(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        ImmutablePair<String, String> namePair = DeviceUtils.getDeviceNamesForDeviceSerial(historicalDeviceInfoService, configManager, deviceSerial);
        return new MetaDataResponse(MetadataResponseType.DEVICE.getFieldName(), new DeviceMetadataResponse(deviceSerial.toString(), namePair.getFirst(), namePair.getSecond()));
    }

    /**
     * Extracts the key to display in the row that represents the breadcrumb path
     * @param cursor the cursor to parse.  Should have the fields
     *               site_name (string) (NOT NULLABLE)
     *               application_name (string)
     *               application_group (string)
     *               device_serial (deviceserial)
     *               interface_name (string)
     *               service_provider (string)
     * @return string representing the key, which is Site/Application, Site/Service Provider, or Site/Device/Interface.
     */
    private static String extractKey(RecordsetCursor cursor) {
        // Builds the breadcrumb label from which key fields are set. Site always comes first, for
        // example "Site/Device/Interface".
        ValidationUtils.checkNull(cursor);

        List<String> keys = new ArrayList<>();

        keys.add("Site");

        // Service provider is checked first. A row with neither a provider nor an interface name,
        // including one whose interface name could not be resolved, is labeled "Site/Application".
        if (hasValue(SERVICE_PROVIDER_FIELD, cursor)) {
            keys.add("Service Provider");
        } else if (hasValue(INTERFACE_NAME_FIELD, cursor)) {
            keys.add("Device");
            keys.add("Interface");
        } else {
            keys.add("Application");
        }

        return String.join("/", keys);
    }

    private static boolean hasValue(String fieldName, RecordsetCursor cursor) {
        ValidationUtils.checkNull(fieldName);
        ValidationUtils.checkNull(cursor);

        return cursor.getFieldValue(fieldName) != null;
    }

    /**
     * Determines the interface name that may be associated with the device and the given interface index
     * and returns it.
     * @param serial the serial, cannot be null
     * @param interfaceIndex the interface index that may be associated with the device
     * @return the interface name or null if it cannot be determined
     */
    private String lookupInterfaceName(DeviceSerial serial, Integer interfaceIndex){
        // The serial is checked before the index, so a null serial fails even when the index is
        // null.
        ValidationUtils.checkNull(serial);

        if (interfaceIndex == null) {
            return null;
        }

        // A device with no interface map gives a null name, and its row is then handled like one
        // with no interface.
        ImmutableMap<Long, HistoricalInterfaceInfo> lookupMap = historicalDeviceInfoService.getDeviceInterfaceIndexMap(serial);
        if (lookupMap == null) {
            return null;
        }

        // The map is keyed by Long, so the index must be widened. Looking it up with the Integer
        // itself would not match any key.
        HistoricalInterfaceInfo historicalInterfaceInfo = lookupMap.get(interfaceIndex.longValue());
        if (historicalInterfaceInfo == null) {
            return null;
        }

        return historicalInterfaceInfo.getInterfaceName();
    }

    /**
     * Determines the service provider for the given device and interface name.  If the interface name is null,
     * or the interface does not have a service provider, returns null.
     * @param serial the device, cannot be null
     * @param interfaceName the interface name, may be null
     * @return the service provider or null if none can be resolved.
     */
    private String lookupServiceProvider(DeviceSerial serial, String interfaceName) {
        ValidationUtils.checkNull(serial);

        if (interfaceName == null){
            return null;
        }

        // The lookup also reads the user-defined entity properties held in udep.
        return InterfaceHelperUtils.getServiceProviderForInterfaceOrNull(serial, interfaceName, udep);
    }

    private static MetaDataResponse createSiteMetadataResponse(Site site) {
        ValidationUtils.checkNull(site);
        return new MetaDataResponse(MetadataResponseType.SITE.getFieldName(), new SiteMetadataResponse(site.getSiteName(), site.getId()));
    }

    /**
     * Returns a metadata response representing the row type.
     * @param key the key to display.  cannot be null
     * @return metadata response representing the row breadcrumb path.
     */
    private static MetaDataResponse createRowTypeMetadataResponse(String key) {
        ValidationUtils.checkNull(key);
        return new MetaDataResponse(MetadataResponseType.INSIGHTS_KEY.getFieldName(), new InsightsKeyMetadataResponse(key));
    }

}
