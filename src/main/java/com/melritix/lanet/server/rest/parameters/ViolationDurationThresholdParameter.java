/*
 * Integer pass-through parameter whose check rejects only null; zero and negative values are
 * accepted.
 */
package com.melritix.lanet.server.rest.parameters;

public class ViolationDurationThresholdParameter extends PassThroughParameter<Integer> {

    public ViolationDurationThresholdParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(Integer value) {
        return value != null;
    }
}
