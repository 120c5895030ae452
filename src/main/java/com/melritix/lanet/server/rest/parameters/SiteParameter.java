/*
 * String parameter whose value check accepts every value, null included; subclasses such as the
 * site-pair parameters narrow it.
 */
package com.melritix.lanet.server.rest.parameters;

public class SiteParameter extends PassThroughParameter<String> {
    public SiteParameter(String inputParameter, String defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(String value) {
        return true;
    }
}
