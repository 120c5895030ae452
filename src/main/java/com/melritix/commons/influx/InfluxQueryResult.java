package com.melritix.commons.influx;

/**
 * Records of one query, read once in order. Closing it releases the query, and stops a streamed
 * one.
 */
public interface InfluxQueryResult extends AutoCloseable {

	boolean hasNext() throws InfluxException;

	InfluxRecord next() throws InfluxException;

	@Override
	void close();
}
