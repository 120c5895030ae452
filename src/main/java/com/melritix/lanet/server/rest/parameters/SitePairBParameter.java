/*
 * String site parameter that tightens SiteParameter's value check so that null is rejected; any
 * non-null string, even an empty one, passes.
 */
package com.melritix.lanet.server.rest.parameters;

public class SitePairBParameter extends SiteParameter {
    public SitePairBParameter(String inputParameter, String defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(String value) {
        return value != null;
    }
}
