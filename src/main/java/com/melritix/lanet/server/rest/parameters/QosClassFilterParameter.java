/*
 * Pass-through string filter parameter whose validity check accepts any value, including null,
 * unlike the pass-through default.
 */
package com.melritix.lanet.server.rest.parameters;

public class QosClassFilterParameter extends PassThroughParameter<String> {

    public QosClassFilterParameter(final String inputParameter, final String defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(final String value) {
        return true;
    }
}
