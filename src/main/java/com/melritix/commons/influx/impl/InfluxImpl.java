/*
 * Implements Influx on an influxdb-java client that connects over OkHttp. Writes send one point
 * directly, or build a batch carrying shared tags and all-replica consistency. A query runs either
 * immediately, fetching the whole result before returning, or as a stream: the client's callbacks
 * push chunks into a blocking queue and the returned iterator takes from that queue. Both
 * iterators walk results, then series, then value rows, and build one InfluxRecordImpl per row.
 * The first failure is stored as an InfluxRuntimeException and rethrown on every later call, and
 * the returned InfluxQueryResult unwraps it into the checked InfluxException.
 */
package com.melritix.commons.influx.impl;

import com.melritix.commons.collection.AbstractResourceIterator;
import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.util.ValidationUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDB.Cancellable;
import org.influxdb.InfluxDB.ConsistencyLevel;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.influxdb.dto.QueryResult.Result;
import org.influxdb.dto.QueryResult.Series;

@ThreadSafe
public final class InfluxImpl implements Influx {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * This consistency level is applied only to batch writes; the single-point write path uses the
	 * client's default.
	 */
	private static final ConsistencyLevel INSERT_CONSISTENCY = ConsistencyLevel.ALL;

	private final InfluxDB influxdb;
	private final boolean logQueries;

	public InfluxImpl(String address, String user, String password, int connectTimeout, int readTimeout, int writeTimeout) {
		this(address, user, password, false, connectTimeout, readTimeout, writeTimeout);
	}

	public InfluxImpl(String address, String user, String password, boolean logQueries, int connectTimeout, int readTimeout, int writeTimeout) {
		// All three timeouts are given in seconds, so connectTimeout 30 means a 30-second connect
		// limit.
		this(InfluxDBFactory.connect(address, user, password, new OkHttpClient.Builder().connectTimeout(connectTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS).writeTimeout(writeTimeout, TimeUnit.SECONDS)), logQueries);
	}

	private InfluxImpl(InfluxDB influxdb, boolean logQueries) {
		ValidationUtils.checkNull(influxdb);

		this.influxdb = influxdb;
		this.logQueries = logQueries;
	}

	@Override
	public void insert(String database, String retentionPolicy, Map<String, String> tags, List<Point> records) throws InfluxException {
		ValidationUtils.checkNull(database);
		ValidationUtils.checkNull(retentionPolicy);
		ValidationUtils.checkNull(tags);
		ValidationUtils.checkNull(records);

		try {
			int size = records.size();

			// The single-point call takes no tags, so it is used only when there are none. An
			// empty record list skips both branches and writes nothing.
			if (size == 1 && tags.isEmpty()) {
				influxdb.write(database, retentionPolicy, records.get(0));
			} else if (size > 0) {
				BatchPoints.Builder builder = BatchPoints.database(database).retentionPolicy(retentionPolicy).consistency(INSERT_CONSISTENCY);
				for (Map.Entry<String, String> entry : tags.entrySet()) {
					// These become batch-level tags, which the client attaches to every point in
					// the batch.
					builder = builder.tag(entry.getKey(), entry.getValue());
				}
				BatchPoints batch = builder.points(records).build();
				influxdb.write(batch);
			}
		} catch (Exception e) {
			// Any client failure is wrapped with an empty message; the cause carries the detail.
			throw new InfluxException("", e);
		}
	}

	@Override
	public InfluxQueryResult query(InfluxQuery query) throws InfluxException {
		ValidationUtils.checkNull(query);

		Query q = new Query(query.getQueryString(), query.getDatabase());

		if (logQueries) {
			// With database "db" this logs: executing query (on database "db"): SELECT ...
			LOGGER.info(String.format("executing query%s: %s", query.getDatabase() != null ? String.format(" (on database \"%s\")", query.getDatabase()) : "", query.getQueryString()));
		}

		// The immediate path runs the query now, so its failures come out of this call. The
		// streaming path only starts the request here and reports later failures through the
		// iterator.
		ResourceIterator<InfluxRecord> iter = query.isImmediate() ? immediateQuery(influxdb, q) : streamingQuery(influxdb, q, query.getChunkSize(), query.getMaxBufferedChunks());
		return new InfluxQueryResult() {
			@Override
			public boolean hasNext() throws InfluxException {
				try {
					return iter.hasNext();
				} catch (InfluxRuntimeException ire) {
					// InfluxRuntimeException narrows getCause to InfluxException, so it can be
					// thrown as the checked type.
					throw ire.getCause();
				}
			}

			@Override
			public InfluxRecord next() throws InfluxException {
				try {
					return iter.next();
				} catch (InfluxRuntimeException ire) {
					throw ire.getCause();
				}
			}

			@Override
			public void close() {
				// For a streaming query, closing also cancels the server stream through the
				// iterator's dispose.
				iter.close();
			}
		};
	}

	/**
	 * Runs the query in one blocking call and returns an iterator over the rows already in memory.
	 */
	private static ResourceIterator<InfluxRecord> immediateQuery(InfluxDB influxdb, Query query) throws InfluxException {
		ValidationUtils.checkNull(influxdb);
		ValidationUtils.checkNull(query);

		final Iterator<Result> results;
		try {
			// Millisecond precision asks the server for epoch-millisecond timestamps instead of
			// formatted time strings.
			QueryResult queryResult = influxdb.query(query, TimeUnit.MILLISECONDS);
			if (queryResult.hasError()) {
				throw new InfluxException("query failed: " + queryResult.getError());
			}
			results = queryResult.getResults().iterator();
		} catch (InfluxException ie) {
			// Rethrown as is, so the catch below does not wrap it a second time.
			throw ie;
		} catch (Exception e) {
			throw new InfluxException("", e);
		}

		return new AbstractResourceIterator<InfluxRecord>(true) {
			private boolean endOfStream;
			// Once set, this exception is rethrown on every later call, so a failed iterator
			// cannot resume partway through.
			private InfluxRuntimeException exception;

			private Iterator<Series> resultSeries;
			private List<String> currentSeriesColumns;
			private Iterator<List<Object>> currentSeriesPoints;
			private Map<String, String> currentTags;

			@Override
			@SuppressWarnings("ConstantConditions")
			protected ImmutableSingleton<InfluxRecord> fetchNext() {
				// Each pass either returns a row or moves down one level (result to series, series
				// to rows) and loops.
				while (true) {
					if (exception != null) {
						throw exception;
					}

					try {
						if (endOfStream) {
							return null;
						}

						if (currentSeriesPoints != null && currentSeriesPoints.hasNext()) {
							List<Object> point = currentSeriesPoints.next();
							return new ImmutableSingleton<>(new InfluxRecordImpl(currentTags, currentSeriesColumns, point));
						}

						if (resultSeries != null && resultSeries.hasNext()) {
							Series currentSeries = resultSeries.next();
							List<List<Object>> points = currentSeries.getValues();
							// A series without values keeps the previous, already exhausted row
							// iterator, so the next pass just moves to the next series.
							if (points != null) {
								currentSeriesPoints = points.iterator();
								currentSeriesColumns = currentSeries.getColumns();
								currentTags = currentSeries.getTags();
							}
							continue;
						}

						if (results.hasNext()) {
							Result result = results.next();

							if (result.hasError()) {
								throw new InfluxException("error in query result: " + result.getError());
							}

							List<Series> series = result.getSeries();
							if (series != null) {
								resultSeries = series.iterator();
							}
							continue;
						}

						// Remembered so that calls after the end return null without touching the
						// exhausted iterators again.
						endOfStream = true;
						return null;
					} catch (InfluxException ie) {
						// The checked exception is wrapped because fetchNext cannot declare it.
						exception = new InfluxRuntimeException(ie);
						throw exception;
					} catch (Exception e) {
						exception = new InfluxRuntimeException(new InfluxException("", e));
						throw exception;
					}
				}
			}
		};
	}

	/**
	 * Starts a chunked query whose chunks arrive on the client's thread and are handed to the
	 * returned iterator through a queue.
	 */
	private static ResourceIterator<InfluxRecord> streamingQuery(InfluxDB influxdb, Query query, int chunkSize, int maxBufferedChunks) throws InfluxException {
		ValidationUtils.checkNull(influxdb);
		ValidationUtils.checkNull(query);
		if (chunkSize < 1) {
			throw new IllegalArgumentException("chunkSize must be > 0; was: " + chunkSize);
		}
		if (maxBufferedChunks < 0) {
			throw new IllegalArgumentException("maxBufferedChunks must be non-negative; was: " + maxBufferedChunks);
		}

		// Zero buffered chunks gives a direct hand-off: each callback waits until the iterator
		// takes its chunk. With N chunks, up to N wait in the queue before the callbacks block.
		// Either way, a slow reader holds back the stream.
		BlockingQueue<StreamingResult> streamingResults = maxBufferedChunks == 0 ? new SynchronousQueue<>() : new ArrayBlockingQueue<>(maxBufferedChunks);

		try {
			// Every chunk carries the Cancellable for its stream, which the iterator keeps so
			// dispose can stop the query.
			BiConsumer<Cancellable, QueryResult> onNext = (cancellable, queryResult) -> ThreadUtils.putUninterruptibly(streamingResults, StreamingResult.queryResult(queryResult, cancellable));
			Runnable onComplete = () -> ThreadUtils.putUninterruptibly(streamingResults, StreamingResult.endOfStream());
			Consumer<Throwable> onFailure = (throwable) -> ThreadUtils.putUninterruptibly(streamingResults, StreamingResult.error(throwable));

			// This returns before any data arrives; chunks, completion or failure are delivered
			// later through the three callbacks.
			influxdb.query(query, chunkSize, onNext, onComplete, onFailure);
		} catch (Exception e) {
			throw new InfluxException("", e);
		}

		return new AbstractResourceIterator<InfluxRecord>(true) {
			private Cancellable cancellable;
			private boolean endOfStream;
			private InfluxRuntimeException exception;

			private Iterator<Result> chunkResults;
			private Iterator<Series> resultSeries;
			private List<String> currentSeriesColumns;
			private Iterator<List<Object>> currentSeriesPoints;
			private Map<String, String> currentTags;

			@Override
			@SuppressWarnings("ConstantConditions")
			protected ImmutableSingleton<InfluxRecord> fetchNext() {
				while (true) {
					if (exception != null) {
						throw exception;
					}

					try {
						if (endOfStream) {
							return null;
						}

						if (currentSeriesPoints != null && currentSeriesPoints.hasNext()) {
							List<Object> point = currentSeriesPoints.next();
							Map<String, Object> columnMap = new LinkedHashMap<>();
							for (int i = 0; i < currentSeriesColumns.size(); i++) {
								String columnName = currentSeriesColumns.get(i);
								Object columnValue = point.get(i);
								columnMap.put(columnName, columnValue);
							}
							return new ImmutableSingleton<>(new InfluxRecordImpl(currentTags, currentSeriesColumns, point));
						}

						if (resultSeries != null && resultSeries.hasNext()) {
							Series currentSeries = resultSeries.next();
							List<List<Object>> points = currentSeries.getValues();
							if (points != null) {
								currentSeriesPoints = points.iterator();
								currentSeriesColumns = currentSeries.getColumns();
								currentTags = currentSeries.getTags();
							}
							continue;
						}

						if (chunkResults != null && chunkResults.hasNext()) {
							Result result = chunkResults.next();

							// An error inside one result of a chunk fails the whole iteration, not
							// just that result.
							if (result.hasError()) {
								throw new InfluxException("error in query chunk result: " + result.getError());
							}

							List<Series> series = result.getSeries();
							if (series != null) {
								resultSeries = series.iterator();
							}
							continue;
						}

						// Blocks until the callback thread delivers the next chunk, an error, or
						// the end marker.
						StreamingResult streamingResult = ThreadUtils.takeUninterruptibly(streamingResults);

						// Kept from the most recent chunk. It stays null if no chunk has arrived
						// yet, and dispose then has nothing to cancel.
						if (streamingResult.cancellable != null) {
							cancellable = streamingResult.cancellable;
						}

						if (streamingResult.result != null) {
							QueryResult result = streamingResult.result;

							// The client ends every chunked stream with a result whose error is "DONE".
							if (!result.hasError()) {
								List<Result> results = result.getResults();
								chunkResults = results.iterator();
							} else if (!"DONE".equals(result.getError())) {
								throw new InfluxException("query chunk failed: " + result.getError());
							}
							continue;
						}

						if (streamingResult.throwable != null) {
							// This comes from the onFailure callback, for example a connection or
							// parse failure in the client.
							throw new InfluxException("query error", streamingResult.throwable);
						}

						// Only the onComplete marker reaches here, since it has neither a result
						// nor a throwable.
						endOfStream = true;
						return null;
					} catch (InfluxException ie) {
						exception = new InfluxRuntimeException(ie);
						throw exception;
					} catch (Exception e) {
						exception = new InfluxRuntimeException(new InfluxException("", e));
						throw exception;
					}
				}
			}

			@Override
			public void dispose() {
				try {
					super.dispose();
				} finally {
					if (cancellable != null) {
						// This runs in finally, so the server-side stream is cancelled even if the
						// base dispose throws. Without it, the callback thread could stay blocked
						// on a full queue.
						cancellable.cancel();
					}
				}
			}
		};
	}

	@Override
	public void close() throws InfluxException {
		try {
			influxdb.close();
		} catch (Exception e) {
			throw new InfluxException("failure while closing influxdb connection", e);
		}
	}

	/**
	 * One queue message with three shapes: a chunk (result and cancellable set), a failure (only
	 * throwable set) and the end marker (all null). fetchNext checks the result first, then the
	 * throwable.
	 */
	private static final class StreamingResult {
		private final org.influxdb.dto.QueryResult result;
		private final Cancellable cancellable;
		private final Throwable throwable;

		private StreamingResult(org.influxdb.dto.QueryResult result, Cancellable cancellable, Throwable throwable) {
			this.result = result;
			this.cancellable = cancellable;
			this.throwable = throwable;
		}

		public static StreamingResult queryResult(org.influxdb.dto.QueryResult result, Cancellable cancellable) {
			ValidationUtils.checkNull(result);
			ValidationUtils.checkNull(cancellable);
			return new StreamingResult(result, cancellable, null);
		}

		public static StreamingResult error(Throwable throwable) {
			ValidationUtils.checkNull(throwable);
			return new StreamingResult(null, null, throwable);
		}

		public static StreamingResult endOfStream() {
			return new StreamingResult(null, null, null);
		}
	}
}
