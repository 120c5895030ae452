/*
 * Wraps a single list of strings that is set at construction.
 */
package com.melritix.lanet.server.rest.responses.flexsearch;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.List;

/**
 * The values a flex search field can take.
 */
public class FlexSearchValuesResponse extends MetadataWrappedResponse {

    private final List<String> values;

    public FlexSearchValuesResponse(List<String> values) {
        // Kept as given, with no copy or null check, so a null list stays null.
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }
}
