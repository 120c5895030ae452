/*
 * Pass-through query parameter for a jitter threshold in milliseconds, whose validity check
 * accepts every value, null included.
 */
package com.melritix.lanet.server.rest.parameters;

public class JitterMsThresholdParameter extends PassThroughParameter<Long> {

    public JitterMsThresholdParameter(final Long inputParameter, final Long defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(final Long value) {
        return true;
    }
}
