/*
 * DateParameter subclass taking a Long input and a Date default, both forwarded unchanged.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.Date;

public class StartDateParameter extends DateParameter {

    public StartDateParameter(Long inputParameter, Date defaultParameter) {
        super(inputParameter, defaultParameter);
    }
}
