/*
 * Manages an InfluxDB server through one Influx client by building InfluxQL statements for
 * databases, retention policies, continuous queries and measurements, and frees disk space by
 * dropping shards. Most create and remove methods first run a fresh list query to check existence,
 * then send the statement; removeContinuousQuery skips that check and ignores failures instead.
 * For sizing and purging, shard metadata from "show shards" is joined by shard id with the last
 * diskBytes reading from the _internal monitor data, and each shard gets its retention policy's
 * duration and an age-based purge priority. The client is the only instance state; every list is
 * re-queried on each call. main prints these lists against a local server.
 */
package com.melritix.commons.influx.manager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxException;
import com.melritix.commons.influx.InfluxQuery;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.influx.impl.InfluxImpl;
import com.melritix.commons.influx.impl.InfluxUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.ValidationUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class InfluxManagerImpl implements InfluxManager {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * "_internal" is removed from database lists, yields no retention policies and its shards are
	 * never counted, yet shard sizes are still read from it in getShardInfos.
	 */
	private static final Set<String> IGNORE_DATABASES = CollectionUtils.toImmutableSet("_internal");
	/**
	 * Substituted in getShardPurgePriority when a policy duration is zero or negative (InfluxDB
	 * shows infinite retention as 0), which keeps the division finite; such shards are filtered
	 * out of the purgeable set anyway.
	 */
	private static final Duration UNDEFINED_RP_DURATION_CONVERSION = Duration.ofDays(365);
	/**
	 * Highest purge priority first, ties broken by ascending shard id so the order is
	 * deterministic; e.g. (id 7, 1.2), (id 3, 0.5), (id 4, 1.2) sorts to 4, 7, 3.
	 */
	private static final Comparator<ShardInfo> PURGE_PRIORITY_COMPARATOR = Comparator.comparing(ShardInfo::getPurgePriority).reversed().thenComparing(ShardInfo::getShardId);
	private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;

	private final Influx influx;

	/**
	 * The client is kept for the instance's lifetime and is not closed by this class.
	 */
	public InfluxManagerImpl(Influx influx) {
		ValidationUtils.checkNull(influx);

		this.influx = influx;
	}

	@Override
	public List<String> getDatabases() throws InfluxException {
		return getDatabases(influx);
	}

	@Override
	public void createDatabase(String database) throws InfluxException {
		ValidationUtils.checkNull(database);

		// Because getDatabases filters out "_internal", a request for that name always goes to the
		// create statement.
		if ( !hasDatabase(database)) {
			createDatabase(influx, database);
		} else {
			LOGGER.debug("Database {} already exist in system", database);
		}
	}

	@Override
	public void removeDatabase(String database) throws InfluxException {
		ValidationUtils.checkNull(database);

		if (hasDatabase(database)) {
			removeDatabase(influx, database);
		} else {
			LOGGER.debug("Database {} already not exist in system", database);
		}
	}

	@Override
	public List<RetentionPolicy> getRetentionPolicies() throws InfluxException {
		return getRetentionPolicies(influx);
	}

	@Override
	public List<RetentionPolicy> getRetentionPolicies(String database) throws InfluxException {
		ValidationUtils.checkNull(database);

		return getRetentionPolicies(influx, database);
	}

	@Override
	public RetentionPolicy getRetentionPolicy(String database, String retentionPolicy) throws InfluxException {
		ValidationUtils.checkNull(database);
		ValidationUtils.checkNull(retentionPolicy);

		// Only the first policy with an exactly equal name is returned; when none matches, or the
		// database is "_internal" (which yields an empty list), an InfluxException with no message
		// is thrown.
		return getRetentionPolicies(database).stream()
				.filter(rp -> rp.getName().equals(retentionPolicy))
				.findFirst()
				.orElseThrow(InfluxException::new);
	}

	@Override
	public void createOrUpdateRetentionPolicy(RetentionPolicy retentionPolicy) throws InfluxException {
		ValidationUtils.checkNull(retentionPolicy);

		// Acts as an upsert: both the create and the alter statement send every field, so an
		// existing policy is overwritten with all values from the argument.
		if ( !hasRetentionPolicy(retentionPolicy)) {
			createRetentionPolicy(influx, retentionPolicy);
		} else {
			updateRetentionPolicy(influx, retentionPolicy);
		}
	}

	@Override
	public void removeRetentionPolicy(RetentionPolicy retentionPolicy) throws InfluxException {
		ValidationUtils.checkNull(retentionPolicy);

		if (hasRetentionPolicy(retentionPolicy)) {
			removeRetentionPolicy(influx, retentionPolicy.getDatabase(), retentionPolicy.getName());
		} else {
			LOGGER.warn("Retention policy {} does not exist.", retentionPolicy);
		}
	}

	@Override
	public void removeRetentionPolicy(String database, String retentionPolicy) throws InfluxException {
		ValidationUtils.checkNull(database);
		ValidationUtils.checkNull(retentionPolicy);

		if (hasRetentionPolicy(database, retentionPolicy)) {
			removeRetentionPolicy(influx, database, retentionPolicy);
		} else {
			LOGGER.debug("Retention Policy {} is already not exist", retentionPolicy);
		}
	}

	@Override
	public long getStoredSize() throws InfluxException {
		long now = System.currentTimeMillis();

		// Counts only shards with a positive size reading and a known retention policy, so
		// "_internal" shards and shards without monitor data are excluded.
		return getShardInfos(influx, now).stream().mapToLong(info -> info.diskBytes).sum();
	}

	@Override
	public long getPurgeableStoredSize() throws InfluxException {
		// Purgeable means the policy duration is positive and the shard's end time is already
		// past; see getPurgeableShardInfos.
		return getPurgeableShardInfos(influx, System.currentTimeMillis()).stream().mapToLong(info -> info.diskBytes).sum();
	}

	@Override
	public void purgeOldest(final long sizeBytes) throws InfluxException {
		// Zero or negative requests do nothing and query nothing.
		if (sizeBytes > 0) {
			long now = System.currentTimeMillis();

			// Copied into an ArrayList because Collectors.toList makes no promise that its result
			// can be sorted in place.
			List<ShardInfo> shardInfos = new ArrayList<>(getPurgeableShardInfos(influx, now));
			shardInfos.sort(PURGE_PRIORITY_COMPARATOR);

			// Formats byte counts with the "b" unit and exactly one fraction digit for the log
			// lines below.
			MetricSystemFormat byteFormat = new MetricSystemFormat("b", true);
			byteFormat.setMinimumFractionDigits(1);
			byteFormat.setMaximumFractionDigits(1);

			long purgedBytes = 0;
			Iterator<ShardInfo> iter = shardInfos.iterator();
			// Stops once the running total reaches the request, so it can overshoot by up to one
			// shard: a 100 MB request with shards of 80 MB and 60 MB drops both, 140 MB. Sizes are
			// the monitor readings taken before the loop, not re-read after each drop.
			while (purgedBytes < sizeBytes && iter.hasNext()) {
				ShardInfo shard = iter.next();
				// Priority is a ratio, printed as a percent, so 0.214 appears as 21.4%.
				LOGGER.info(String.format("purging shard %s from %s/%s; age: %,.1f hours; size: %s; purge priority %.1f%%", shard.shardId, shard.database, shard.retentionPolicy, shard.getAge(now) / (double) MILLIS_PER_HOUR, byteFormat.format(shard.diskBytes), shard.purgePriority * 100));
				dropShard(influx, shard.shardId);
				purgedBytes += shard.diskBytes;
			}
			LOGGER.info(String.format("purged a total of %s", byteFormat.format(purgedBytes)));
		}
	}

	@Override
	public List<String> getContinuousQueries() throws InfluxException {
		List<String> cqNames = new ArrayList<>();
		// Lists names across all databases; the result is not filtered by database.
		InfluxQuery query = new InfluxQuery("show continuous queries").immediate();
		try (InfluxQueryResult result = influx.query(query)) {
			while (result.hasNext()) {
				InfluxRecord record = result.next();
				cqNames.add(record.getString("name"));
			}
		}
		return cqNames;
	}

	@Override
	public void createContinuousQuery(String cqName, String database, String continuousQuery) throws InfluxException {
		ValidationUtils.checkEmptyString(cqName);
		ValidationUtils.checkEmptyString(database);
		ValidationUtils.checkEmptyString(continuousQuery);

		// Unlike the other statements here, the name and database are inserted without quotes, so
		// callers must pass identifiers in a form InfluxQL accepts as written.
		influx.execute(new InfluxQuery(String.format("CREATE CONTINUOUS QUERY %s ON %s BEGIN %s END", cqName, database, continuousQuery)).immediate());
	}

	@Override
	public void removeContinuousQuery(String cqName, String database) {
		ValidationUtils.checkEmptyString(cqName);
		ValidationUtils.checkEmptyString(database);

		// Any InfluxException is swallowed, so dropping a query that does not exist and any other
		// failure both return normally; the method declares no checked exception.
		try {
			influx.execute(new InfluxQuery(String.format("DROP CONTINUOUS QUERY %s ON %s", cqName, database)).immediate());
		} catch (InfluxException e) {
			// NOTHING TO DO
		}
	}

	@Override
	public void removeMeasurement(String database, String measurementName) throws InfluxException{
		ValidationUtils.checkEmptyString(database);
		ValidationUtils.checkEmptyString(measurementName);

		if (hasMeasurement(database, measurementName)){
			// The database is selected through withDatabase rather than written into the
			// statement; only the measurement name is quoted.
			influx.execute(new InfluxQuery(String.format("DROP MEASUREMENT \"%s\"", measurementName)).withDatabase(database).immediate());
		} else {
			LOGGER.debug("Measurement {} is already not exists", measurementName);
		}
	}

	/**
	 * InfluxException passes through unchanged; any other exception, such as one raised inside the
	 * stream from reading a record, is wrapped in a new InfluxException with an empty message.
	 */
	private static List<String> getDatabases(Influx influx) throws InfluxException {
		ValidationUtils.checkNull(influx);
		try {
			return influx.queryToList(new InfluxQuery("show databases")).stream()
					.map(record -> FunctionUtils.unchecked(() -> record.getString("name")))
					.filter(database -> ! IGNORE_DATABASES.contains(database))
					.collect(Collectors.toList());
		} catch (InfluxException ie) {
			throw ie;
		} catch (Exception e) {
			throw new InfluxException("", e);
		}
	}

	private static void createDatabase(final Influx influx, final String database) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(database);

		// The name is wrapped in double quotes, so names that would need quoting in InfluxQL are
		// accepted as given.
		influx.execute(new InfluxQuery(String.format("create database \"%s\"", database)).immediate());
	}

	private static void removeDatabase(final Influx influx, final String database) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(database);

		influx.execute(new InfluxQuery(String.format("drop database \"%s\"", database)).immediate());
	}

	private static List<RetentionPolicy> getRetentionPolicies(Influx influx) throws InfluxException {
		ValidationUtils.checkNull(influx);

		// Runs one query for the database list and then one per database.
		List<String> databases = getDatabases(influx);
		List<RetentionPolicy> retentionPolicies = new ArrayList<>();
		for (String database : databases) {
			retentionPolicies.addAll(getRetentionPolicies(influx, database));
		}

		return retentionPolicies;
	}

	private static List<RetentionPolicy> getRetentionPolicies(Influx influx, String database) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(database);

		// Returns an empty list for "_internal" without querying the server.
		if (IGNORE_DATABASES.contains(database)){
			return CollectionUtils.emptyImmutableList();
		} else {
			List<RetentionPolicy> retentionPolicies = new ArrayList<>();
			InfluxQuery query = new InfluxQuery(String.format("show retention policies on \"%s\"", database)).immediate();
			try (InfluxQueryResult result = influx.query(query)) {
				while (result.hasNext()) {
					InfluxRecord record = result.next();
					String name = record.getString("name");
					// Each row becomes one RetentionPolicy, read from the columns name, duration,
					// shardGroupDuration, replicaN and default.
					Duration duration = InfluxUtils.parseDuration(record.getString("duration"));
					Duration shardGroupDuration = InfluxUtils.parseDuration(record.getString("shardGroupDuration"));
					int replication = record.getIntegerPrimitive("replicaN");
					boolean isDefault = record.getBooleanPrimitive("default");

					retentionPolicies.add(new RetentionPolicy(database, name, duration, shardGroupDuration, replication, isDefault));
				}
			}

			return retentionPolicies;
		}
	}

	private static void createRetentionPolicy(Influx influx, RetentionPolicy rp) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(rp);

		// The last placeholder becomes "default" or an empty string, so a non-default policy
		// leaves only a trailing space.
		influx.execute(new InfluxQuery(String.format(
				"create retention policy \"%s\" on \"%s\" duration %s replication %s shard duration %s %s",
				rp.getName(),
				rp.getDatabase(),
				InfluxUtils.formatDuration(rp.getDuration()),
				rp.getReplication(),
				InfluxUtils.formatDuration(rp.getShardGroupDuration()),
				rp.isDefault() ? "default" : ""
		)).immediate());
	}

	private static void updateRetentionPolicy(Influx influx, RetentionPolicy rp) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(rp);

		// Same statement shape as createRetentionPolicy, using alter, so every field of the
		// existing policy is resent.
		influx.execute(new InfluxQuery(String.format(
				"alter retention policy \"%s\" on \"%s\" duration %s replication %s shard duration %s %s",
				rp.getName(),
				rp.getDatabase(),
				InfluxUtils.formatDuration(rp.getDuration()),
				rp.getReplication(),
				InfluxUtils.formatDuration(rp.getShardGroupDuration()),
				rp.isDefault() ? "default" : ""
		)).immediate());
	}

	private static void removeRetentionPolicy(Influx influx, String database, String retentionPolicy) throws InfluxException {
		ValidationUtils.checkNull(influx);
		ValidationUtils.checkNull(database);
		ValidationUtils.checkNull(retentionPolicy);

		influx.execute(new InfluxQuery(String.format(
				"drop retention policy \"%s\" on \"%s\"",
				retentionPolicy,
				database
		)).immediate());
	}

	private static List<ShardInfo> getPurgeableShardInfos(final Influx influx, final long now) throws InfluxException {
		return getShardInfos(influx, now).stream()
				.filter(info -> info.retentionPolicyDuration.compareTo(Duration.ZERO) > 0 && info.endMillis < now)
				.collect(Collectors.toList());
	}

	private static List<String> getMeasurements(Influx influx, String database) throws InfluxException {
		ValidationUtils.checkNull(influx);

		// The database is not null-checked here; the public caller has already rejected empty
		// values.
		try {
			return influx.queryToList(new InfluxQuery(String.format("show measurements on \"%s\"", database)).immediate()).stream()
					.map(record -> FunctionUtils.unchecked(() -> record.getString("name")))
					.collect(Collectors.toList());
		} catch (InfluxException ie) {
			throw ie;
		} catch (Exception e) {
			throw new InfluxException("", e);
		}
	}

	private boolean hasDatabase(String database) throws InfluxException {
		ValidationUtils.checkEmptyString(database);

		List<String> databases = getDatabases();

		// Exact, case-sensitive match against the filtered list.
		return databases.stream().anyMatch(database::equals);
	}

	private boolean hasRetentionPolicy(RetentionPolicy rp) throws InfluxException {
		return hasRetentionPolicy(rp.getDatabase(), rp.getName());
	}

	private boolean hasRetentionPolicy(String database, String retentionPolicy) throws InfluxException {
		// For "_internal" this answers false without querying, because getRetentionPolicies
		// returns an empty list for it.
		return getRetentionPolicies(influx, database).stream()
				.map(RetentionPolicy::getName)
				.anyMatch(retentionPolicy::equals);
	}

	private boolean hasMeasurement(String database, String measurement) throws InfluxException {
		return getMeasurements(influx, database).stream()
				.anyMatch(measurement::equals);
	}

	/**
	 * Builds one ShardInfo per shard seen by both sources, in ascending shard id; any mismatch or
	 * read failure aborts the whole listing with an InfluxException.
	 */
	private static List<ShardInfo> getShardInfos(final Influx influx, final long now) throws InfluxException {
		ValidationUtils.checkNull(influx);

		try {
			List<RetentionPolicy> retentionPolicies = getRetentionPolicies(influx);
			// Keyed by (database, policy name) so each shard can find its policy's duration.
			Map<ImmutablePair<String, String>, Duration> retentionPolicyDurationMap = new HashMap<>();
			for (RetentionPolicy rp : retentionPolicies){
				retentionPolicyDurationMap.put(new ImmutablePair<>(rp.getDatabase(), rp.getName()), rp.getDuration());
			}

			Map<Integer, InfluxRecord> shardRecordsBasic = new HashMap<>();
			// Rows are indexed by shard id; a later row with the same id replaces an earlier one.
			influx.queryToList(new InfluxQuery("show shards")).stream()
				.forEach(record -> FunctionUtils.unchecked(() -> shardRecordsBasic.put(record.getIntegerPrimitive("id"), record)));

			Map<Integer, InfluxRecord> shardRecordsInternal = new HashMap<>();
			// The group by on database, retentionPolicy and id gives one row per shard with its
			// latest diskBytes value and carries those tags, which are compared below.
			influx.queryToList(new InfluxQuery("select last(\"diskBytes\") AS \"diskBytes\" from _internal.\"monitor\".\"shard\" group by \"database\", \"retentionPolicy\", \"id\"")).stream()
				.forEach(record -> FunctionUtils.unchecked(() -> shardRecordsInternal.put(record.getIntegerPrimitive("id"), record)));

			// Shards missing from either source are dropped; sorting gives a stable output order.
			List<Integer> commonShardIds = new ArrayList<>(CollectionUtils.setIntersection(shardRecordsBasic.keySet(), shardRecordsInternal.keySet()));
			Collections.sort(commonShardIds);

			List<ShardInfo> shardInfos = new ArrayList<>();
			for (Integer shardId : commonShardIds) {
				InfluxRecord shardRecordBasic = shardRecordsBasic.get(shardId);

				String database = shardRecordBasic.getString("database");
				String rp = shardRecordBasic.getString("retention_policy");
				long startMillis = shardRecordBasic.getTimeMillis("start_time");
				long endMillis = shardRecordBasic.getTimeMillis("end_time");

				InfluxRecord shardRecordInternal = shardRecordsInternal.get(shardId);

				String database2 = shardRecordInternal.getString("database");
				String rp2 = shardRecordInternal.getString("retentionPolicy");
				Long diskBytes = shardRecordInternal.getLong("diskBytes");

				// A database or policy mismatch for the same id throws IllegalStateException,
				// which the outer catch wraps in an InfluxException.
				if ( !Objects.equals(database, database2)) {
					throw new IllegalStateException(String.format("database fields don't match: %s != %s", database, database2));
				}

				if ( !Objects.equals(rp, rp2)) {
					throw new IllegalStateException(String.format("rp fields don't match: %s != %s", rp, rp2));
				}

				// Skips "_internal", missing sizes and zero sizes; a shard whose policy is not in
				// the map is logged and skipped rather than failing the listing.
				if ( !IGNORE_DATABASES.contains(database) && diskBytes != null && diskBytes > 0) {
					Duration retentionPolicyDuration = retentionPolicyDurationMap.get(new ImmutablePair<>(database, rp));
					if (retentionPolicyDuration != null) {
						double purgePriority = getShardPurgePriority(startMillis, endMillis, retentionPolicyDuration, now);

						shardInfos.add(new ShardInfo(shardId, database, rp, startMillis, endMillis, diskBytes, retentionPolicyDuration, purgePriority));
					} else {
						LOGGER.warn(String.format("failed to find retention policy duration for %s/%s", database, rp));
					}
				}
			}

			return shardInfos;
		} catch (InfluxException ie) {
			throw ie;
		} catch (Exception e) {
			throw new InfluxException("", e);
		}
	}

	private static void dropShard(final Influx influx, final int shardId) throws InfluxException {
		try (InfluxQueryResult result = influx.query(new InfluxQuery("drop shard " + shardId).immediate())) {
			// the result is only opened so that it can be closed
		}
	}

	/**
	 * Age of the shard's midpoint divided by the policy duration; e.g. start 0 h, end 24 h, now 48
	 * h, duration 168 h gives a midpoint of 12 h, an age of 36 h and a priority of about 0.214.
	 * Values above 1 mean the midpoint is older than the duration; a midpoint in the future gives
	 * a negative value.
	 */
	private static double getShardPurgePriority(long startMillis, long endMillis, Duration retentionPolicyDuration, long now) {
		if (retentionPolicyDuration.compareTo(Duration.ZERO) <= 0) {
			retentionPolicyDuration = UNDEFINED_RP_DURATION_CONVERSION;
		}

		// priority should depend on age relative to retention duration
		long midpointMillis = startMillis + (endMillis - startMillis) / 2;
		long shardAgeMillis = now - midpointMillis;

		return (double)shardAgeMillis / retentionPolicyDuration.toMillis();
	}

	/**
	 * Immutable snapshot of one shard used for sizing, ranking and logging; the outer class reads
	 * its fields directly.
	 */
	private static class ShardInfo {
		private final int shardId;
		private final String database;
		private final String retentionPolicy;
		private final long startMillis;
		private final long endMillis;
		private final long diskBytes;
		private final Duration retentionPolicyDuration;
		private final double purgePriority;

		public ShardInfo(final int shardId, final String database, final String retentionPolicy, final long startMillis, final long endMillis, final long diskBytes, final Duration retentionPolicyDuration, final double purgePriority) {
			ValidationUtils.checkNull(database);
			ValidationUtils.checkNull(retentionPolicy);
			ValidationUtils.checkNull(retentionPolicyDuration);
			this.shardId = shardId;
			this.database = database;
			this.retentionPolicy = retentionPolicy;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.diskBytes = diskBytes;
			this.retentionPolicyDuration = retentionPolicyDuration;
			this.purgePriority = purgePriority;
		}

		public int getShardId() {
			return shardId;
		}

		public double getPurgePriority() {
			return purgePriority;
		}

		/**
		 * Uses the same midpoint as getShardPurgePriority, so age and priority stay consistent in
		 * the purge log.
		 */
		public long getAge(long now) {
			long midpointMillis = startMillis + (endMillis - startMillis) / 2;

			return now - midpointMillis;
		}

		@Override
		public String toString() {
			return "ShardInfo["
					+ "shardId="+ shardId
					+ ",database=" + database
					+ ",retentionPolicy=" + retentionPolicy
					+ ",startMillis=" +  startMillis
					+ ",endMillis=" + endMillis
					+ ",diskBytes=" + diskBytes
					+ ",retentionPolicyDuration=" + InfluxUtils.formatDuration(retentionPolicyDuration)
					+ ",purgePriority=" + purgePriority
					+ "]";
		}
	}

	/**
	 * Prints databases, retention policies, shards, sizes and the purge order, but drops nothing.
	 */
	public static void main(String ... args) {
		final long now = System.currentTimeMillis();

		try (Influx influx = new InfluxImpl("http://localhost:8086", "root", "root", 30, 300, 300)) {
			InfluxManagerImpl manager = new InfluxManagerImpl(influx);

			List<String> databases = getDatabases(influx);
			LOGGER.info("databases:");
			databases.stream().forEach(LOGGER::info);

			LOGGER.info("");

			List<RetentionPolicy> retentionPolicies = getRetentionPolicies(influx);
			LOGGER.info("retention policies:");
			retentionPolicies.stream().forEach(LOGGER::info);

			LOGGER.info("");

			LOGGER.info("shards:");
			List<ShardInfo> shards = getShardInfos(influx, now);
			shards.forEach(System.out::println);

			LOGGER.info("");

			MetricSystemFormat byteFormat = new MetricSystemFormat("b", true);
			LOGGER.info("stored size: " + byteFormat.format(manager.getStoredSize()));
			LOGGER.info("purgeable stored size: " + byteFormat.format(manager.getPurgeableStoredSize()));

			LOGGER.info("");

			LOGGER.info("purgeable shards in priority order:");
			List<ShardInfo> purgeableShards =  new ArrayList<>(getPurgeableShardInfos(influx, now));
			// Shuffled first so the printed order shows the comparator alone decides it, not the
			// query order.
			Collections.shuffle(purgeableShards);
			Collections.sort(purgeableShards, PURGE_PRIORITY_COMPARATOR);
			purgeableShards.forEach(System.out::println);

			LOGGER.info("");
		} catch (Throwable t) {
			LOGGER.error("", t);
		} finally {
			LOGGER.info("done");
			// Exits with status 0 in every case, including after an error has been logged.
			System.exit(0);
		}
	}
}
