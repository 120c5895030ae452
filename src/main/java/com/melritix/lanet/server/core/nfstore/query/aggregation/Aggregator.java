/*
 * Declares an empty interface with no methods, usable only as a common type.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation;

public interface Aggregator {

}
