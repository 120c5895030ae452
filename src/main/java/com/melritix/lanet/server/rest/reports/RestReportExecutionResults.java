/*
 * Holds what one REST report run produced: its spec, its start time and, for each report package,
 * an ordered list of per-report results. Each result is either a success with a resource or a
 * failure with an exception. The callback walks the spec's packages and looks each one up in this
 * map to build responses and attachment resources.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RestReportExecutionResults {
    private final RestReportExecutionSpec executionSpec;
    private final Map<ReportPackageDto, List<Result>> results;
    private final Instant reportExecutionStartTime;

    public RestReportExecutionResults(RestReportExecutionSpec spec,
                                      LinkedHashMap<ReportPackageDto, List<Result>> results,
                                      Instant reportExecutionStartTime) {
        ValidationUtils.checkNull(spec);
        ValidationUtils.checkNull(results);
        ValidationUtils.checkNull(reportExecutionStartTime);
        this.executionSpec = spec;
        // Copied into a new LinkedHashMap, so later changes to the caller's map do not show here
        // while insertion order is kept; the lists inside are the caller's own.
        this.results = new LinkedHashMap<>(results);
        this.reportExecutionStartTime = reportExecutionStartTime;
    }

    public RestReportExecutionSpec getExecutionSpec() {
        return executionSpec;
    }

    /**
     * Returns the internal map itself, not a read-only view.
     */
    public Map<ReportPackageDto, List<Result>> getResults() {
        return results;
    }

    public Instant getReportExecutionStartTime() {
        return reportExecutionStartTime;
    }

    /**
     * Exactly one of resource and exception is set, matching type: SUCCESS has a resource and a
     * null exception, FAILURE the reverse. Both constructors reject null.
     */
    public static class Result {
        private final AggregationResultsResource resource;
        private final Exception exception;
        private final Type type;

        public enum Type {
            SUCCESS, FAILURE
        }

        public Result(AggregationResultsResource result) {
            ValidationUtils.checkNull(result);
            this.type = Type.SUCCESS;
            this.resource = result;
            this.exception = null;
        }

        public Result(Exception exception) {
            ValidationUtils.checkNull(exception);
            this.type = Type.FAILURE;
            this.resource = null;
            this.exception = exception;
        }

        public Type getType() {
            return type;
        }

        public AggregationResultsResource getResource() {
            return resource;
        }

        public Exception getException() {
            return exception;
        }
    }
}
