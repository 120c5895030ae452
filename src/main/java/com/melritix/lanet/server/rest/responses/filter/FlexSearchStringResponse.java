/*
 * Carries one flex search string with response metadata.
 */
package com.melritix.lanet.server.rest.responses.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class FlexSearchStringResponse extends MetadataWrappedResponse {
    private String flexSearch;

    /**
     * Leaves flexSearch null so that Jackson can fill it through the setter.
     */
    public FlexSearchStringResponse() { }

    /**
     * Only this constructor runs checkNull; the setter accepts any value, including null.
     */
    public FlexSearchStringResponse(String flexSearch) {
        ValidationUtils.checkNull(flexSearch);
        this.flexSearch = flexSearch;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }
}
