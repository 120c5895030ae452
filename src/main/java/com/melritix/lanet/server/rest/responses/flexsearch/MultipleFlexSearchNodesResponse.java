/*
 * Carries the flex search field tree as a list of root nodes with response metadata.
 */
package com.melritix.lanet.server.rest.responses.flexsearch;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleFlexSearchNodesResponse extends MetadataWrappedResponse {
    /**
     * ALWAYS writes the "fields" key even when the list is null, which happens after the
     * no-argument constructor until setFields runs.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private List<SingleFlexSearchNodeResponse> fields;

    /**
     * checkNull runs first, then the list is copied, so the caller's later changes to it are not
     * reflected here.
     */
    public MultipleFlexSearchNodesResponse(List<SingleFlexSearchNodeResponse> fields) {
        ValidationUtils.checkNull(fields);
        this.fields = new ArrayList<>(fields);
    }

    /**
     * Used by Jackson to create the object before it fills fields through the setter.
     */
    public MultipleFlexSearchNodesResponse() { }

    public List<SingleFlexSearchNodeResponse> getFields() {
        return fields;
    }

    /**
     * Stores the given list without copying, so it differs from the constructor.
     */
    public void setFields(List<SingleFlexSearchNodeResponse> fields) {
        this.fields = fields;
    }
}
