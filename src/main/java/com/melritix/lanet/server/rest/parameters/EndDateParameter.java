/*
 * Passes a millisecond time value and a default Date to DateParameter, adding nothing of its own.
 */
package com.melritix.lanet.server.rest.parameters;

import java.util.Date;

public class EndDateParameter extends DateParameter {

	public EndDateParameter(Long timeInMillis, Date defaultDate) {
        super(timeInMillis, defaultDate);
	}
}
