/*
 * Declares the contract for a REST report: callers set its query parameters, check them against
 * its required parameter types and validators, then run it to get aggregation result resources,
 * and may cancel a run and later ask whether it was cancelled.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.List;
import java.util.Set;

public interface RestReport {
    List<AggregationResultsResource> executeAndCreateResources();
    void cancelExecution();
    boolean wasCancelled();
    List<ChartType> getSupportedChartTypes();
    Set<QueryParameterType<?>> getRequiredParameterTypes();
    List<ParameterValidator> getRequiredValidators();
    /**
     * The query id string is passed along with the parameter container, but getQueryParameters
     * returns only the container, so the id can't be read back through this interface.
     */
    void setQueryParameters(String nfdbQueryUuid, QueryParametersContainer queryParameters);
    QueryParametersContainer getQueryParameters();
    <U> U getParameterValueForTypeOrNull(QueryParameterType<U> queryParameterType);
}
