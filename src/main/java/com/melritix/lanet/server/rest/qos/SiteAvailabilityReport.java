/*
 * Produces a site availability report as a table and, optionally, a time series. execute builds
 * per-device business-hours time filters unless the business hours setting is NONE. It then
 * requests availability for the sites matched by the flex search and turns a null result into a
 * NOT_FOUND error. parseResults writes one summary row per site, ordered by ascending average
 * availability and then by site name. For TIME_SERIES it also writes the series points of the
 * first ten sites in that order. Both recordsets go to a parser that displays availability as a
 * percentage. The id that execute takes from the engine is what cancel uses.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.state.SiteAvailabilityDto;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.businesshours.TimeFilterResolver;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchIdentifierValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SnmpBusinessHoursFilterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * The typed result is the engine's availability DTO, which execute returns and parseResults turns
 * into recordsets.
 */
public class SiteAvailabilityReport extends AbstractTypedRestReport<SiteAvailabilityDto> {
    /**
     * These field names link the recordset definitions to the display schemas and the parser
     * builder, so they must match across all three places.
     */
    private static final String SITE_NAME_FIELD = "Site";
    private static final String AVAILABILITY_PERCENTAGE_AVG = "AverageAvailabilityPercent";
    private static final String TIMESTAMP = "Timestamp";

    private final RemoteServerServices remoteServerServices;
    private final TimeFilterResolver timeFilterResolver;
    /**
     * The field is volatile so that cancel, if called from another thread, sees the id written by
     * execute.
     */
    private volatile String runId;

    public SiteAvailabilityReport(RemoteServerServices remoteServerServices, TimeFilterResolver timeFilterResolver) {
        ValidationUtils.checkAllNull(remoteServerServices, timeFilterResolver);

        this.remoteServerServices = remoteServerServices;
        this.timeFilterResolver = timeFilterResolver;
    }

    @Override
    protected void cancel() {
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // TIME_SERIES is listed as well as AGGREGATION, and parseResults builds series rows only
        // for TIME_SERIES.
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        types.add(QueryParameterType.BUSINESS_HOURS);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        // The flex search must use the site identifier syntax, because the search string is passed
        // directly to the engine as the site selector.
        validators.add(new FlexSearchIdentifierValidator(FlexProperties.FlexPropertyType.SITE.getSyntax()));
        validators.add(new SnmpBusinessHoursFilterValidator(false));
        return validators;
    }

    @Override
    protected SiteAvailabilityDto execute() {
        String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        BusinessHoursRange businessHoursRange = getValue(QueryParameterType.BUSINESS_HOURS);
        String userName = this.getUsername();

        Map<DeviceSerial, TimeFilter> deviceSerialTimeFilterMap = null;
        // With NONE the map stays null and the engine gets no time filters; INVERT passes true, so
        // the filters cover the hours outside the business-hours range.
        if (businessHoursRange != BusinessHoursRange.NONE) {
            deviceSerialTimeFilterMap = timeFilterResolver.resolveDevicesToTimeFilters(null, flexSearch, userName,
                    businessHoursRange == BusinessHoursRange.INVERT, startDate.getTime(), endDate.getTime());
        }

        LiveActionUser liveActionUser = new LiveActionUser(userName);
        // The id is taken from the engine before the query starts, so a cancel made while the
        // query runs targets this request.
        runId = remoteServerServices.getQosQueryEngine().generateId();
        SiteAvailabilityDto resultDto;
        try {
            resultDto = remoteServerServices.getQosQueryEngine().getSiteAvailabilityDataImmediately(liveActionUser, runId,
                    flexSearch, null, startDate.getTime(), endDate.getTime(), deviceSerialTimeFilterMap);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
        // A null DTO is reported to the user as NOT_FOUND rather than being passed to
        // parseResults.
        if (resultDto == null) {
            String errorMessage = "No valid results were created.";
            throw ReportExceptionUtils.createUserFacingException(Response.Status.NOT_FOUND, errorMessage);
        }
        return resultDto;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(SiteAvailabilityDto siteAvailabilityDto) {
        ValidationUtils.checkNull(siteAvailabilityDto);
        // The execution type decides whether a series recordset is built at all.
        ChartType chartType = getValue(QueryParameterType.EXECUTION_TYPE);

        Recordset summaryRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
        summaryRecordset.addField(new FieldDef(SITE_NAME_FIELD, "string"));
        summaryRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));
        RecordWriter summaryWriter = summaryRecordset.createAppender();

        // For AGGREGATION both of these stay null, and a null series recordset is what the parser
        // receives.
        Recordset seriesRecordset = null;
        RecordWriter seriesWriter = null;
        if (chartType.equals(ChartType.TIME_SERIES)) {
            seriesRecordset = RecordsetProvider.getDefaultProvider().createRecordset();
            seriesRecordset.addField(new FieldDef(SITE_NAME_FIELD, "string"));
            seriesRecordset.addField(new FieldDef(AVAILABILITY_PERCENTAGE_AVG, "double"));
            seriesRecordset.addField(new FieldDef(TIMESTAMP, "long"));
            seriesWriter = seriesRecordset.createAppender();
        }

        // Ascending order puts the least available sites first, with ties broken by name; for
        // example, A at 0.95, C at 0.80 and B at 0.80 come out in the order B, C, A.
        List<SiteAvailabilityDto.SiteAvailabilityMapEntry> sortedData = siteAvailabilityDto.getSiteToAvailabilityMap().values().stream()
                .sorted(Comparator.comparingDouble(SiteAvailabilityDto.SiteAvailabilityMapEntry::getAvailabilityAverage).
                        thenComparing(SiteAvailabilityDto.SiteAvailabilityMapEntry::getSiteName))
                .collect(Collectors.toList());

        // Counts the sites whose series were written, which caps the series at the first ten sites
        // in sorted order, that is, the least available ones.
        int seriesAddedCounter = 0;
        for (SiteAvailabilityDto.SiteAvailabilityMapEntry availabilityMapEntry : sortedData) {
            String siteName = availabilityMapEntry.getSiteName();

            summaryWriter.setFieldValue(SITE_NAME_FIELD, siteName);
            summaryWriter.setFieldValue(AVAILABILITY_PERCENTAGE_AVG, availabilityMapEntry.getAvailabilityAverage());
            summaryWriter.commit();

            // The counter goes up once per site after its points are written, so a site with an
            // empty series still uses up one of the ten places.
            if (chartType.equals(ChartType.TIME_SERIES) && seriesWriter != null && seriesAddedCounter < 10) {
                for (DataPointDto<Number, Number> point : availabilityMapEntry.getSeries()) {
                    seriesWriter.setFieldValue(SITE_NAME_FIELD, siteName);
                    // Each point's y value is the availability fraction and its x value is the
                    // timestamp, stored as a long.
                    seriesWriter.setFieldValue(AVAILABILITY_PERCENTAGE_AVG, point.getY().doubleValue());
                    seriesWriter.setFieldValue(TIMESTAMP, point.getX().longValue());
                    seriesWriter.commit();
                }
                seriesAddedCounter++;
            }
        }
        // The builder takes the timestamp field, the value field and the site key field, in that
        // order.
        RestReportRecordsetParser.Builder restReportRecordsetParser = new RestReportRecordsetParser.Builder(TIMESTAMP, AVAILABILITY_PERCENTAGE_AVG, SITE_NAME_FIELD)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<Double>(AVAILABILITY_PERCENTAGE_AVG).numberConverter(val -> val * 100.0)
                        .displayName("Avg Availability").units("%").build())
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(SITE_NAME_FIELD).type("SiteName").build())
                .tableChartByField(AVAILABILITY_PERCENTAGE_AVG);

        // The series recordset is null unless the chart type is TIME_SERIES.
        return restReportRecordsetParser.build().parse(seriesRecordset, summaryRecordset);
    }
}
