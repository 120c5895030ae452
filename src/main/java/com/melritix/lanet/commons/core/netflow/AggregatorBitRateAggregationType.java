/*
 * Four keys a bit-rate aggregation can group by.
 */
package com.melritix.lanet.commons.core.netflow;

import java.io.Serializable;

public enum AggregatorBitRateAggregationType implements Serializable {

    PORT,
    DSCP,
    SOURCE_IP_ADDRESS,
    DESTINATION_IP_ADDRESS

}
