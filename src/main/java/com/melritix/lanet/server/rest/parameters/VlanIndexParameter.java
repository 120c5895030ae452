/*
 * Short pass-through parameter with no override; validation is whatever PassThroughParameter
 * provides.
 */
package com.melritix.lanet.server.rest.parameters;

public class VlanIndexParameter extends PassThroughParameter<Short> {
    public VlanIndexParameter(Short inputParameter, Short defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
