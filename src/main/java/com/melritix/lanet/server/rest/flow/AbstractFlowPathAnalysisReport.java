/*
 * Supplies the base for REST reports that run a NetFlow top-aggregation grab as a job and return a
 * Recordset. execute asks the subclass for a request, queues it, and starts it at once as the
 * current user. It then passes an aggregation result through two subclass hooks: one builds the
 * Recordset and one post-processes it. parseResults turns that Recordset into response resources
 * through a parser the subclass also supplies. jobDetail is shared state between execute and
 * cancel. Helpers read an application name, map a 32-bit all-ones value to null, and normalize
 * record timestamps.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.reports.parsers.flex.FlexDataEntryJsonValueExtractor;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public abstract class AbstractFlowPathAnalysisReport extends AbstractTypedRestReport<Recordset> {

    /**
     * An instance field, so each report object gets its own logger reference.
     */
    protected final Logger LOGGER = LogManager.getLogger();

    protected final NFService nfService;
    protected final HistoricalDeviceInfoService historicalDeviceInfoService;
    protected final PortAssignmentsManager portAssignmentsManager;
    protected final ServerAlertingRegistrationManager alertingRegistrationManager;

    /**
     * Set by execute and read then cleared by cancel; volatile makes the queued job visible to a
     * thread calling cancel while execute waits.
     */
    protected volatile JobDetail jobDetail;

    /**
     * For use in timestamp normalization
     */
    public static final Duration NORMALIZE_TIMESTAMP_DURATION = Duration.ofMinutes(5L);

    /**
     * Takes the NetFlow, historical device and port assignment services from remoteServerServices
     * once, at construction.
     */
    public AbstractFlowPathAnalysisReport(RemoteServerServices remoteServerServices,
                                          ServerAlertingRegistrationManager alertingRegistrationManager) {
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(alertingRegistrationManager);

        this.nfService = remoteServerServices.getNFService();
        this.historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
        this.portAssignmentsManager = remoteServerServices.getPortAssignmentsManager();
        this.alertingRegistrationManager = alertingRegistrationManager;
    }

    @Override
    public abstract Set<QueryParameterType<?>> getRequiredParameterTypes();

    /**
     * The hooks are package-private, so subclasses must live in this package; execute calls
     * createRequest first, then createReportResultRecordset, then postProcessRecordset.
     */
    abstract Recordset createReportResultRecordset(NFTopAggregationGrabResult aggregationGrabResult);

    abstract Recordset postProcessRecordset(Recordset resultRecordset);

    abstract NFReportGrabRequest createRequest();

    abstract RestReportTableRecordsetParser createParser();

    @Override
    protected Recordset execute() {
        // create, queue, start and wait report generation to complete
        NFReportGrabRequest request = createRequest();
        // jobDetail is stored before the job starts, so a cancel that arrives during the run can
        // reach it.
        jobDetail = nfService.queue(request);

        CommandResult commandResult = nfService.startCancellableImmediately(new LiveActionUser(getUsername()), jobDetail, null);

        // Any result type other than an aggregation grab result fails with 500.
        if (commandResult instanceof NFTopAggregationGrabResult) {
            NFTopAggregationGrabResult aggregationGrabResult = (NFTopAggregationGrabResult) commandResult;
            if (aggregationGrabResult.isError()) {
                // Joins the error messages with newlines, so two errors "a" and "b" become "a\nb".
                String errorMessageListString = aggregationGrabResult.getErrorList().stream()
                        .map(Throwable::getMessage)
                        .collect(Collectors.joining("\n"));
                // The same joined text is given as both messages of the exception.
                throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessageListString,
                        errorMessageListString, null, HttpRestApiBundleActivator.getApiBasePath());
            }

            Recordset resultRecordset = createReportResultRecordset(aggregationGrabResult);
            return postProcessRecordset(resultRecordset);
        } else {
            String errorMessage = "The results of the report were an unexpected type ("
                    + commandResult.getClass().getSimpleName() + ") and could not be parsed.";
            throw new JsonRestApiException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage, errorMessage, null,
                    HttpRestApiBundleActivator.getApiBasePath());
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        ValidationUtils.checkNull(results);

        // parse the report result to produce a json response
        RestReportTableRecordsetParser restReportTableRecordsetParser = createParser();
        return restReportTableRecordsetParser.parse(results);
    }

    @Override
    protected void cancel() {
        // Clearing the field after cancelling makes a second cancel do nothing.
        if (jobDetail != null) {
            nfService.cancel(jobDetail);
            jobDetail = null;
        }
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // The single chart type here is also what ExecutionTypeValidator checks requests against.
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Builds a new list on each call: the time range check first, then the execution type
        // check.
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        return validators;
    }

    /**
     * Returns null after logging when the field cannot be read, so callers must handle a missing
     * name.
     */
    protected String getApplicationName(FlexDataEntry flexDataEntry) {
        try {
            return flexDataEntry.getDataRecord().readFieldValue(SnmpInfoElements.APPLICATION_NAME);
        } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
            LOGGER.error("Unable to read application name", e);
            return null;
        }
    }

    protected Long extractLongOrNull(FlexDataEntryJsonValueExtractor extractor, FlexFlowTemplateField field,
                                     FlexDataEntry dataEntry) {
        ValidationUtils.checkNull(extractor);
        ValidationUtils.checkNull(field);
        ValidationUtils.checkNull(dataEntry);

        // The extractor must return a Long or null for this field; any other type fails the cast.
        Long extractedValue = (Long) extractor.getValue(field, dataEntry);
        // 0xFFFFFFFFL has all 32 low bits set (4294967295); it is reported as null, like a missing
        // value.
        if (extractedValue == null || extractedValue == 0xFFFFFFFFL) {
            return null;
        }
        return extractedValue;
    }

    /** @return the record's time, normalized down to a multiple of NORMALIZE_TIMESTAMP_DURATION */
    public static UnsignedLong extractNormalizedTime(DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);

        // With the 5-minute step of 300000 ms, a record time of 700000 ms becomes 600000, per the
        // doc above.
        return new UnsignedLong(DateTimeUtils.normalizeTimeBackwardMillis(dataRecord.getTimeMillis(), NORMALIZE_TIMESTAMP_DURATION));
    }
}
