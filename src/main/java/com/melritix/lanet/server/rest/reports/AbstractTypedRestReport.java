/*
 * Runs a report in two phases, execute producing a typed raw result and parseResults turning it
 * into resources, timing each phase separately and logging both durations under the concrete class
 * name.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.commons.monitor.DebuggingTimer;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractTypedRestReport<T> extends AbstractRestReport{
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public final List<AggregationResultsResource> executeAndCreateResources() {
        DebuggingTimer executionTimer = new DebuggingTimer();
        executionTimer.start();
        // If execute or parseResults throws, the exception propagates and no durations are logged.
        T results = execute();
        executionTimer.stop();

        DebuggingTimer parsingTimer = new DebuggingTimer();
        parsingTimer.start();
        List<AggregationResultsResource> resources = parseResults(results);
        parsingTimer.stop();

        LOGGER.info("{}: Execution Duration: {}; Parsing Duration: {}", getClass().getSimpleName(),
                    executionTimer.getFormattedTime(), parsingTimer.getFormattedTime());
        return resources;
    }


    protected abstract List<AggregationResultsResource> parseResults(T results);

    protected abstract T execute();
}
