/*
 * Integer pass-through parameter with no override, so validation and defaults come entirely from
 * PassThroughParameter.
 */
package com.melritix.lanet.server.rest.parameters;

public class TestExecutionDelayParameter extends PassThroughParameter<Integer> {

    public TestExecutionDelayParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }

}
