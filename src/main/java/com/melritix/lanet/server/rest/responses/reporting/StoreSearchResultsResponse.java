/*
 * Wraps the list of result-store metadata entries found by a search as a response body.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.resultstore.ResultMetadataJson;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class StoreSearchResultsResponse extends MetadataWrappedResponse {

    private List<ResultMetadataJson> foundResults;

    public StoreSearchResultsResponse() {
    }

    public StoreSearchResultsResponse(List<ResultMetadataJson> foundResults) {
        ValidationUtils.checkNull(foundResults);
        // Copies the list so later changes by the caller do not alter the response. The
        // no-argument constructor instead leaves foundResults null, and the setter stores the
        // given list as it is.
        this.foundResults = new ArrayList<>(foundResults);
    }

    public List<ResultMetadataJson> getFoundResults() {
        return this.foundResults;
    }

    public void setFoundResults(List<ResultMetadataJson> foundResults) {
        this.foundResults = foundResults;
    }
}
