/*
 * Builds a three-row aggregation report of average availability for sites, devices and interfaces
 * over a requested date range and flex-search scope. execute reads the request parameters,
 * optionally resolves per-device business-hours time filters, and then runs three blocking queries
 * on the QoS query engine in sequence, each under its own run id. It reduces each response to a
 * single mean. cancel may run on another thread: it sets a volatile flag that stops queries not
 * yet started and cancels engine requests by their run ids. parseResults then turns the resulting
 * recordset into aggregation resources keyed by entity type.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.state.DeviceInterfaceAvailabilityDataDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

public class SystemAvailabilityReport extends AbstractTypedRestReport<Recordset> {

    /**
     * Column names shared by execute, which builds the recordset, and parseResults, which
     * configures the parser, so a rename must keep both sides in step.
     */
    private static final String FIELD_ENTITY_TYPE = "EntityType";
    private static final String FIELD_AVAILABILITY_VALUE = "Availability";

    private final QosQueryEngine qosQueryEngine;
    private final TimeFilterResolver timeFilterResolver;

    /**
     * These fields are written by cancel and read by execute, possibly on different threads, hence
     * volatile.
     */
    private volatile boolean isCancelled = false;
    private volatile String siteRunId;
    private volatile String deviceRunId;
    private volatile String interfaceRunId;

    public SystemAvailabilityReport(QosQueryEngine qosQueryEngine, TimeFilterResolver timeFilterResolver) {
        ValidationUtils.checkAllNull(qosQueryEngine, timeFilterResolver);

        this.qosQueryEngine = qosQueryEngine;
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only aggregation output is offered, since execute yields one value per entity type
        // rather than a series over time.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(QueryParameterType.START_DATE,
                                              QueryParameterType.END_DATE,
                                              QueryParameterType.FLEX_SEARCH,
                                              QueryParameterType.EXECUTION_TYPE,
                                              QueryParameterType.BUSINESS_HOURS);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final ImmutableListBuilder<ParameterValidator> validatorsBuilder = new ImmutableListBuilder<>();
        validatorsBuilder.add(new FlexSearchEntityExpressionOnlyValidator());
        // The SNMP business-hours validator is added only when time-series charts appear among the
        // supported chart types.
        if (getSupportedChartTypes().contains(ChartType.TIME_SERIES)) {
            validatorsBuilder.add(new SnmpBusinessHoursFilterValidator(false));
        }
        return validatorsBuilder.freeze();
    }

    @Override
    protected Recordset execute() {
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        final String userName = getUsername();
        // Stays null when business hours are NONE, so every query runs without per-device time
        // filters. Otherwise the resolver is told to invert the business-hours window only when
        // the range is INVERT.
        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        if (businessHoursRange != BusinessHoursRange.NONE) {
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(null, flexSearch, userName, businessHoursRange == BusinessHoursRange.INVERT, startDate.getTime(), endDate.getTime());
        }

        final LiveActionUser liveActionUser = new LiveActionUser(userName);
        final Recordset results = RecordsetProvider.getDefaultProvider().createRecordset();
        results.addField(new FieldDef(FIELD_ENTITY_TYPE, "string"));
        // The availability column receives null for an entity type that produced no value, so all
        // three rows are still written.
        results.addField(new FieldDef(FIELD_AVAILABILITY_VALUE, "double", true));

        // Ids are created before any query starts so that cancel can target a request already
        // running. Each query gets its own id so it can be cancelled independently.
        siteRunId = qosQueryEngine.generateId();
        deviceRunId = qosQueryEngine.generateId();
        interfaceRunId = qosQueryEngine.generateId();

        // NaN means no value: either the query was skipped because of cancellation, or it returned
        // no usable entries.
        double averageSiteAvailability = Double.NaN;
        double averageDeviceAvailability = Double.NaN;
        double averageInterfaceAvailability = Double.NaN;

        // The flag is rechecked before each query, so a cancel arriving between queries skips the
        // remaining ones while keeping averages already computed.
        if (!isCancelled) {
            final SiteAvailabilityDto siteAvailability;
            try {
                siteAvailability = qosQueryEngine.getSiteAvailabilityDataImmediately(liveActionUser,
                                                                                     siteRunId,
                                                                                     flexSearch,
                                                                                     null,
                                                                                     startDate.getTime(),
                                                                                     endDate.getTime(),
                                                                                     deviceSerialTimeFilterMap);
            } catch (NoSuchUserException e) {
                // A missing user aborts the whole report with a user-facing error instead of
                // yielding a partial result.
                throw ReportExceptionUtils.createUserFacingException(e.getMessage());
            }

            // Site averages are scaled by 100 before taking the mean; for example, sites at 0.9
            // and 0.8 give (90 + 80) / 2 = 85. An empty site map yields NaN through orElse.
            averageSiteAvailability = siteAvailability.getSiteToAvailabilityMap().values().stream()
                    .mapToDouble(dto -> dto.getAvailabilityAverage() * 100d)
                    .average().orElse(Double.NaN);
        }

        if (!isCancelled) {

            final QosQueryEvent deviceAvailability;
            try {
                deviceAvailability = qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(liveActionUser,
                                                                                                    deviceRunId,
                                                                                                    Collections.singleton(ReportingConstants.ALL_DEVICES_SERIAL),
                                                                                                    null,
                                                                                                    null,
                                                                                                    QosQueryType.DEVICE_AVAILABILITY,
                                                                                                    startDate.getTime(),
                                                                                                    endDate.getTime(),
                                                                                                    false,
                                                                                                    flexSearch,
                                                                                                    null,
                                                                                                    deviceSerialTimeFilterMap);
            } catch (NoSuchUserException e) {
                throw ReportExceptionUtils.createUserFacingException(e.getMessage());
            }

            // Only entries of the availability DTO type with a non-empty device timeseries count,
            // and their averages are used as returned. For example, devices at 99 and 97 plus one
            // with an empty series give 98.
            averageDeviceAvailability = deviceAvailability.getDeviceAvailData().stream()
                    .filter(DeviceInterfaceAvailabilityDataDto.class::isInstance)
                    .map(DeviceInterfaceAvailabilityDataDto.class::cast)
                    .filter(dto -> !dto.getDeviceAvailabilityTimeseries().isEmpty())
                    .mapToDouble(DeviceInterfaceAvailabilityDataDto::getDeviceAvailabilityAvg)
                    .average().orElse(Double.NaN);
        }

        if (!isCancelled) {
            final QosQueryEvent interfaceAvailability;
            try {
                // Unlike the device query, this one passes an interface map from the all-devices
                // serial to "All Interfaces", a QosQueryType of INTERFACE_AVAILABILITY and a true
                // flag.
                interfaceAvailability = qosQueryEngine.getReportDeviceInterfaceAvailabilityImmediately(liveActionUser,
                                                                                                        interfaceRunId,
                                                                                                        Collections.singleton(ReportingConstants.ALL_DEVICES_SERIAL),
                                                                                                        null,
                                                                                                        Collections.singletonMap(ReportingConstants.ALL_DEVICES_SERIAL, Collections.singleton(
                                                                                                                "All Interfaces")),
                                                                                                        QosQueryType.INTERFACE_AVAILABILITY,
                                                                                                        startDate.getTime(),
                                                                                                        endDate.getTime(),
                                                                                                        true,
                                                                                                        flexSearch,
                                                                                                        null,
                                                                                                        deviceSerialTimeFilterMap);
            } catch (NoSuchUserException e) {
                throw ReportExceptionUtils.createUserFacingException(e.getMessage());
            }

            // Interfaces from all devices are flattened into one pool, so the mean is per
            // interface, not per device. For example, device A with interfaces at 100 and 90 and
            // device B with one at 80 give (100 + 90 + 80) / 3 = 90. Interfaces with empty
            // timeseries are ignored.
            averageInterfaceAvailability = interfaceAvailability.getDeviceAvailData().stream()
                    .filter(DeviceInterfaceAvailabilityDataDto.class::isInstance)
                    .map(DeviceInterfaceAvailabilityDataDto.class::cast)
                    .map(dto -> dto.getIfNameToResultDtoMap().values())
                    .flatMap(Collection::stream)
                    .filter(dto -> !dto.getTimeseries().isEmpty())
                    .mapToDouble(DeviceInterfaceAvailabilityDataDto.InterfaceAvailabilityDto::getAvgAvailability)
                    .average().orElse(Double.NaN);
        }

        // A report is returned only if at least one entity type produced a value. This branch is
        // also taken when cancel happened before the first query, because all three averages stay
        // NaN.
        if (Double.isNaN(averageSiteAvailability) &&
            Double.isNaN(averageDeviceAvailability) &&
            Double.isNaN(averageInterfaceAvailability)) {
            final String errorMessage = "No valid results were created.";
            throw ReportExceptionUtils.createUserFacingException(Response.Status.NOT_FOUND, errorMessage);
        }


        // A single appender is reused: each setFieldValues call takes the entity type and then the
        // availability in field order, and commit appends that row. Rows are therefore written in
        // the fixed order Sites, Devices, Interfaces.
        final RecordWriter appender = results.createAppender();

        // NaN is converted to null so the row is kept but carries no availability value.
        appender.setFieldValues("Sites", (Double.isNaN(averageSiteAvailability) ? (null) : (averageSiteAvailability)));
        appender.commit();

        appender.setFieldValues("Devices", (Double.isNaN(averageDeviceAvailability) ? (null) : (averageDeviceAvailability)));
        appender.commit();


        appender.setFieldValues("Interfaces", (Double.isNaN(averageInterfaceAvailability) ? (null) : (averageInterfaceAvailability)));
        appender.commit();

        return results;
    }

    @Override
    protected void cancel() {
        // The flag is set before the requests are cancelled so execute will not start another
        // query once cancel has begun.
        isCancelled = true;

        // An id is null before execute has generated it or after an earlier cancel cleared it.
        // Clearing it here means a repeated cancel does not ask the engine to cancel the same
        // request again.
        if (siteRunId != null) {
            qosQueryEngine.cancelRequest(siteRunId);
            siteRunId = null;
        }

        if (deviceRunId != null) {
            qosQueryEngine.cancelRequest(deviceRunId);
            deviceRunId = null;
        }

        if (interfaceRunId != null) {
            qosQueryEngine.cancelRequest(interfaceRunId);
            interfaceRunId = null;
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        ValidationUtils.checkNull(results);

        // The parser keys each resource by the entity-type column and charts the availability
        // column, displaying it with a "%" unit. Site values were already scaled to percentages in
        // execute.
        RestReportTableRecordsetParser parser = new RestReportTableRecordsetParser.Builder()
                .keyFields(FIELD_ENTITY_TYPE)
                .addFieldDisplaySchema(FIELD_AVAILABILITY_VALUE, "%")
                .chartByField(FIELD_AVAILABILITY_VALUE)
                .build();

        final List<AggregationResultsResource> resources = parser.parse(results);
        return resources;
    }
}
