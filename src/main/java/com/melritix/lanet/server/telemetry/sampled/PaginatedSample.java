package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.server.telemetry.TelemetryPaginationEvent;

import java.util.List;

/**
 * Interface for telemetry samples that are paginated into multiple events.
 *
 * @param <T> The sample data type.
 */
public interface PaginatedSample<T> {
    /**
     * @param sample The sample data object that will be paginated into telemetry events.
     * @return A {@link List} of {@link TelemetryPaginationEvent}s.
     */
    List<TelemetryPaginationEvent<T>> paginateEvent(T sample);
}
