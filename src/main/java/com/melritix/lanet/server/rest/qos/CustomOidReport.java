/*
 * Runs a REST report of polled custom-OID values for one OID configuration, chosen by UUID, over a
 * date range and one or more devices. execute reads the query parameters and looks up the
 * configuration. It expands the device parameter and keeps only devices that the configuration's
 * association allows. It then passes them, with the dates as epoch milliseconds, to the report
 * manager. parseResults turns the returned ReportResult into a time-series recordset and a
 * per-device summary recordset, and a recordset parser builds the response resources from them
 * with units and an "OID Index" metadata entry. If no device survives filtering, the request fails
 * with a bad-request error instead of returning an empty report.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager.ReportResult;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager.ReportResultKey;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager.SummaryInformation;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager.TimeSeriesDataPoint;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingReportManager.TimeSeriesResult;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingResultsRetrievalManager;
import com.melritix.lanet.server.poller.poller.custom.OidAssociation;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.poller.poller.custom.SpecificDevicesOidAssociation;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

/**
 * Produces reports of the retrieved SNMP values for the given
 * CustomOidPollingConfiguration and DeviceSerial as time series
 * and summary data.  Produces a time series metrics list.
 *
 */
public class CustomOidReport extends AbstractTypedRestReport<ReportResult> {

    private final AtomicBoolean isCancelled = new AtomicBoolean();

    private final CustomOidPollingConfigurationManager customOidPollingConfigurationManager;
    private final CustomOidPollingReportManager reportManager;
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final UserAccountManager userAccountManager;
    private final FlexSearchStringDeviceResolver flexSearchStringDeviceResolver;

    // ------------------------------------------------
    // Construction
    // ------------------------------------------------

    CustomOidReport(CustomOidPollingConfigurationManager customOidPollingConfigurationManager,
                    CustomOidPollingResultsRetrievalManager customOidPollingResultsRetrievalManager,
                    SdfConfigManager configManager,
                    HistoricalDeviceInfoService historicalDeviceInfoService,
                    UserAccountManager userAccountManager,
                    FlexSearchStringDeviceResolver flexSearchStringDeviceResolver) {
        ValidationUtils.checkNull(customOidPollingConfigurationManager);
        ValidationUtils.checkNull(customOidPollingResultsRetrievalManager);

        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
        // The report manager is built here around the supplied retrieval manager, so each report
        // instance holds its own manager and callers provide only the retrieval side.
        this.reportManager = new CustomOidPollingReportManager(customOidPollingResultsRetrievalManager);
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.userAccountManager = userAccountManager;
        this.flexSearchStringDeviceResolver = flexSearchStringDeviceResolver;
    }

    // ------------------------------------------------
    // Report-based overriding
    // ------------------------------------------------

    @Override
    protected void cancel() {
        isCancelled.set(true);
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // This list is also passed to ExecutionTypeValidator in getRequiredValidators, so the
        // validator is built against exactly the chart types offered here.
        return Collections.singletonList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // execute reads each of these through getValue. FLEX_SEARCH is consulted only when the
        // device serial is the all-devices sentinel, and EXECUTION_TYPE is only checked by its
        // validator.
        Set<QueryParameterType<?>> types = new HashSet<>();

        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.CUSTOM_OID_CONFIG);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.EXECUTION_TYPE);

        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();

        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());

        return validators;
    }

    @Override
    protected ReportResult execute() {
        Date startDate = this.getValue(QueryParameterType.START_DATE);
        Date endDate = this.getValue(QueryParameterType.END_DATE);
        DeviceSerial deviceSerial = this.getValue(QueryParameterType.DEVICE_SERIAL);
        UUID id = this.getValue(QueryParameterType.CUSTOM_OID_CONFIG);
        String flexSearchString = this.getValue(QueryParameterType.FLEX_SEARCH);

        // A missing configuration (no stored configuration at all, or no entry with this UUID)
        // makes execute return null rather than throw.
        SingleOidConfiguration configToUse = this.getConfiguration(id);

        if (configToUse == null) {
            return null;
        }

        Set<DeviceSerial> deviceSerials = this.getDeviceSerials(deviceSerial, flexSearchString);
        // Expansion and filtering are kept apart so the error below can tell "nothing resolved"
        // from "resolved but not associated with this OID".
        Set<DeviceSerial> filteredDeviceSerials = this.filterDeviceSerials(deviceSerials, configToUse);

        if (filteredDeviceSerials.isEmpty()) {
            String errorMessage;

            // The three messages cover three cases. Resolution producing no devices gives the
            // first. A single device not covered by the association gives the second, named by
            // host name where one is known. Several resolved devices, none of them associated,
            // give the third.
            if (deviceSerials.isEmpty()) {
                errorMessage = "No devices were found matching the provided criteria";
            } else if (deviceSerials.size() == 1) {
                errorMessage = this.getDeviceName(deviceSerials.iterator().next()) + " is not supported by the provided OID configuration";
            } else {
                errorMessage = "Resolved devices are not supported by the provided OID configuration";
            }

            // The same text is passed for both message arguments of the exception, together with
            // the HTTP 400 status and the swagger path.
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, errorMessage, errorMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        // The manager only ever receives the filtered, non-empty set, never the raw expansion.
        return reportManager.runReport(filteredDeviceSerials, configToUse, startDate.getTime(), endDate.getTime());
    }

    private SingleOidConfiguration getConfiguration(UUID id) {
        ValidationUtils.checkNull(id);

        CustomOidPollingConfiguration configuration = customOidPollingConfigurationManager.getConfiguration();
        SingleOidConfiguration configToUse = null;

        if (configuration != null) {
            // Only the first configuration whose id equals the requested UUID is used. Any later
            // entries with the same id are ignored.
            configToUse = configuration.getOidConfigurationList().stream().filter(singleOidConfiguration -> singleOidConfiguration.getId().equals(id)).findFirst().orElse(null);
        }

        return configToUse;
    }

    /** {@inheritDoc} */
    @Override
    protected List<AggregationResultsResource> parseResults(ReportResult results) {
        // One row is added per time-series data point, carrying the device serial, the display
        // name built below, the point's time in epoch milliseconds and its value as a double.
        Recordset timeSeriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        timeSeriesRecordset.addField(new FieldDef("DeviceSerial", "DeviceSerial"));
        timeSeriesRecordset.addField(new FieldDef("Name", "string"));
        timeSeriesRecordset.addField(new FieldDef("EpochTimeMillis", "long", true));
        timeSeriesRecordset.addField(new FieldDef("Value", "double", true));

        RecordWriter timeSeriesRecordsetAppender = timeSeriesRecordset.createAppender();

        // One row is added per device and configuration result, holding its average and peak
        // values.
        Recordset summaryDataRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryDataRecordset.addField(new FieldDef("DeviceSerial", "DeviceSerial"));
        summaryDataRecordset.addField(new FieldDef("Name", "string"));
        summaryDataRecordset.addField(new FieldDef("Average", "double", true));
        summaryDataRecordset.addField(new FieldDef("Peak", "double", true));
        // The summary recordset's primary index is ascending on DeviceSerial and then Name, the
        // same pair that identifies a series in the time-series recordset.
        summaryDataRecordset.setPrimaryIndex(IndexDef.createAscendingIndex("summaryIndex", Arrays.asList("DeviceSerial", "Name"), true));

        RecordWriter summaryDataRecordsetAppender = summaryDataRecordset.createAppender();

        if (results != null && results.getSingleOidConfiguration() != null) {
            List<TimeSeriesResult> timeSeriesResults = results.getTimeSeriesResults();

            for (TimeSeriesResult timeSeriesResult : timeSeriesResults) {
                ReportResultKey timeSeriesResultKey = timeSeriesResult.getKey();

                SingleOidConfiguration configuration = timeSeriesResultKey.getConfiguration();
                DeviceSerial deviceSerial = timeSeriesResultKey.getDeviceSerial();
                // The display name combines the configuration name with its formatted OID value.
                // For example, a configuration named "CPU" whose value formats as "5" gives "CPU
                // (5)".
                String name = configuration.getName() + " (" + configuration.getValue().format() + ")";
                List<TimeSeriesDataPoint> points = timeSeriesResult.getPoints();
                SummaryInformation summaryInformation = timeSeriesResult.getSummaryInformation();

                // A result with no points and no average adds nothing to either recordset. A
                // result with points adds one time-series row per point plus one summary row.
                if (!points.isEmpty() || summaryInformation.getAverage() != null) {
                    if (!points.isEmpty()) {
                        for (TimeSeriesDataPoint point : points) {
                            timeSeriesRecordsetAppender.setFieldValues(new Object[]{deviceSerial, name, point.getTimeMillis(), point.getValue().doubleValue()});
                            timeSeriesRecordsetAppender.commit();
                        }
                    }

                    // Whenever this branch is entered, a summary row is written. It reads both the
                    // average and the peak and converts them to doubles.
                    summaryDataRecordsetAppender.setFieldValues(new Object[]{deviceSerial, name, summaryInformation.getAverage().doubleValue(), summaryInformation.getPeak().doubleValue()});
                    summaryDataRecordsetAppender.commit();
                }
            }

            String units = results.getSingleOidConfiguration().getUnits();
            // The builder is given the time, value, serial and name field names defined for the
            // time-series recordset above. Device serials are shown under the label "Device" as
            // their serial strings. The configuration's units are attached to Value, Average and
            // Peak, the Name column is hidden, and ordering is descending by Average and then
            // DeviceSerial.
            RestReportRecordsetParser parser = new RestReportRecordsetParser.Builder("EpochTimeMillis", "Value", "DeviceSerial", "Name")
                    .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>("DeviceSerial").displayName("Device").stringConverter(DeviceSerial::getSerialString).build())
                    .addFieldDisplaySchema("Value", units)
                    .addFieldDisplaySchema("Average", units)
                    .addFieldDisplaySchema("Peak", units)
                    .hideField("Name")
                    .descending("Average", "DeviceSerial")
                    .build();

            // Both recordsets go to a single parse call, so time-series points and summary rows
            // for the same device and name come out in the same list of resources.
            List<AggregationResultsResource> aggregationResultsResources = parser.parse(timeSeriesRecordset, summaryDataRecordset);

            // Every resource in the list gets an "OID Index" entry whose value is the formatted
            // OID value of the result's configuration.
            ReportUtils.injectGenericMetaDataResponse(aggregationResultsResources, new ReportGenericMetadataResponse(
                    "OID Index", results.getSingleOidConfiguration().getValue().format()
            ));

            return aggregationResultsResources;
        }

        // A null result, or one without a configuration, produces an empty list rather than an
        // error.
        return Collections.emptyList();
    }

    private Set<DeviceSerial> getDeviceSerials(DeviceSerial deviceSerial, String flexSearchString) {
        ValidationUtils.checkNull(deviceSerial);

        Set<DeviceSerial> deviceSerials = new HashSet<>();

        // For the all-devices sentinel, the candidate set is the devices viewable for the current
        // username. A non-empty flex search string narrows that set through the resolver, which is
        // handed only the viewable devices to resolve against.
        if (ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial)) {
            Set<DeviceSerial> viewableDevices = UserDeviceUtils.getViewableDeviceSerials(userAccountManager, historicalDeviceInfoService, configManager, getUsername(), false);

            if (StringUtils.isNullOrEmptyString(flexSearchString)) {
                deviceSerials.addAll(viewableDevices);
            } else {
                deviceSerials.addAll(flexSearchStringDeviceResolver.resolveDevices(flexSearchString, viewableDevices));
            }
        } else {
            // An explicit serial is taken as given. Neither the viewable-device lookup nor the
            // flex search string is applied to it.
            deviceSerials.add(deviceSerial);
        }

        return deviceSerials;
    }

    private String getDeviceName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        // The name is looked up in order: first the current device info's host name, then the
        // historical record's host name, then the raw serial string. A device that has been
        // removed but still has history therefore still shows its host name.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);

        if (deviceInfo != null) {
            return deviceInfo.getHostName();
        } else {
            HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

            if (historicalDeviceInfo != null) {
                return historicalDeviceInfo.getDeviceHostName();
            }
        }

        return deviceSerial.getSerialString();
    }

    private Set<DeviceSerial> filterDeviceSerials(Set<DeviceSerial> serials, SingleOidConfiguration singleOidConfiguration) {
        ValidationUtils.checkNull(serials);
        ValidationUtils.checkNull(singleOidConfiguration);

        OidAssociation oidAssociation = singleOidConfiguration.getOidAssociation();

        // Only a specific-devices association narrows the set, and both the type check and the
        // instanceof check must hold for the cast below. For example, a requested set {A, B, C}
        // with an association listing [B, D] yields {B}.
        if (oidAssociation.getType() == OidAssociationType.SPECIFIC_DEVICES && oidAssociation instanceof SpecificDevicesOidAssociation) {
            SpecificDevicesOidAssociation association = (SpecificDevicesOidAssociation) oidAssociation;
            List<DeviceSerial> deviceSerials = association.getDeviceSerials();
            // The builder is seeded with the requested serials, and retainAll keeps only those
            // also listed by the association. An empty association list therefore yields an empty
            // set, which execute reports as unsupported.
            ImmutableSetBuilder<DeviceSerial> setBuilder = new ImmutableSetBuilder<>(serials);

            setBuilder.retainAll(deviceSerials);

            return setBuilder.freeze();
        }

        // Any other association type leaves the requested serials unchanged. They are returned as
        // an immutable set, as in the specific-devices branch.
        return CollectionUtils.toImmutableSet(serials);
    }
}
