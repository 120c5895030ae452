/*
 * Adds nothing to SiteParameter, so every value, null included, passes its check.
 */
package com.melritix.lanet.server.rest.parameters;

public class SourceSiteParameter extends SiteParameter {
    public SourceSiteParameter(String inputParameter, String defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
