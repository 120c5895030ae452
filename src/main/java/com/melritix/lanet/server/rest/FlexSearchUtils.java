/*
 * Turns a flex search request into a ComposedFilter by converting each element's operator string
 * to a FilterOperator and adding it with the element's identifier and values to one builder.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.filter.FilterOperator;
import com.melritix.lanet.server.rest.requests.FilterElementRequest;
import com.melritix.lanet.server.rest.requests.FlexSearchRequest;

public class FlexSearchUtils {

    private FlexSearchUtils() {
    } // Private constructor to prevent instantiation

    public static ComposedFilter fromRequest(FlexSearchRequest flexSearchRequest) {
        ComposedFilter.Builder filterBuilder = ComposedFilter.getBuilder();
        // A null request still returns a built filter, just one with no elements added.
        if (flexSearchRequest != null) {
            for (FilterElementRequest filterElem : flexSearchRequest.getElements()) {
                FilterOperator operator = FilterOperator.fromOperatorString(filterElem.getOperator());
                // Elements are added in the request's order.
                filterBuilder.addElement(filterElem.getIdentifier(), operator, filterElem.getValues());
            }
        }
        return filterBuilder.build();
    }
}
