package com.melritix.lanet.server.rest.flow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * Base of the flow connectors: holds the wrapped connection object. Two connectors are equal when
 * they are of the same class and wrap equal objects, as they are used in map keys.
 *
 * @param <T> the type of the wrapped connector
 */
public abstract class AbstractFlowConnector<T> implements FlowConnector<T> {

    private final T connector;

    protected AbstractFlowConnector(T connector) {
        ValidationUtils.checkNull(connector);
        this.connector = connector;
    }

    @Override
    public T getConnector() {
        return connector;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), connector);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(connector, ((AbstractFlowConnector<?>) obj).connector);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + "]";
    }
}
