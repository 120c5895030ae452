package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v3.DeviceFilter;
import com.melritix.analytics_api.request_handler.v3.DeviceFilters;
import com.melritix.analytics_api.request_handler.v3.DeviceInterfaceCollection;
import com.melritix.analytics_api.request_handler.v3.DeviceInterfaces;
import com.melritix.analytics_api.request_handler.v3.DirectionFilter;
import com.melritix.analytics_api.request_handler.v3.EntityCollection;
import com.melritix.analytics_api.request_handler.v3.EntityFilter;
import com.melritix.analytics_api.request_handler.v3.FlowDirection;
import com.melritix.analytics_api.request_handler.v3.OrderBy;
import com.melritix.analytics_api.request_handler.v3.OrderTerm;
import com.melritix.analytics_api.request_handler.v3.ReportResultType;
import com.melritix.analytics_api.request_handler.v3.ReportTask;
import com.melritix.analytics_api.request_handler.v3.SortOrder;
import com.melritix.analytics_api.request_handler.v3.TaskState;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.analytics.AnalyticsReportTask;
import com.melritix.lanet.commons.analytics.AnalyticsReportTaskState;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.melritix.commons.function.FunctionUtils.map;
import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Stateless converters between the commons analytics model and the v3 request-handler gRPC stubs.
 * Every method rejects a null argument before reading it.
 */
public class RequestHandlerV3GrpcUtils {

    /**
     * Holds only static methods, so no instances are allowed.
     */
    private RequestHandlerV3GrpcUtils() {}

    /**
     * Create an {@link EntityFilter} object from the given {@link com.melritix.lanet.commons.analytics.EntityFilter}.
     *
     * @param filterRequest The request object to be transcribed.
     *
     * @return An {@link EntityFilter} object representing the provided {@link com.melritix.lanet.commons.analytics.EntityFilter} object.
     *
     * @throws NullPointerException If the provided object is <code>null</code>.
     */
    public static EntityFilter createEntityFilter(com.melritix.lanet.commons.analytics.EntityFilter filterRequest) {
        checkNull(filterRequest);

        // The all-devices flag takes precedence: when it is set, the per-device filters are
        // ignored and not sent.
        if (filterRequest.isAllDevices()) {
            return EntityFilter.newBuilder()
                    .setCollection(EntityCollection.ALL_ENTITIES)
                    .build();
        }
        else {
            // Each device filter is converted in turn, so a single filter that createDeviceFilter
            // rejects fails the whole call with IllegalArgumentException.
            return EntityFilter.newBuilder()
                    .setDeviceFilters(
                            DeviceFilters.newBuilder()
                                    .addAllFilters(map(filterRequest.getFilters(), RequestHandlerV3GrpcUtils::createDeviceFilter))
                    )
                    .build();
        }
    }

    /**
     * Create a {@link DeviceFilter} object from the given {@link DeviceAndInterfacesFilter}.
     *
     * @param filterRequest The request object to be transcribed.
     *
     * @return A {@link DeviceFilter} object representing the provided {@link DeviceAndInterfacesFilter} object.
     *
     * @throws NullPointerException If the provided object is <code>null</code>.
     * @throws IllegalArgumentException If the provided object neither selects all interfaces nor specifies interface indexes.
     */
    public static DeviceFilter createDeviceFilter(DeviceAndInterfacesFilter filterRequest) {

        checkNull(filterRequest);

        // Checked before hasSpecifiedInterfaces, so a filter that both selects all interfaces and
        // lists indexes is sent as ALL_INTERFACES and the indexes are dropped.
        if (filterRequest.isAllInterfaces()) {

            return DeviceFilter.newBuilder()
                    .setDeviceSerial(filterRequest.getSerial().getSerialString())
                    .setCollection(DeviceInterfaceCollection.ALL_INTERFACES)
                    .build();
        }

        if (filterRequest.hasSpecifiedInterfaces()) {

            return DeviceFilter.newBuilder()
                    .setDeviceSerial(filterRequest.getSerial().getSerialString())
                    .setDeviceInterfaces(
                            DeviceInterfaces.newBuilder()
                                    .addAllInterfaceIndexes(filterRequest.getInterfaceIndexes())
                    )
                    .build();
        }

        // Reached when the filter names neither all interfaces nor any interface index; a
        // device-only filter cannot be translated.
        throw new IllegalArgumentException("Unable to support translation of request to filter");
    }

    /**
     * Create a {@link DirectionFilter} object from the given {@link com.melritix.lanet.commons.analytics.DirectionFilter}.
     *
     * @param directionFilter The request object to be transcribed.
     *
     * @return A {@link DirectionFilter} object representing the provided {@link com.melritix.lanet.commons.analytics.DirectionFilter} object.
     *
     * @throws NullPointerException If the provided object is <code>null</code>.
     */
    public static DirectionFilter createDirectionFilter(com.melritix.lanet.commons.analytics.DirectionFilter directionFilter) {
        checkNull(directionFilter);

        // An absent direction is sent explicitly as DIRECTION_UNSPECIFIED, which also keeps
        // createDirection from being handed a missing value.
        if (!directionFilter.hasDirection()) {
            return DirectionFilter.newBuilder()
                    .setDirection(FlowDirection.DIRECTION_UNSPECIFIED)
                    .build();
        }

        return DirectionFilter.newBuilder()
                .setDirection(createDirection(directionFilter.getDirection()))
                .build();
    }

    /**
     * Only INBOUND and OUTBOUND map; any other commons direction throws IllegalArgumentException
     * until a case is added here.
     */
    private static FlowDirection createDirection(com.melritix.lanet.commons.analytics.DirectionFilter.FlowDirection direction) {
        checkNull(direction);

        switch(direction) {
            case INBOUND: return FlowDirection.INBOUND;
            case OUTBOUND: return FlowDirection.OUTBOUND;
            default: throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
    }

    /**
     * Translate the response stub {@link ReportTask} into an analytics {@link AnalyticsReportTask} object.
     *
     * @param reportTask The response stub object to be transcribed.
     *
     * @return A {@link AnalyticsReportTask} object representing the provided {@link ReportTask} object.
     *
     * @throws NullPointerException If the provided object is <code>null</code>.
     */
    public static AnalyticsReportTask toJavaTask(ReportTask reportTask) {
        checkNull(reportTask);

        // UUID.fromString throws IllegalArgumentException when the task id is not in UUID text
        // form, including an empty id.
        return new AnalyticsReportTask(
                UUID.fromString(reportTask.getTaskId()),
                toJavaTaskState(reportTask.getTaskState())
        );
    }

    /**
     * Translate a response stub {@link TaskState} state into an analytics {@link AnalyticsReportTaskState} object.
     *
     * @param taskState The response stub state to be transcribed.
     *
     * @return A {@link AnalyticsReportTaskState} state representing the provided {@link TaskState} state.
     *
     * @throws NullPointerException If the provided state is <code>null</code>.
     */
    public static AnalyticsReportTaskState toJavaTaskState(TaskState taskState) {
        checkNull(taskState);

        switch (taskState) {
            case ENQUEUED: return AnalyticsReportTaskState.ENQUEUED;
            case RUNNING: return AnalyticsReportTaskState.RUNNING;
            // The stub spells this CANCELED, the commons enum CANCELLED.
            case CANCELED: return AnalyticsReportTaskState.CANCELLED;
            case FAILED: return AnalyticsReportTaskState.FAILED;
            case COMPLETED: return AnalyticsReportTaskState.COMPLETED;
            // A stub state without a case throws rather than being mapped to a guessed state.
            default: throw new IllegalArgumentException("Unhandled state: " + taskState);
        }
    }

    /**
     * Determine the {@link ReportResultRecordsetType} of the given {@link ReportResultType}.
     *
     * @param type The type to be transcribed.
     *
     * @return The {@link ReportResultRecordsetType} representing the provided {@link ReportResultType}.
     *
     * @throws NullPointerException If the provided object is <code>null</code>.
     * @throws IllegalArgumentException If the provided {@link ReportResultType} is not recognized.
     */
    public static ReportResultRecordsetType toJavaResultType(ReportResultType type) {
        checkNull(type);

        switch (type) {
            case TABLE: return ReportResultRecordsetType.TABLE;
            case TIME_SERIES: return ReportResultRecordsetType.TIME_SERIES;
            // Names differ between the enums: THRESHOLD_SERIES becomes THRESHOLDS and
            // ANOMALY_SERIES becomes ANOMALIES, while TREND_SERIES and METADATA keep their names.
            case THRESHOLD_SERIES: return ReportResultRecordsetType.THRESHOLDS;
            case ANOMALY_SERIES: return ReportResultRecordsetType.ANOMALIES;
            case TREND_SERIES: return ReportResultRecordsetType.TREND_SERIES;
            case METADATA: return ReportResultRecordsetType.METADATA;
            // Any other result type throws, so a stub type without a case here cannot be read as a
            // result.
            default: throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    /**
     * Creates a {@link OrderBy} stub object from the provided {@link com.melritix.lanet.commons.analytics.OrderBy}.
     *
     * @param orderBy The initial {@link com.melritix.lanet.commons.analytics.OrderBy} to be converted.
     *
     * @return A {@link OrderBy} stub that represents the provided {@link com.melritix.lanet.commons.analytics.OrderBy}.
     */
    public static OrderBy createOrderBy(com.melritix.lanet.commons.analytics.OrderBy orderBy) {
        checkNull(orderBy);

        ImmutableList<com.melritix.lanet.commons.analytics.OrderBy.Term> terms = orderBy.getTerms();

        // Terms are copied in list order, so the first term stays first; an empty term list yields
        // an OrderBy with no terms.
        List<OrderTerm> protobufTerms = new ArrayList<>();
        for (com.melritix.lanet.commons.analytics.OrderBy.Term term : terms) {
            protobufTerms.add(createTerm(term));
        }

        return OrderBy.newBuilder()
                .addAllTerms(protobufTerms)
                .build();
    }

    private static OrderTerm createTerm(com.melritix.lanet.commons.analytics.OrderBy.Term term) {
        checkNull(term);

        // The field name is passed through unchanged, without checking it against any known field.
        return OrderTerm.newBuilder()
                .setField(term.getField())
                .setSort(createSortOrder(term.getSortOrder()))
                .build();
    }

    /**
     * Only ascending and descending map; any other constant throws IllegalArgumentException.
     */
    private static SortOrder createSortOrder(com.melritix.lanet.commons.analytics.OrderBy.SortOrder sortOrder) {
        checkNull(sortOrder);

        switch (sortOrder) {
            case ASCENDING: return SortOrder.ASCENDING;
            case DESCENDING: return SortOrder.DESCENDING;
            default:
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
        }
    }
}
