/*
 * Static converters between the server's analytics model and the v1 request-handler protobuf
 * messages. Going out, entity, device, direction and ordering filters are built as protobuf
 * messages; coming back, tasks, task states and result types are mapped to Java types. Each enum
 * mapping is a switch that throws IllegalArgumentException for any constant without a listed
 * counterpart, so a new constant on either side needs a matching case here.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.analytics_api.request_handler.v1.DeviceFilter;
import com.melritix.analytics_api.request_handler.v1.DeviceFilters;
import com.melritix.analytics_api.request_handler.v1.DeviceInterfaceCollection;
import com.melritix.analytics_api.request_handler.v1.DeviceInterfaces;
import com.melritix.analytics_api.request_handler.v1.DirectionFilter;
import com.melritix.analytics_api.request_handler.v1.EntityCollection;
import com.melritix.analytics_api.request_handler.v1.EntityFilter;
import com.melritix.analytics_api.request_handler.v1.FlowDirection;
import com.melritix.analytics_api.request_handler.v1.OrderBy;
import com.melritix.analytics_api.request_handler.v1.OrderTerm;
import com.melritix.analytics_api.request_handler.v1.ReportResultType;
import com.melritix.analytics_api.request_handler.v1.ReportTask;
import com.melritix.analytics_api.request_handler.v1.SortOrder;
import com.melritix.analytics_api.request_handler.v1.TaskState;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.analytics.AnalyticsReportTask;
import com.melritix.lanet.commons.analytics.AnalyticsReportTaskState;
import com.melritix.lanet.commons.analytics.DeviceAndInterfacesFilter;
import com.melritix.lanet.commons.analytics.ReportResultRecordsetType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RequestHandlerV1GrpcUtils {
    /**
     * No instances; every member is static.
     */
    private RequestHandlerV1GrpcUtils() { }

    public static EntityFilter createEntityFilter(com.melritix.lanet.commons.analytics.EntityFilter filterRequest) {
        ValidationUtils.checkNull(filterRequest);

        // The all-devices flag overrides any listed filters: the message then carries only the
        // ALL_ENTITIES collection.
        if (filterRequest.isAllDevices()) {
            return EntityFilter.newBuilder().setCollection(EntityCollection.ALL_ENTITIES).build();
        }

        // Otherwise each device filter is converted by createDeviceFilter, and one filter that
        // cannot be converted throws and aborts the whole entity filter.
        return EntityFilter.newBuilder().setDeviceFilters(
            DeviceFilters.newBuilder().addAllFilters(
                FunctionUtils.map(filterRequest.getFilters(), RequestHandlerV1GrpcUtils::createDeviceFilter)
            )
        ).build();
    }

    public static DeviceFilter createDeviceFilter(DeviceAndInterfacesFilter filterRequest) {
        ValidationUtils.checkNull(filterRequest);

        // The all-interfaces flag is checked first, so a filter that also lists interface indexes
        // sends only the ALL_INTERFACES collection.
        if (filterRequest.isAllInterfaces()) {
            return DeviceFilter.newBuilder()
                    .setDeviceSerial(filterRequest.getSerial().getSerialString())
                    .setCollection(DeviceInterfaceCollection.ALL_INTERFACES)
                    .build();
        } else if (filterRequest.hasSpecifiedInterfaces()) {
            // Sends the device serial with the listed interface indexes; for example, indexes [1,
            // 3] become a DeviceInterfaces holding those two indexes.
            return DeviceFilter.newBuilder()
                    .setDeviceSerial(filterRequest.getSerial().getSerialString())
                    .setDeviceInterfaces(DeviceInterfaces.newBuilder().addAllInterfaceIndexes(filterRequest.getInterfaceIndexes()))
                    .build();
        } else {
            // A filter with neither all interfaces nor specified interfaces cannot be expressed in
            // this message.
            throw new IllegalArgumentException("Unable to support translation of request to filter");
        }
    }

    public static DirectionFilter createDirectionFilter(com.melritix.lanet.commons.analytics.DirectionFilter directionFilter) {
        ValidationUtils.checkNull(directionFilter);

        // An absent direction is sent explicitly as DIRECTION_UNSPECIFIED.
        if (!directionFilter.hasDirection()) {
            return DirectionFilter.newBuilder().setDirection(FlowDirection.DIRECTION_UNSPECIFIED).build();
        } else {
            return DirectionFilter.newBuilder().setDirection(createDirection(directionFilter.getDirection())).build();
        }
    }

    private static FlowDirection createDirection(com.melritix.lanet.commons.analytics.DirectionFilter.FlowDirection direction) {
        ValidationUtils.checkNull(direction);

        // Only INBOUND and OUTBOUND have v1 counterparts; any other direction constant throws.
        switch (direction) {
            case INBOUND:
                return FlowDirection.INBOUND;
            case OUTBOUND:
                return FlowDirection.OUTBOUND;
            default:
                throw new IllegalArgumentException("Unsupported direction: " + direction);
        }
    }

    public static AnalyticsReportTask toJavaTask(ReportTask reportTask) {
        ValidationUtils.checkNull(reportTask);

        // UUID.fromString throws IllegalArgumentException when the task id is not in standard UUID
        // text form.
        return new AnalyticsReportTask(
                UUID.fromString(reportTask.getTaskId()),
                toJavaTaskState(reportTask.getTaskState())
        );
    }

    public static AnalyticsReportTaskState toJavaTaskState(TaskState taskState) {
        ValidationUtils.checkNull(taskState);

        // The protobuf CANCELED maps to the Java CANCELLED spelling; any state not listed here
        // throws.
        switch (taskState) {
            case ENQUEUED:
                return AnalyticsReportTaskState.ENQUEUED;
            case RUNNING:
                return AnalyticsReportTaskState.RUNNING;
            case CANCELED:
                return AnalyticsReportTaskState.CANCELLED;
            case FAILED:
                return AnalyticsReportTaskState.FAILED;
            case COMPLETED:
                return AnalyticsReportTaskState.COMPLETED;
            default:
                throw new IllegalArgumentException("Unhandled state: " + taskState);
        }
    }

    public static ReportResultRecordsetType toJavaResultType(ReportResultType type) {
        ValidationUtils.checkNull(type);

        // The names differ between the two enums: THRESHOLD_SERIES becomes THRESHOLDS and
        // ANOMALY_SERIES becomes ANOMALIES.
        switch (type) {
            case TABLE:
                return ReportResultRecordsetType.TABLE;
            case TIME_SERIES:
                return ReportResultRecordsetType.TIME_SERIES;
            case THRESHOLD_SERIES:
                return ReportResultRecordsetType.THRESHOLDS;
            case ANOMALY_SERIES:
                return ReportResultRecordsetType.ANOMALIES;
            default:
                throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    public static OrderBy createOrderBy(com.melritix.lanet.commons.analytics.OrderBy orderBy) {
        ValidationUtils.checkNull(orderBy);

        ImmutableList<com.melritix.lanet.commons.analytics.OrderBy.Term> terms = orderBy.getTerms();
        List<OrderTerm> protobufTerms = new ArrayList<>();

        // Terms are converted in list order, so sort priority is kept. For example, terms (bytes,
        // DESCENDING) then (name, ASCENDING) yield two OrderTerms in that same order, and an empty
        // term list yields an OrderBy with no terms.
        for (com.melritix.lanet.commons.analytics.OrderBy.Term term : terms) {
            protobufTerms.add(createTerm(term));
        }

        return OrderBy.newBuilder().addAllTerms(protobufTerms).build();
    }

    private static OrderTerm createTerm(com.melritix.lanet.commons.analytics.OrderBy.Term term) {
        ValidationUtils.checkNull(term);

        // The field name is copied unchanged; only the sort order is translated.
        return OrderTerm.newBuilder()
                        .setField(term.getField())
                        .setSort(createSortOrder(term.getSortOrder()))
                        .build();
    }

    private static SortOrder createSortOrder(com.melritix.lanet.commons.analytics.OrderBy.SortOrder sortOrder) {
        ValidationUtils.checkNull(sortOrder);

        // Only ASCENDING and DESCENDING map across; any other sort order throws.
        switch (sortOrder) {
            case ASCENDING:
                return SortOrder.ASCENDING;
            case DESCENDING:
                return SortOrder.DESCENDING;
            default:
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
        }
    }
}
