/*
 * Chooses the aggregation response form for a results resource by response type.
 */
package com.melritix.lanet.server.rest.reports;

import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.responses.reporting.AggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.BasicAggregationDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.DetailedAggregationDataResponse;

import javax.ws.rs.core.UriInfo;

public class AggregationResponseFactory {

// STATIC METHODS

    public static AggregationDataResponse getResponse(AggregationResponseType type, AggregationResultsResource resource, UriInfo uriInfo) {
        // Switching on a null type throws NullPointerException; only DETAILED uses uriInfo.
        switch (type) {
            case BASIC:
                return new BasicAggregationDataResponse(resource);
            case DETAILED:
                return new DetailedAggregationDataResponse(resource, uriInfo);
        }
        // Reached by any constant without a case, so callers get null for such types.
        return null;
    }

}
