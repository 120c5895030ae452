/*
 * Integer pass-through parameter with no override; validation and defaults come from
 * PassThroughParameter.
 */
package com.melritix.lanet.server.rest.parameters;

public class TestRowCountParameter extends PassThroughParameter<Integer> {

    public TestRowCountParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
