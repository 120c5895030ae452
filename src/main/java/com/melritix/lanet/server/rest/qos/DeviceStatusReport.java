/*
 * Builds a table of device status for the devices of a site over a time range, optionally narrowed
 * by a flex-search expression. execute() first resolves the device set. It then gets status
 * indicators from the entity status manager and per-device statistics from the QoS query engine.
 * When DnaC is enabled it adds health scores and issue counts to the status recordset. Finally it
 * left-joins the status rows (alias r1) with the statistics rows (alias r2) on DeviceSerial.
 * parseResults adds computed DeviceName and Peek columns and formats the table with
 * RestReportTableRecordsetParser. The volatile runId and isCancelled fields are shared with
 * cancel(), which may run on another thread; execute() checks isCancelled once, between the status
 * query and the statistics query.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.tasks.DeviceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmConfiguration;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.apicem.DnaCAssuranceMapper;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCDeviceHealth;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceStatusReport extends AbstractTypedRestReport<Recordset> {

    /**
     * Column headers for the healthScore, crossLaunch and issueCount fields declared in
     * createParser().
     */
    private static final String HEALTH_SCORE_DISPLAY = "Health Score";
    private static final String CROSS_LAUNCH_DISPLAY = "DNA-C Device 360";
    private static final String ISSUE_COUNT_DISPLAY = "Issue Count";
    /**
     * Unit strings passed to addFieldDisplaySchema. The CPU and memory averages use "%" and the
     * other columns use none.
     */
    private static final String NO_UNITS = "";
    private static final String PERCENTAGE_UNITS = "%";
    /**
     * Name of the computed host-name column. The parser hides it but still sorts rows by it.
     */
    private static final String DEVICE_FIELD_NAME = "DeviceName";

    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Gives the configured-device check in execute(), the site device lookup, host-name lookup in
     * getDeviceName, and the IP or host name used for OmniPeek links.
     */
    private final SdfConfigManager configManager;
    /**
     * Decides whether DnaC enrichment runs. It also supplies the serial-to-DnaC id map, the health
     * scores and the issues.
     */
    private final ApicEmManagerImpl apicEmManager;
    private final ApicEmConfigManager apicEmConfigManager;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    private final EntityStatusManager entityStatusManager;

    // Assigned in execute(); cancel() may be called from another thread at any point, so the field is volatile.
    private volatile String runId;

    // Set by cancel() and checked during execute() to stop evaluating the report early.
    private volatile boolean isCancelled = false;

    public DeviceStatusReport(RemoteServerServices remoteServerServices,
                              UserDefinedEntityProperties userDefinedEntityProperties,
                              SdfConfigManager configManager,
                              EntityStatusManager entityStatusManager,
                              ApicEmManagerImpl apicEmManager,
                              ApicEmConfigManager apicEmConfigManager,
                              FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {

        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.configManager = configManager;
        this.entityStatusManager = entityStatusManager;
        this.apicEmManager = apicEmManager;
        this.apicEmConfigManager = apicEmConfigManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // HashSet only records which parameter types are required; it keeps no order.
        Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.SITE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The report only produces an aggregation (table) chart; this list also feeds
        // ExecutionTypeValidator.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new SiteValidator(userDefinedEntityProperties, true));
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        // Accepts the flex-search parameter only when it is an entity expression.
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected Recordset execute() {
        String site = getValue(QueryParameterType.SITE);
        // Both bounds are read as epoch milliseconds. The helpers call getTime() on the date
        // parameters, so they rely on those parameters being set.
        long validatedStartTime = getValidatedStartTime();
        long validatedEndTime = getValidatedEndTime();

        // Get list of devices for this site
        if (configManager.getDeviceSerials().isEmpty()) {
            String userMessage = "No devices are configured.";
            throw ReportExceptionUtils.createUserFacingException(userMessage);
        }

        // Starts from the devices in the site that this user may view.
        Set<DeviceSerial> deviceSerialsToQueryFor =
                SiteHelperUtils.getViewableDevicesForSite(site,
                        getUsername(),
                        remoteServerServices.getUserAccountManager(),
                        remoteServerServices.getHistoricalDeviceInfoService(),
                        userDefinedEntityProperties,
                        configManager);

        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A null or empty flex search leaves the site set unchanged. Otherwise the expression is
        // resolved against that set and the result replaces it.
        if (!StringUtils.isNullOrEmptyString(flexSearch)) {
            deviceSerialsToQueryFor = flexSearchStringDeviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor);
        }
        // An empty set after either step stops the report here, so neither query below ever runs
        // with no devices.
        if (deviceSerialsToQueryFor.isEmpty()) {
            String userMessage = "No devices could be resolved based upon the site and flex search combination.";
            throw ReportExceptionUtils.createUserFacingException(userMessage);
        }

        LiveActionUser liveActionUser = new LiveActionUser(getUsername());

        // Status indicators use the same range as the statistics query. The field names of the
        // resulting recordset become the r1 columns in the select list built below.
        MultipleEntityStatusResults<DeviceStatusEntityId> deviceStatusResults =
                entityStatusManager.query(StatusEntityType.DEVICE, deviceSerialsToQueryFor, getValidatedTimeRange());
        Recordset deviceStatusRecordset = DeviceStatusEntityIndicatorGenerationTask.createRecordset(deviceStatusResults);

        // The only cancellation check. Returning null here skips the statistics query, and
        // parseResults turns null into an empty list.
        if (isCancelled) {
            return null;
        }

        // The id goes into a local for the query and is also published to the volatile field, so
        // cancel() on another thread can send cancelRequest for this run.
        String runId = remoteServerServices.getQosQueryEngine().generateId();
        this.runId = runId;

        Recordset deviceStatisticsRecordset;
        try {
            deviceStatisticsRecordset = remoteServerServices.getQosQueryEngine().getDeviceStatusDataImmediately(
                    liveActionUser,
                    runId,
                    deviceSerialsToQueryFor,
                    validatedStartTime,
                    validatedEndTime);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }

        // A null statistics result ends the report with null, which parseResults maps to an empty
        // result list.
        if (deviceStatisticsRecordset == null) {
            return null;
        }

        // DnaC data is added only when DnaC is enabled and a configuration exists. It is written
        // into the status recordset before the select list reads that recordset's field names, so
        // the added columns flow into the join as r1 fields.
        if (apicEmManager.isDnacEnabled()) {
            ApicEmConfiguration configuration = apicEmConfigManager.getConfiguration();
            if (configuration != null) {
                DnaCAssuranceMapper dnaCAssuranceMapper = new DnaCAssuranceMapper(apicEmManager.getDeviceSerialToDnaCIdMap(),
                        configuration);
                List<DnaCDeviceHealth> deviceHealthScores = apicEmManager.getDeviceHealthScores(validatedStartTime, validatedEndTime);
                // When no health scores come back, the issue lookup is skipped as well. Issue
                // counts are mapped only when the issue list is non-null.
                if (deviceHealthScores != null) {
                    dnaCAssuranceMapper.mapHealthScores("DeviceSerial", deviceStatusRecordset,
                            new ArrayList<>(deviceHealthScores));

                    List<DnaCIssue> issues = apicEmManager.getIssues(validatedStartTime, validatedEndTime, null);
                    if (issues != null) {
                        dnaCAssuranceMapper.mapDeviceIssueCounts("DeviceSerial", deviceStatusRecordset, issues);
                    }
                }
            }
        }

        // Select order: Site and IPAddress from statistics, then every status field, then the
        // remaining statistics fields. The displayed column order is set later by the parser's
        // order().
        List<String> fields = new ArrayList<>();
        fields.add(addAlias("r2", "Site"));
        fields.add(addAlias("r2", "IPAddress"));
        for (String field : deviceStatusRecordset.getFieldNames()) {
            fields.add(addAlias("r1", field));
        }
        fields.add(addAlias("r2", "CpuAverage"));
        fields.add(addAlias("r2", "MemoryAverage"));
        fields.add(addAlias("r2", "Tags"));
        fields.add(addAlias("r2", "Vendor"));
        fields.add(addAlias("r2", "Type"));
        fields.add(addAlias("r2", "Version"));
        fields.add(addAlias("r2", "Description"));

        // A left outer join keeps every status row. A device with no statistics row still appears,
        // with its r2 columns empty.
        Recordset mergedRecordset = RecordsetQuery
                .select(fields.toArray(new String[fields.size()]))
                .from(deviceStatusRecordset, "r1")
                .leftOuterJoin(deviceStatisticsRecordset, "r2")
                .onEquals(addAlias("r1", "DeviceSerial"), addAlias("r2", "DeviceSerial"))
                .toRecordset();

        return mergedRecordset;
    }

    /**
     * Builds a qualified column name, e.g. addAlias("r2", "Site") gives "r2.Site". Both parts go
     * through ValidationUtils.checkNull first.
     */
    private String addAlias(String alias, String field) {
        ValidationUtils.checkNull(alias);
        ValidationUtils.checkNull(field);
        return alias + "." + field;
    }

    /**
     * Cancels the long running query. This method can be invoked at any point during the execution of this report.
     */
    @Override
    public void cancel() {
        // The flag is set before runId is read, so execute() stops at its check even if cancel()
        // runs before any id exists.
        isCancelled = true;
        String runId = this.runId; // set to a local variable for thread safety

        // The id is cleared after sending cancelRequest, so a later cancel() call does not send it
        // again.
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
            this.runId = null;
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        // A null result from execute() (cancelled, or no statistics) becomes an empty list.
        if (results == null) {
            return Collections.emptyList();
        }

        // Add a field for the device name
        results.addField(new FieldDef("DeviceName", "string", true));
        // The column must be added before the update fills it. Each row's DeviceName is computed
        // from that row's DeviceSerial through getDeviceName.
        results.update().set(DEVICE_FIELD_NAME, "DeviceSerial", this::getDeviceName).execute();

        // Add a field for the OmniPeek link
        results.addField(new FieldDef("Peek", "string", true));
        // Peek holds an OmniPeek URL for Omni-tagged devices and null for every other row.
        results.update().set("Peek", "DeviceSerial", this::createOmniPeekWebLink).execute();

        RestReportTableRecordsetParser parser = createParser();
        return parser.parse(results);
    }

    private RestReportTableRecordsetParser createParser() {
        // DeviceSerial is the key field and is shown as "Device" using its serial string.
        // StatusIndicator values are shown by their display name. DeviceName is hidden but listed
        // first in order() and used for the ascending sort, so rows appear in host-name order
        // without that column being visible.
        return new RestReportTableRecordsetParser.Builder()
                .keyFields("DeviceSerial")
                .addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("DeviceSerial")
                        .displayName("Device")
                        .stringConverter(DeviceSerial::getSerialString)
                        .build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("Site").type("SiteName").build())
                .addFieldDisplaySchema("DeviceStatus", "Status", NO_UNITS)
                .addFieldDisplaySchema("CpuAverage", "CPU AVG", PERCENTAGE_UNITS)
                .addFieldDisplaySchema("MemoryAverage", "Memory AVG", PERCENTAGE_UNITS)
                .addFieldDisplaySchema("DeviceReachability", "Availability", NO_UNITS)
                .addFieldDisplaySchema("DeviceCpuMemory", "CPU/Memory", NO_UNITS)
                .addFieldDisplaySchema("healthScore", HEALTH_SCORE_DISPLAY, NO_UNITS)
                .addFieldDisplaySchema("issueCount", ISSUE_COUNT_DISPLAY, NO_UNITS)
                .addFieldDisplaySchema("crossLaunch", CROSS_LAUNCH_DISPLAY, NO_UNITS)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder("Peek").type("Url").build())

                .hideField(DEVICE_FIELD_NAME)

                .order(DEVICE_FIELD_NAME,
                        "DeviceSerial",
                        "Site",
                        "DeviceStatus",
                        "IPAddress",
                        "DeviceReachability",
                        "DeviceCpuMemory",
                        "CpuAverage",
                        "MemoryAverage",
                        "DateChanged",
                        "Tags",
                        "Vendor",
                        "Type",
                        "Version",
                        "Description",
                        "healthScore",
                        "issueCount",
                        "crossLaunch")

                .ascending(DEVICE_FIELD_NAME)
                .build();
    }

    private String getDeviceName(DeviceSerial deviceSerial) {
        // A null serial or a device with no DeviceInfo gets a null name, so such rows are still
        // kept.
        if (deviceSerial == null) {
            return null;
        }

        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null) {
            return null;
        }

        return deviceInfo.getHostName();
    }

    private String createOmniPeekWebLink(DeviceSerial deviceSerial) {
        // Unlike getDeviceName, a null serial is not accepted here; it goes to
        // ValidationUtils.checkNull.
        ValidationUtils.checkNull(deviceSerial);

        // Only Omni-tagged devices get a link. It is built from the device's IP address or host
        // name and the report's time range.
        if (OmniHelperUtils.isOmniTaggedDevice(deviceSerial, userDefinedEntityProperties)) {
            String ipOrHostnameString = AlertDisplayUtils.getDeviceIpAddressOrHostname(configManager, deviceSerial);
            return OmniHelperUtils.buildOmniPeekUrl(ipOrHostnameString, getValidatedTimeRange(), null);
        }

        return null;
    }

    private long getValidatedStartTime() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        return startDate.getTime();
    }

    private long getValidatedEndTime() {
        Date endDate = getValue(QueryParameterType.END_DATE);
        return endDate.getTime();
    }

    /**
     * Rebuilt from the date parameters on each call. execute() uses it for the status query and
     * createOmniPeekWebLink uses it for each link.
     */
    public TimeRange getValidatedTimeRange() {
        long validatedStartTime = getValidatedStartTime();
        long validatedEndTime = getValidatedEndTime();
        return new TimeRange(validatedStartTime, validatedEndTime);
    }
}
