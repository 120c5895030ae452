/*
 * Fluent builder that fills one QueryParametersContainer. Each addParameter call turns a typed
 * value into a query parameter through the shared QueryParameterFactory singleton and stores it
 * under its type.
 */
package com.melritix.lanet.server.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;

public class ParameterContainerBuilder {

    private static final QueryParameterFactory queryParameterFactory = QueryParameterFactory.getInstance();

    private final QueryParametersContainer container = new QueryParametersContainer();

    public <T> ParameterContainerBuilder addParameter(QueryParameterType<T> type, T value) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(value);

        // Returns this so calls chain. getContainer hands out the same live container, so later
        // addParameter calls still change a container already obtained.
        container.put(type, queryParameterFactory.createQueryParameter(type, value));
        return this;
    }

    public QueryParametersContainer getContainer() {
        return container;
    }
}
