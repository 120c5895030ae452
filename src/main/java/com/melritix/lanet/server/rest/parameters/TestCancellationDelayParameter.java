/*
 * Integer pass-through parameter with no override, so validation and defaults come entirely from
 * PassThroughParameter.
 */
package com.melritix.lanet.server.rest.parameters;

public class TestCancellationDelayParameter extends PassThroughParameter<Integer> {

    public TestCancellationDelayParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
