/*
 * Produces bandwidth-prediction report requests from the analytics top-predictions report.
 * getPredictionReports turns the user's FlexSearch string into an entity filter and an expression
 * through AnalyticsReportFilterService, runs the top-predictions query through
 * AnalyticsReportService, and waits for the result. createReports then reads each table row's
 * device serial, interface index and direction. For each row, createReport resolves the interface
 * name through DeviceInterfaceResolver and builds a SingleReportPojo from the parameters made by
 * createParameters. Filter problems surface as InvalidFlexSearchException and query problems as
 * QueryFailedException; rows whose interface cannot be named are logged and skipped.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.analytics.EntityFilter;
import com.melritix.lanet.commons.analytics.OrderBy;
import com.melritix.lanet.commons.analytics.ReportResult;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.expressions.Expression;
import com.melritix.lanet.commons.core.netflow.collector.NFDataDirection;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import io.grpc.StatusRuntimeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsPredictionsServiceImpl implements AnalyticsPredictionsService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Rows with the most anomalies come first; among equal anomaly counts, the oldest come first.
     */
    private static final OrderBy DEFAULT_PREDICTION_ORDER = OrderBy.two("anomaly_count",
                                                                        OrderBy.SortOrder.DESCENDING,
                                                                        "timestamp",
                                                                        OrderBy.SortOrder.ASCENDING);

    private final AnalyticsReportService reportService;
    private final AnalyticsReportFilterService reportFilterService;
    /**
     * Turns a device serial and interface index from a result row back into an interface name.
     */
    private final DeviceInterfaceResolver deviceInterfaceResolver;

    public AnalyticsPredictionsServiceImpl(AnalyticsReportService reportService,
                                           AnalyticsReportFilterService reportFilterService,
                                           DeviceInterfaceResolver deviceInterfaceResolver) {
        ValidationUtils.checkNull(reportService);
        ValidationUtils.checkNull(reportFilterService);
        ValidationUtils.checkNull(deviceInterfaceResolver);

        this.reportService = reportService;
        this.reportFilterService = reportFilterService;
        this.deviceInterfaceResolver = deviceInterfaceResolver;
    }

    @Override
    public List<SingleReportPojo> getPredictionReports(String username, long startMillis, long endMillis, String flexSearch, int limit)
            throws InvalidFlexSearchException, QueryFailedException {
        ValidationUtils.checkNull(username);
        ValidationUtils.checkNull(flexSearch);

        // A zero or negative limit is rejected before any filter resolution or query starts.
        if (limit <= 0) {
            throw new IllegalArgumentException("A positive limit must be used");
        }

        final EntityFilter entityFilter;
        final Expression expression;

        try {
            // The entity filter starts from all devices and all interfaces and is narrowed by the
            // FlexSearch string. The same string is parsed again into the expression that is
            // passed with the filter to the query.
            entityFilter = reportFilterService.resolveFilter(username,
                    ReportingConstants.ALL_DEVICES_SERIAL,
                    "All Interfaces",
                    flexSearch);
            expression = reportFilterService.createExpressionFilter(flexSearch);
        } catch (AnalyticsReportFilterService.NoEntitiesFoundException | ConversionException | InvalidFlexExpressionException exception) {
            // All three filter-resolution failures, including finding no matching entities, reach
            // the caller as a single invalid-FlexSearch error.
            throw new InvalidFlexSearchException(exception);
        }

        // Starts the query asynchronously, passing the limit as the row cap and
        // DEFAULT_PREDICTION_ORDER as the requested sort.
        FutureReportResult futureReportResult = reportService.runTopPredictions(startMillis, endMillis, entityFilter, expression, DEFAULT_PREDICTION_ORDER, limit);

        try {
            // Blocks until the query finishes. A StatusRuntimeException may arrive directly or
            // wrapped in an ExecutionException, and in both cases its message is carried into the
            // QueryFailedException.
            ReportResult reportResult = futureReportResult.get();
            return createReports(reportResult, startMillis, endMillis);
        } catch (NoSuchObjectException e) {
            throw new QueryFailedException("Report could not be found on the Analytics Server");
        } catch (StatusRuntimeException e) {
            throw new QueryFailedException(e.getMessage());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof StatusRuntimeException) {
                StatusRuntimeException statusRuntimeException = (StatusRuntimeException) cause;
                throw new QueryFailedException(statusRuntimeException.getMessage());
            } else {
                // Any other failure cause is reported with the ExecutionException's own message.
                throw new QueryFailedException(e.getMessage());
            }
        }
    }

    /**
     * Reads the contents of the given {@link ReportResult},
     * creating a report request for each row of the returned table recordset.
     *
     * @param result The result of a query
     * @return the report requests
     */
    private List<SingleReportPojo> createReports(ReportResult result, long startTimeMillis, long endTimeMillis) {
        ValidationUtils.checkNull(result);

        Recordset tableRecordset = result.getTableRecordset();
        // A result without a table recordset cannot be parsed, so the call fails with
        // IllegalStateException instead of returning an empty list.
        if (tableRecordset == null) {
            throw new IllegalStateException("Missing table recordset when parsing the top predictions result");
        }

        RecordsetCursor cursor = tableRecordset.cursor();
        List<SingleReportPojo> reportRequests = new ArrayList<>();
        // Rows are read in recordset order, so the output keeps the order the query returned.
        // Example: three rows where the second has no known interface name give a two-element list
        // holding the first and third.
        while (cursor.hasNext()) {
            cursor.next();
            final String deviceSerialString = cursor.getFieldValue("device_serial_string");
            // interface_index and direction are unboxed to int and byte when passed to
            // createReport, so every row must carry both fields.
            final Integer interfaceIndex = cursor.getFieldValue("interface_index");
            final Byte directionByte = cursor.getFieldValue("direction");
            try {
                reportRequests.add(createReport(new DeviceSerial(deviceSerialString),
                        interfaceIndex,
                        directionByte,
                        startTimeMillis,
                        endTimeMillis));
            } catch (AnalyticsReportFilterService.NoEntitiesFoundException e) {
                // Only rows with unresolvable interface names are skipped. An unsupported
                // direction throws IllegalArgumentException, which is not caught here and aborts
                // the whole call.
                LOGGER.warn("Unable to create report request from the Top Predictions report", e);
            }
        }

        return reportRequests;
    }

    /**
     * Creates a report request based on the contents of a tuple in the Top predictions report.
     *
     * @param deviceSerial the device serial for the report request
     * @param interfaceIndex the interface index for the report request
     * @param directionByte the direction byte for the report request
     * @param startTimeMillis the start timestamp
     * @param endTimeMillis the end timestamp
     * @return a single report request
     */
    private SingleReportPojo createReport(DeviceSerial deviceSerial, int interfaceIndex, byte directionByte, long startTimeMillis, long endTimeMillis) throws AnalyticsReportFilterService.NoEntitiesFoundException {
        ValidationUtils.checkNull(deviceSerial);
        // The direction is converted before the name lookup, so a bad direction byte fails without
        // querying the resolver.
        InterfaceDirection direction = getInterfaceDirection(directionByte);
        String interfaceName = deviceInterfaceResolver.getInterfaceName(deviceSerial, interfaceIndex);
        // Throwing the checked exception instead of returning null lets createReports log this row
        // and move on to the next.
        if (interfaceName == null) {
            throw new AnalyticsReportFilterService.NoEntitiesFoundException("Unable to resolve interface name for the given device serial: " +
                                               deviceSerial.getSerialString() +
                                               " and interface index: " + interfaceIndex);
        }

        QueryParametersContainer parameters = createParameters(deviceSerial, interfaceName, direction,
                startTimeMillis, endTimeMillis);
        // Every request targets the SNMP bandwidth prediction report in the analytics category,
        // using the parameters built above.
        SingleReportPojo pojo = ReportJsonRequestCreator.createInstructions(ReportCategory.ANALYTICS, AnalyticsReportFactory.ReportType.SNMP_BANDWIDTH_PREDICTION.getReportId(), parameters);
        // The display name is fixed, so every request from this service carries the same name.
        pojo.setReportName("WAN Interface Utilization Baselining");
        return pojo;
    }

    /**
     * Given the device serial, interface name, direction, and time range information,
     * creates the parameter container needed to generate a single report request
     *
     * @param serial the device serial
     * @param interfaceName the interface name
     * @param direction the direction
     * @param startTimeMillis the start time
     * @param endTimeMillis the end time
     * @return a parameter container for use in a report request
     */
    private QueryParametersContainer createParameters(DeviceSerial serial,
                                                      String interfaceName,
                                                      InterfaceDirection direction,
                                                      long startTimeMillis,
                                                      long endTimeMillis) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(direction);

        // The millisecond bounds are wrapped in Date objects. Together with device, interface and
        // direction, these five parameters select one interface's prediction over the requested
        // range.
        ParameterContainerBuilder builder = new ParameterContainerBuilder()
                .addParameter(QueryParameterType.START_DATE, new Date(startTimeMillis))
                .addParameter(QueryParameterType.END_DATE, new Date(endTimeMillis))
                .addParameter(QueryParameterType.DEVICE_SERIAL, serial)
                .addParameter(QueryParameterType.DEVICE_INTERFACE, interfaceName)
                .addParameter(QueryParameterType.INTERFACE_DIRECTION, direction);

        return builder.getContainer();
    }

    /**
     * Gets the EDGE domain class for {@link InterfaceDirection} from the internal flow protocol representation
     * @param direction the internal protocol representation for the given direction
     * @return the {@link InterfaceDirection}
     */
    private static InterfaceDirection getInterfaceDirection(byte direction) {
        // Only two flow values are accepted: INGRESS becomes INPUT and EGRESS becomes OUTPUT. Any
        // other value throws IllegalArgumentException.
        NFDataDirection dataDirection = NFDataDirection.getEnumFromFlowValue(direction);
        switch (dataDirection) {
            case INGRESS:
                return InterfaceDirection.INPUT;
            case EGRESS:
                return InterfaceDirection.OUTPUT;
            default:
                throw new IllegalArgumentException("Unsupported data direction: " + dataDirection);
        }
    }

}
