/*
 * Base for REST reports that keeps the caller's username and query parameters, which
 * setQueryParameters stores and every parameter lookup then reads, so it must be called before
 * getValue, getValueOrDefault or getParameterValueForTypeOrNull. Cancellation is split in two:
 * cancelExecution runs the subclass's cancel hook and then raises a flag that wasCancelled
 * reports. The static helpers turn aggregation output into an AggregationResultsResource: info
 * element ids become InfoElementResources through InfoElementsController, and keyed time-series
 * and summary data are added entry by entry. createTimeSeriesMap prepares the time-series maps
 * those helpers consume from raw data points.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRestReport implements RestReport {
    private String username;
    private QueryParametersContainer queryParametersContainer;
    /**
     * Volatile because cancelExecution may run on a different thread from the one executing the
     * report and polling wasCancelled.
     */
    private volatile boolean wasCancelled = false;

    // CONSTRUCTORS

    public AbstractRestReport() {
    }

// EXPOSED METHODS

    protected String getUsername() {
        // Gives an empty string both before setQueryParameters has run and when it was passed a
        // null username.
        return (username == null) ? "" : username;
    }

    /**
     * Reads from the container stored by setQueryParameters.
     */
    protected final <U> U getValue(QueryParameterType<U> queryParameterType) throws InvalidParameterException {
        ValidationUtils.checkNull(queryParameterType);
        return ParameterUtils.getValue(queryParametersContainer, queryParameterType);
    }

    /**
     * The available set is a filter: a type missing from it gets the default without the container
     * being consulted. With available {A} and a request for B, defaultValue comes back even if B
     * is present in the container.
     */
    protected final <U> U getValueOrDefault(QueryParameterType<U> parameterType, Set<QueryParameterType<?>> availableParameters, U defaultValue) {
        ValidationUtils.checkNull(parameterType);
        ValidationUtils.checkNull(availableParameters);
        if (!availableParameters.contains(parameterType)) {
            return defaultValue;
        }
        return getValue(parameterType);
    }

// IMPLEMENTED METHODS

    @Override
    public void cancelExecution() {
        // The subclass hook runs first, so wasCancelled turns true only after cancel has returned;
        // if cancel throws, the flag stays false.
        cancel();
        wasCancelled = true;
    }

    @Override
    public boolean wasCancelled() {
        return wasCancelled;
    }

// INTERNAL METHODS

    protected abstract void cancel();

// ABSTRACT METHODS

    @Override
    public abstract List<ChartType> getSupportedChartTypes();

    @Override
    public abstract Set<QueryParameterType<?>> getRequiredParameterTypes();

    @Override
    public abstract List<ParameterValidator> getRequiredValidators();

// GETTERS & SETTERS

    @Override
    public void setQueryParameters(String username, QueryParametersContainer queryParametersContainer) {
        // Only the container is checked for null; a null username is stored and later mapped to ""
        // by getUsername.
        ValidationUtils.checkNull(queryParametersContainer);
        this.username = username;
        this.queryParametersContainer = queryParametersContainer;
    }

    @Override
    public QueryParametersContainer getQueryParameters() {
        return queryParametersContainer;
    }

    @Override
    public <U> U getParameterValueForTypeOrNull(QueryParameterType<U> queryParameterType) {
        ValidationUtils.checkNull(queryParameterType);
        // Only types in getRequiredParameterTypes are looked up; any other type yields null even
        // if the container holds a value for it.
        return getValueOrDefault(queryParameterType, getRequiredParameterTypes(), null);
    }

// STATIC METHODS

    protected static AggregationResultsResource getResource(List<InfoElementId> keyInfoElementIds,
                                                            InfoElementId timeSeriesInfoElementId,
                                                            List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData,
                                                            Collection<InfoElementId> summaryInfoElementIds,
                                                            List<Pair<AggregationKey, Map<String, Object>>> summaryData) {
        // Every overload funnels into the seven-argument version, passing null for whatever it
        // lacks; a null total series or chartable id makes that version skip the matching step.
        return getResource(keyInfoElementIds, timeSeriesInfoElementId,
                           timeSeriesData, summaryInfoElementIds,
                           summaryData, null, null);
    }

    protected static AggregationResultsResource getResource(List<InfoElementId> keyInfoElementIds,
                                                            InfoElementId timeSeriesInfoElementId,
                                                            List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData,
                                                            Collection<InfoElementId> summaryInfoElementIds,
                                                            List<Pair<AggregationKey, Map<String, Object>>> summaryData,
                                                            InfoElementId chartableInfoElementId) {
        return getResource(keyInfoElementIds, timeSeriesInfoElementId,
                           timeSeriesData, summaryInfoElementIds,
                           summaryData, null, chartableInfoElementId);
    }

    protected static AggregationResultsResource getResource(List<InfoElementId> keyInfoElementIds,
                                                            InfoElementId timeSeriesInfoElementId,
                                                            List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData,
                                                            Collection<InfoElementId> summaryInfoElementIds,
                                                            List<Pair<AggregationKey, Map<String, Object>>> summaryData,
                                                            LinkedHashMap<Long, Number> totalTimeSeriesData) {
        return getResource(keyInfoElementIds, timeSeriesInfoElementId,
                           timeSeriesData, summaryInfoElementIds,
                           summaryData, totalTimeSeriesData, null);
    }

    protected static AggregationResultsResource getResource(List<InfoElementId> keyInfoElementIds,
                                                            InfoElementId timeSeriesInfoElementId,
                                                            List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData,
                                                            Collection<InfoElementId> summaryInfoElementIds,
                                                            List<Pair<AggregationKey, Map<String, Object>>> summaryData,
                                                            LinkedHashMap<Long, Number> totalTimeSeriesData,
                                                            InfoElementId chartableInfoElementId) {
        AggregationResultsResource resource = new AggregationResultsResource();
        List<InfoElementResource> keyInfoElementResources = new ArrayList<>();

        // Iterated without a null check, so keyInfoElementIds must be non-null; each generated
        // resource is added as returned, in id order.
        for (InfoElementId infoElementId : keyInfoElementIds) {
            InfoElementResource keyInfoElementResource = InfoElementsController.generateInfoElementResource(infoElementId);
            keyInfoElementResources.add(keyInfoElementResource);
        }
        resource.setAggregationKeyInfo(keyInfoElementResources);

        if (timeSeriesInfoElementId != null) {
            InfoElementResource timeSeriesInfoElementResource = InfoElementsController.generateInfoElementResource(timeSeriesInfoElementId);
            // The time-series field list is set only when a resource was generated; otherwise the
            // resource's time-series field data is left untouched.
            if (timeSeriesInfoElementResource != null) {
                List<InfoElementResource> timeSeriesFieldData = new ArrayList<>();
                timeSeriesFieldData.add(timeSeriesInfoElementResource);
                resource.setTimeSeriesFieldData(timeSeriesFieldData);
            }
        }

        // A null list adds no series; each pair is added in list order, as key and its
        // timestamp-ordered values.
        if (timeSeriesData != null) {
            for (Pair<AggregationKey, LinkedHashMap<Long, Number>> pair : timeSeriesData) {
                AggregationKey seriesKey = pair.getFirst();
                LinkedHashMap<Long, Number> seriesData = pair.getSecond();
                resource.addTimeSeriesData(seriesKey, seriesData);
            }
        }

        // An empty total map is treated the same as null and not set.
        if (totalTimeSeriesData != null && !totalTimeSeriesData.isEmpty()) {
            resource.setTotalSeriesData(totalTimeSeriesData);
        }

        List<InfoElementResource> summaryInfoElementResources = new ArrayList<>();

        // Like the key ids, summaryInfoElementIds is iterated directly and must be non-null.
        for (InfoElementId infoElementId : summaryInfoElementIds) {
            InfoElementResource summaryInfoElementResource = InfoElementsController.generateInfoElementResource(infoElementId);
            summaryInfoElementResources.add(summaryInfoElementResource);
        }
        resource.setSummaryFieldData(summaryInfoElementResources);
        if (chartableInfoElementId != null) {
            InfoElementResource chartableInfoElementResource = InfoElementsController.generateInfoElementResource(chartableInfoElementId);
            resource.setSummaryChartableField(chartableInfoElementResource);
        }

        if (summaryData != null) {
            for (Pair<AggregationKey, Map<String, Object>> pair : summaryData) {
                AggregationKey summaryKey = pair.getFirst();
                Map<String, Object> summaryPairedData = pair.getSecond();
                // Copying into a LinkedHashMap fixes the entry order to the source map's iteration
                // order at this moment; the third argument is always passed as null.
                LinkedHashMap<String, Object> orderedData = new LinkedHashMap<>(summaryPairedData);
                resource.addSummaryData(summaryKey, orderedData, null);
            }
        }

        return resource;
    }

    /**
     * Converts data points into a timestamp-keyed map that keeps insertion order, in the shape
     * getResource expects for time series.
     */
    protected static LinkedHashMap<Long, Number> createTimeSeriesMap(Collection<? extends DataPointDto> dataPoints) {
        LinkedHashMap<Long, Number> timeSeriesMap = new LinkedHashMap<>();

        for (DataPointDto dataPointDto : dataPoints) {
            Number x = dataPointDto.getX();
            Object y = dataPointDto.getY();

            // A point is kept only when x is non-null and y is a Number, which also excludes a
            // null y. x is truncated to a long, so points (1.9, 5) then (1, 7) both map to key 1;
            // the later value 7 replaces 5 but the key keeps its first position.
            if (!((x == null) || (y == null) || !(y instanceof Number))) {
                timeSeriesMap.put(x.longValue(), (Number) y);
            }
        }
        return timeSeriesMap;
    }
}
