/*
 * String parameter whose value check rejects only null, so empty or blank strings are still
 * accepted.
 */
package com.melritix.lanet.server.rest.parameters;

public class SlaClassParameter extends PassThroughParameter<String> {
    public SlaClassParameter(String inputParameter, String defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(String value) {
        return value != null;
    }
}
