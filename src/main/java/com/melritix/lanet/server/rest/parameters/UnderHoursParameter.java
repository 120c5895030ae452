/*
 * HoursParameter subclass with no changes; both Integer arguments go straight to the parent.
 */
package com.melritix.lanet.server.rest.parameters;

public class UnderHoursParameter extends HoursParameter {
    public UnderHoursParameter(Integer inputParameter, Integer defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
