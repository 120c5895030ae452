package com.melritix.lanet.server.analytics;

import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;

/**
 * Provides the functionality needed to retrieve {@link com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo}s
 * from the top predictions report.
 */
public interface AnalyticsPredictionsService {

    /**
     * Runs the top predictions report, creating {@link com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo}s
     * from the results of that report.
     *
     * @param username the username
     * @param start the start time in milliseconds
     * @param end the end time in milliseconds
     * @param flexSearch the filter
     * @param numResults the number of results
     * @return the predicted reports or an empty collection
     * @throws InvalidFlexSearchException a FlexSearch syntax error was encountered
     * @throws QueryFailedException an error was encountered executing the query
     */
    List<SingleReportPojo> getPredictionReports(String username, long start, long end, String flexSearch, int numResults)
            throws InvalidFlexSearchException, QueryFailedException;
    
}
