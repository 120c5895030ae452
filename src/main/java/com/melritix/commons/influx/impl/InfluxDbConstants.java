package com.melritix.commons.influx.impl;

/**
 * Shared names used to address the Influx database.
 */
public class InfluxDbConstants {

	/**
	 * The DB name of Influx Livenx database.
	 */
	public static final String LIVENX_INFLUX_DB_NAME = "livenx";
}
