/*
 * Passes a millisecond time value and a default Date straight to DateParameter, adding no
 * behaviour of its own.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.Date;

public class EndDateCompParameter extends DateParameter {

    public EndDateCompParameter(Long timeInMillis, Date defaultDate) {
        super(timeInMillis, defaultDate);
    }
}
