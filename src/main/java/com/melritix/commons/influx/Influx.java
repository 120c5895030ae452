package com.melritix.commons.influx;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.influxdb.dto.Point;

/**
 * A connection to an InfluxDB server.
 */
public interface Influx extends AutoCloseable {

	/**
	 * Writes points to a retention policy of a database, each point also given the tags.
	 */
	void insert(String database, String retentionPolicy, Map<String, String> tags, List<Point> records) throws InfluxException;

	default void insert(String database, String retentionPolicy, List<Point> records) throws InfluxException {
		insert(database, retentionPolicy, Collections.emptyMap(), records);
	}

	default void insert(String database, String retentionPolicy, Point record) throws InfluxException {
		ValidationUtils.checkNull(record);
		insert(database, retentionPolicy, Collections.emptyMap(), Collections.singletonList(record));
	}

	/**
	 * Runs a query; the caller reads and closes the result.
	 */
	InfluxQueryResult query(InfluxQuery query) throws InfluxException;

	/**
	 * Runs a query and reads all of its records.
	 */
	default List<InfluxRecord> queryToList(InfluxQuery query) throws InfluxException {
		try (InfluxQueryResult result = query(query)) {
			List<InfluxRecord> records = new ArrayList<>();
			while (result.hasNext()) {
				records.add(result.next());
			}
			return records;
		}
	}

	/**
	 * Runs a statement whose records are not wanted. Its whole result is read, so a failure
	 * reported in it is thrown.
	 */
	default void execute(InfluxQuery query) throws InfluxException {
		try (InfluxQueryResult result = query(query)) {
			while (result.hasNext()) {
				result.next();
			}
		}
	}

	@Override
	void close() throws InfluxException;
}
