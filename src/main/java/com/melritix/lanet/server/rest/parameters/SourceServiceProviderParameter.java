/*
 * Subclass of ServiceProviderParameter that adds no behaviour and only forwards both constructor
 * arguments to the parent.
 */
package com.melritix.lanet.server.rest.parameters;

public class SourceServiceProviderParameter extends ServiceProviderParameter {
    public SourceServiceProviderParameter(String inputParameter, String defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
