package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines a partial component of a restful report that does not execute a request itself, rather it delegates to another report
 */
public abstract class AbstractDelegateRestReport extends AbstractRestReport {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Volatile so that cancel(), called from another thread, sees the delegate that is currently
     * running. It stays null until the first execution resolves one.
     */
    private volatile RestReport resolvedReport;
    private volatile boolean cancelRequested;

// EXPOSED METHODS

    @Override
    public final List<AggregationResultsResource> executeAndCreateResources() {
        // A new delegate is resolved on every execution. A cancel that arrives before this
        // assignment is passed on to the delegate once it has been resolved.
        resolvedReport = resolveReport(getQueryParameters());
        // The delegate gets this report's username and the same parameter container instance, so
        // both reports read identical parameters.
        resolvedReport.setQueryParameters(getUsername(), getQueryParameters());
        if (cancelRequested) {
            resolvedReport.cancelExecution();
        }
        LOGGER.info("{} has been resolved to {} for report execution", getClass().getSimpleName(), resolvedReport.getClass().getSimpleName());
        List<AggregationResultsResource> resultsResources = resolvedReport.executeAndCreateResources();

        List<MetaDataResponse> additionalMetadata = getAdditionalMetadata();
        if (!additionalMetadata.isEmpty()) {
            for (AggregationResultsResource resultsResource : resultsResources) {
                // The delegate's own metadata comes first and the additional metadata is appended
                // after it. A null metadata list is treated as empty.
                List<MetaDataResponse> reportMetadata = (resultsResource.getMetadata() == null) ? Collections.emptyList() : resultsResource.getMetadata();
                List<MetaDataResponse> combinedMetadata = Stream.of(reportMetadata, additionalMetadata)
                                                                .flatMap(Collection::stream)
                                                                .collect(Collectors.toList());
                resultsResource.setMetadata(combinedMetadata);
            }
        }

        return resultsResources;
    }

// INTERNAL METHODS

    @Override
    protected final void cancel() {
        // Cancels only the most recently resolved delegate.
        cancelRequested = true;
        if (resolvedReport != null) {
            resolvedReport.cancelExecution();
        }
    }

    @Override
    public String getUsername() {
        return super.getUsername();
    }

// ABSTRACT METHODS

    protected abstract RestReport resolveReport(QueryParametersContainer queryParameters);

    protected abstract List<MetaDataResponse> getAdditionalMetadata();
}
