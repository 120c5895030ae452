/*
 * Holds a list of FieldValuesToKeep entries for a request body that Jackson can fill through the
 * no-arg constructor and setFields, ignoring unknown JSON properties.
 */
package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OtherAggregationRequest {

    private List<FieldValuesToKeep> fields;

    public OtherAggregationRequest() {
    }

    public OtherAggregationRequest(List<FieldValuesToKeep> fields) {

        // The fields list is passed to ValidationUtils.checkNull before it is stored.
        ValidationUtils.checkNull(fields);

        this.fields = fields;
    }

    public List<FieldValuesToKeep> getFields() {
        return fields;
    }

    public void setFields(List<FieldValuesToKeep> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {

        // Joins each entry's toString with ", "; a null fields list, as left by the no-arg
        // constructor without setFields, makes this throw NullPointerException.
        return fields.stream()
                .map(f -> f.toString())
                .collect(Collectors.joining(", "));
    }
}
