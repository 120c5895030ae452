package com.melritix.commons.influx;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

/**
 * An InfluxQL query string with how to run it. Queries are streamed in chunks unless made
 * immediate, which fetches the whole result at once (as statements such as "show ..." or "create
 * ..." need). The with-methods return a changed copy.
 */
public final class InfluxQuery implements Serializable {

	/** Points per streamed chunk. */
	public static final int DEFAULT_CHUNK_SIZE = 10_000;

	/** Streamed chunks that may wait for the reader before the client is held back. */
	public static final int DEFAULT_MAX_BUFFERED_CHUNKS = 2;

	private final String queryString;
	private final String database;
	private final boolean immediate;
	private final int chunkSize;
	private final int maxBufferedChunks;

	public InfluxQuery(String queryString) {
		this(queryString, null, false, DEFAULT_CHUNK_SIZE, DEFAULT_MAX_BUFFERED_CHUNKS);
	}

	private InfluxQuery(String queryString, String database, boolean immediate, int chunkSize, int maxBufferedChunks) {
		ValidationUtils.checkNull(queryString);

		this.queryString = queryString;
		this.database = database;
		this.immediate = immediate;
		this.chunkSize = chunkSize;
		this.maxBufferedChunks = maxBufferedChunks;
	}

	/**
	 * @return a copy that fetches the whole result at once
	 */
	public InfluxQuery immediate() {
		return withImmediate(true);
	}

	/**
	 * @return a copy that fetches the whole result at once if immediate, or else streams it
	 */
	public InfluxQuery withImmediate(boolean immediate) {
		return new InfluxQuery(queryString, database, immediate, chunkSize, maxBufferedChunks);
	}

	/**
	 * @return a copy run on the given database, for statements that do not name it
	 */
	public InfluxQuery withDatabase(String database) {
		ValidationUtils.checkNull(database);
		return new InfluxQuery(queryString, database, immediate, chunkSize, maxBufferedChunks);
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * @return the database to run on, or null when the query string names it
	 */
	public String getDatabase() {
		return database;
	}

	public boolean isImmediate() {
		return immediate;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getMaxBufferedChunks() {
		return maxBufferedChunks;
	}

	@Override
	public String toString() {
		return "InfluxQuery[" + (database != null ? database + ": " : "") + queryString + (immediate ? "; immediate" : "") + "]";
	}
}
