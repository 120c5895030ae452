/*
 * Keeps per-node performance data for the server: a sample history covering the last 15 minutes,
 * the latest system specification, alert thresholds and a daily series of database sizes and
 * growth rates, all held in maps guarded by nodeStatsLock. Node callbacks feed these maps, moving
 * node timestamps onto the server clock and rating each metric OK, WARNING or UNKNOWN against the
 * node's thresholds, while node manager events add, remove or relabel nodes. Readers return copies
 * padded with null entries, so missing minutes, or missing days for the database series, show as
 * empty slots. Thresholds are loaded from the config store at construction and written back on a
 * single persistence thread after each change. Once shutdown() runs, most query methods and
 * nodeManagerEvent throw IllegalStateException, and node callbacks return without effect.
 */
package com.melritix.lanet.server.core.node.services;

import com.google.gson.Gson;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;
import com.melritix.lanet.server.core.node.NodePerformanceStatus;
import com.melritix.lanet.server.core.node.NodePerformanceThresholds;
import com.melritix.lanet.server.core.nodestore.DatabaseSizeGrowthStats;
import com.melritix.lanet.server.core.nodestore.NodeStats;
import com.melritix.lanet.server.core.nodestore.NodeStatsWithStatus;
import com.melritix.lanet.server.core.nodestore.NodeSystemStatisticsInfoListener;
import com.melritix.lanet.server.core.nodestore.SystemStatisticsInfoService;
import com.melritix.lanet.server.rest.responses.DatabaseSizeGrowthRateResponse;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service which invoked as listener on node statistics collection from the nodes such as cpu and ram usage, send
 * statistics to UI.
 */
public class ServerSystemStatisticsInfoService implements NodeSystemStatisticsInfoListener, NodeManagerListener, SystemStatisticsInfoService {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Serves as both a count and a span in minutes: putNodeStatistics caps a node's stored samples
	 * at 15, and the padding code limits the window to 15 minutes. The two agree because samples
	 * are one EXPECTED_SAMPLE_INTERVAL apart.
	 */
	private static final int MAX_NODE_STATS_SIZE = 15;
	/**
	 * Number of days the database size series from getNodesDatabaseSizeGrowthStatsMap reaches
	 * back. With the day-based padding, a node with no data gets exactly 30 entries.
	 */
	private static final int DATA_STORE_STATS_RESPONSE_SIZE = 30;
	private static final int ONE_MINUTE_IN_MILLIS = 60000;
	/**
	 * Config store child holding one child per node, named by the node's UUID string. The property
	 * keys below are shared by readNodePerformanceThresholds and writeNodePerformanceThresholds,
	 * so renaming a key on one side only makes stored values fall back to defaults on the next
	 * start.
	 */
	private static final String NODE_PERFORMANCE_THRESHOLDS = "nodePerformanceThresholds";
	private static final String OS_CPU_PCT_EXCEEDS_THRESHOLD = "osCpuPctExceedsThreshold";
	private static final String JVM_CPU_PCT_EXCEEDS_THRESHOLD = "jvmCpuPctExceedsThreshold";
	private static final String JVM_USED_RAM_EXCEEDS_THRESHOLD = "jvmRamUsagePctExceedsThreshold";
	private static final String OS_USED_RAM_EXCEEDS_THRESHOLD = "osRamUsagePctExceedsThreshold";
	private static final String FREE_DISK_SPACE_DROP_BELOW_THRESHOLD = "freeDiskSpaceDropsBelowThreshold";
	private static final String SERVER_TO_NODE_RTT_EXCEEDS_MS_THRESHOLD = "serverToNodeRttExceedsMsThreshold";
	private static final String NODE_TO_SERVER_RTT_EXCEEDS_MS_THRESHOLD = "nodeToServerRttExceedsMsThreshold";
	private static final String NUMBER_OF_DOWN_DEVICES_EXCEEDS_THRESHOLD = "numberOfDownDevicesExceedsThreshold";

	/**
	 * Message of the IllegalStateException thrown by the query methods once shutdown has begun.
	 */
	private static final String ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED = "Server system statistics info service is closed";

	/**
	 * One shared instance is put in the thresholds map for every node that has no saved values, so
	 * several map entries may refer to the same object. getNodePerformanceThresholds hands out a
	 * copy rather than the stored instance.
	 */
	public static final NodePerformanceThresholds DEFAULT_NODE_PERFORMANCE_THRESHOLDS = new NodePerformanceThresholds();

	private final PropNodeStore configStore;
	/**
	 * Single worker thread behind persistenceExecutor. Every threshold write queued by
	 * writeConfigNoError runs on it, and shutdown() stops it after the synchronizer is closed.
	 */
	private final ExecutorService persistenceThread = Executors.newSingleThreadExecutor();
	private final SerialExecutor persistenceExecutor = new SkipToLastSerialExecutor(
			this.getClass().getSimpleName() + " Persistence Executor",
			persistenceThread
	);

	/**
	 * One minute in milliseconds. It is the spacing at which padding slots are placed, and also
	 * the size of gap that counts as a missed sample.
	 */
	private static final int EXPECTED_SAMPLE_INTERVAL = 60_000;

	/**
	 * Guards all four maps below. The persistence thread also takes it while writing thresholds,
	 * so each write sees a consistent map. Java monitors are reentrant, which lets locked methods
	 * call other methods that lock again.
	 */
	private final Object nodeStatsLock = new Object();
	/**
	 * Per node, samples keyed by server-time epoch milliseconds. Values may be null:
	 * ensureLastFifteenMinuteSamples writes filled gaps back as null entries, and stateUpdated
	 * stores null when a node reports no stats.
	 */
	@GuardedBy("nodeStatsLock")
	private final Map<NodeId, TreeMap<Long, NodeStatsWithStatus>> nodeStatsMap;
	/**
	 * Latest system specification per node, kept in node insertion order. Until a node reports,
	 * its entry is a placeholder from getDefaultSystemSpecificationDto with the RAM and heap
	 * fields null, which makes the RAM statuses UNKNOWN.
	 */
	@GuardedBy("nodeStatsLock")
	private final Map<NodeId, SystemSpecificationsInfoStateDto> nodeToSystemSpecificationsInfoMap = new LinkedHashMap<>();
	/**
	 * The thresholds each status is computed against. Its keys are the nodes known to this
	 * service, and updateNodePerformanceThresholds rejects any other id.
	 */
	@GuardedBy("nodeStatsLock")
	private final Map<NodeId, NodePerformanceThresholds> nodePerformanceThresholdsMap = new HashMap<>();
	/**
	 * Per node, database size and growth entries keyed by server-time milliseconds. Each report
	 * from a node replaces that node's whole map.
	 */
	@GuardedBy("nodeStatsLock")
	private final Map<NodeId, TreeMap<Long, DatabaseSizeGrowthRateResponse>> databaseSizeGrowthStatsMap = new HashMap<>();

	/**
	 * Supplies the node list at construction; later changes arrive through nodeManagerEvent.
	 */
	private final NodeManager nodeManager;
	/**
	 * Gates each public method that uses it. acquire fails once shutdown() has run, and each
	 * successful acquire is paired with a release in a finally block.
	 */
	private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

	/**
	 * Construction order matters: thresholds are loaded first, then every known node gets empty
	 * sample and growth maps and a placeholder specification. Nodes added later get the same setup
	 * from the NODE_ADDED event.
	 */
	public ServerSystemStatisticsInfoService(NodeManager nodeManager, PropNodeStore configStore) {
		ValidationUtils.checkNull(nodeManager);
		ValidationUtils.checkNull(configStore);
		this.nodeStatsMap = new HashMap<>();
		this.nodeManager = nodeManager;
		this.configStore = configStore;
		// If the stored thresholds cannot be read, every known node falls back to the defaults. A
		// write is then queued so the store is repopulated with them.
		try {
			readNodePerformanceThresholds();
		} catch (PropNodeStoreException pnse) {
			LOGGER.error("Failed to read threshold setting of all the nodes from config store.", pnse);
			nodeManager.getNodeInfos().forEach(nodeInfo -> nodePerformanceThresholdsMap.put(nodeInfo.getNodeId(), DEFAULT_NODE_PERFORMANCE_THRESHOLDS));
			writeConfigNoError();
		}

		// The callbacks look these maps up by node id and use the result without a null check, so
		// each known node must have an entry before any report arrives.
		nodeManager.getNodeIds().forEach(nodeId -> {
			nodeStatsMap.put(nodeId, new TreeMap<>());
			databaseSizeGrowthStatsMap.put(nodeId, new TreeMap<>());
		});

		initNodeToSystemSpecificationsInfoMap();
	}

	/**
	 * Fills a placeholder specification for each node the node manager knows, using its name and
	 * current state. This way status calculations find a specification entry even before the
	 * node's first report.
	 */
	private void initNodeToSystemSpecificationsInfoMap() {
		synchronized (nodeStatsLock) {
			nodeManager.getNodeInfos().forEach(
					nodeInfo -> nodeToSystemSpecificationsInfoMap.put(
							nodeInfo.getNodeId(),
							getDefaultSystemSpecificationDto(
									nodeInfo.getNodeId(),
									nodeInfo.getName(),
									nodeInfo.getState()
							)
					));
		}
	}

	/**
	 * Rebuilds the thresholds map from the config store while holding nodeStatsLock. A node with a
	 * saved child gets its stored values, with each missing property falling back to the default's
	 * value. A node without a child gets the defaults, and if the whole threshold child is absent,
	 * every node gets the defaults. Only nodes returned by the node manager are loaded, and any
	 * default assignment queues a write.
	 */
	private void readNodePerformanceThresholds() throws PropNodeStoreException {
		synchronized (nodeStatsLock) {
			configStore.perform(root -> {
				if (root.hasChild(NODE_PERFORMANCE_THRESHOLDS)) {
					// The map is cleared only when stored thresholds exist; in the else branch,
					// entries are put over whatever the map already holds.
					nodePerformanceThresholdsMap.clear();
					PropNode nodePerformanceThresholdNode = root.getChild(NODE_PERFORMANCE_THRESHOLDS);
					nodeManager.getNodeInfos().forEach(nodeInfo -> {
						String nodeId = nodeInfo.getNodeId().getUuid().toString();
						if (nodePerformanceThresholdNode.hasChild(nodeId)) {
							PropNode node = nodePerformanceThresholdNode.getChild(nodeId);
							double osCpuPctExceedsThreshold = node.getDouble(OS_CPU_PCT_EXCEEDS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getOsCpuPctExceedsThreshold());
							double jvmCpuPctExceedsThreshold = node.getDouble(JVM_CPU_PCT_EXCEEDS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getJvmCpuPctExceedsThreshold());
							double jvmRamUsagePctExceedsThreshold = node.getDouble(JVM_USED_RAM_EXCEEDS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getJvmRamUsagePctExceedsThreshold());
							double osRamUsagePctExceedsThreshold = node.getDouble(OS_USED_RAM_EXCEEDS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getOsRamUsagePctExceedsThreshold());
							long freeDiskSpaceDropsBelowThreshold = node.getLong(FREE_DISK_SPACE_DROP_BELOW_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getFreeDiskSpaceDropsBelowThreshold());
							int serverToNodeRttExceedsMsThreshold = node.getInt(SERVER_TO_NODE_RTT_EXCEEDS_MS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getServerToNodeRttExceedsMsThreshold());
							int nodeToServerRttExceedsMsThreshold = node.getInt(NODE_TO_SERVER_RTT_EXCEEDS_MS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getNodeToServerRttExceedsMsThreshold());
							int numberOfDownDevicesExceedsThreshold = node.getInt(NUMBER_OF_DOWN_DEVICES_EXCEEDS_THRESHOLD, DEFAULT_NODE_PERFORMANCE_THRESHOLDS.getNumberOfDownDevicesExceedsThreshold());
							nodePerformanceThresholdsMap.put(nodeInfo.getNodeId(),
									new NodePerformanceThresholds(osCpuPctExceedsThreshold, jvmCpuPctExceedsThreshold,
											jvmRamUsagePctExceedsThreshold, osRamUsagePctExceedsThreshold,
											freeDiskSpaceDropsBelowThreshold, serverToNodeRttExceedsMsThreshold,
											nodeToServerRttExceedsMsThreshold, numberOfDownDevicesExceedsThreshold));
						} else {
							nodePerformanceThresholdsMap.put(nodeInfo.getNodeId(), DEFAULT_NODE_PERFORMANCE_THRESHOLDS);
							// Queues one write per node lacking saved values. Each queued task
							// blocks on nodeStatsLock, which this thread holds, so the tasks run
							// only after the whole read finishes and then store the complete map.
							writeConfigNoError();
						}
					});
				} else {
					nodeManager.getNodeInfos().forEach(nodeInfo -> nodePerformanceThresholdsMap.put(nodeInfo.getNodeId(), DEFAULT_NODE_PERFORMANCE_THRESHOLDS));
					writeConfigNoError();
				}
				return null;
			});
		}
	}

	/**
	 * Writes every entry of the thresholds map under the node's UUID string, using the same keys
	 * that are read back at startup. It iterates the map without locking, so callers must already
	 * hold nodeStatsLock, as the task in writeConfigNoError does.
	 */
	private void writeNodePerformanceThresholds() throws PropNodeStoreException {
		configStore.perform(root -> {
			PropNode nodePerformanceThresholdMap = root.addOrReplaceChild(NODE_PERFORMANCE_THRESHOLDS);

			nodePerformanceThresholdsMap.forEach((nodeId, nodePerformanceThresholds) -> {
				PropNode node = nodePerformanceThresholdMap.addChild(nodeId.getUuid().toString());
				node.putDouble(OS_CPU_PCT_EXCEEDS_THRESHOLD, nodePerformanceThresholds.getOsCpuPctExceedsThreshold());
				node.putDouble(JVM_CPU_PCT_EXCEEDS_THRESHOLD, nodePerformanceThresholds.getJvmCpuPctExceedsThreshold());
				node.putDouble(JVM_USED_RAM_EXCEEDS_THRESHOLD, nodePerformanceThresholds.getJvmRamUsagePctExceedsThreshold());
				node.putDouble(OS_USED_RAM_EXCEEDS_THRESHOLD, nodePerformanceThresholds.getOsRamUsagePctExceedsThreshold());
				node.putLong(FREE_DISK_SPACE_DROP_BELOW_THRESHOLD, nodePerformanceThresholds.getFreeDiskSpaceDropsBelowThreshold());
				node.putInt(SERVER_TO_NODE_RTT_EXCEEDS_MS_THRESHOLD, nodePerformanceThresholds.getServerToNodeRttExceedsMsThreshold());
				node.putInt(NODE_TO_SERVER_RTT_EXCEEDS_MS_THRESHOLD, nodePerformanceThresholds.getNodeToServerRttExceedsMsThreshold());
				node.putInt(NUMBER_OF_DOWN_DEVICES_EXCEEDS_THRESHOLD, nodePerformanceThresholds.getNumberOfDownDevicesExceedsThreshold());
			});
			return null;
		});
	}

	/**
	 * Queues a threshold write and returns at once; the caller never waits for it. Failures are
	 * only logged, so a caller cannot learn whether the write reached the store. Because the write
	 * runs under nodeStatsLock, the stored map reflects every change made before the task acquires
	 * the lock.
	 */
	private void writeConfigNoError() {
		persistenceExecutor.execute(() -> {
			try {
				synchronized (nodeStatsLock) {
					writeNodePerformanceThresholds();
					LOGGER.debug("Node performance Thresholds successfully stored in config store: {}", nodePerformanceThresholdsMap);
				}
			} catch (Exception e) {
				LOGGER.error("Node performance Thresholds failed to store in configuration: ", e);
			}
		});
	}

	/**
	 * Builds a placeholder specification. Only the UUID, the name, the state display name and the
	 * field that NODE_STATE_CHANGED later sets to the change time (here set to now) are filled.
	 * CPU, OS RAM, heap, disk, start time and the conformance fields stay null until stateFired or
	 * stateNodeSpecificationUpdated stores real values.
	 */
	private SystemSpecificationsInfoStateDto getDefaultSystemSpecificationDto(NodeId nodeId, String nodeName, NodeState nodeState) {
		return new SystemSpecificationsInfoStateDto(
				nodeId.getUuid().toString(),
				nodeName,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				nodeState.getDisplayName(false),
				null,
				System.currentTimeMillis(),
				null,
				null,
				null,
				null,
				null
		);
	}

	/**
	 * Returns, for every node, a sorted copy of its samples after padding. Building the copy is
	 * not read-only: ensureLastFifteenMinuteSamples also prunes samples older than the window and
	 * stores filled gaps back into the node's map.
	 */
	public Map<NodeId, Map<Long, NodeStatsWithStatus>> getAllNodeStats() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				final ImmutableMapBuilder<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsMapBuilder =
						new ImmutableMapBuilder<>(true);
				nodeStatsMap.forEach(
						(nodeId, nodeStats) -> nodeStatsMapBuilder.put(
								nodeId,
								CollectionUtils
										.toImmutableSortedMap(ensureLastFifteenMinuteSamples(nodeStats))
						)
				);
				return nodeStatsMapBuilder.freeze();
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Works like getAllNodeStats for a single node. An id with no sample map makes
	 * nodeStatsMap.get return null, which the null check in ensureLastFifteenMinuteSamples
	 * rejects.
	 */
	public Map<Long, NodeStatsWithStatus> getNodeStatsForSingleNode(NodeId nodeId) {
		ValidationUtils.checkNull(nodeId);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				final TreeMap<Long, NodeStatsWithStatus> nodeStats = ensureLastFifteenMinuteSamples(nodeStatsMap.get(nodeId));

				return CollectionUtils.toImmutableSortedMap(nodeStats);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	// synchronization for nodeStatsLock must happen before calling this method.
	private TreeMap<Long, NodeStatsWithStatus> ensureLastFifteenMinuteSamples(TreeMap<Long, NodeStatsWithStatus> nodeStats) {
		// Builds a gap-free view of one node's last 15 minutes, with null values marking missing
		// minutes, and trims the stored map as a side effect. When the newest sample lies inside
		// the window, the view keeps the real samples and adds null slots after the newest sample,
		// inside gaps and before the oldest. Otherwise the stored map is emptied if stale, and the
		// view is 15 null slots on whole minutes.
		ValidationUtils.checkNull(nodeStats);

		final long currentTimeStamp = System.currentTimeMillis();
		long oldestTimestampLimit = currentTimeStamp - TimeUnit.MINUTES.toMillis(MAX_NODE_STATS_SIZE);

		final TreeMap<Long, NodeStatsWithStatus> nodeStatsSampleBuilder = new TreeMap<>();

		long lastSampleTime = 0;

		// Fresh case: the newest stored sample is no older than 15 minutes before now.
		if (!nodeStats.isEmpty() && nodeStats.lastEntry().getKey() >= oldestTimestampLimit) {
			if ((currentTimeStamp - nodeStats.lastEntry().getKey()) >= EXPECTED_SAMPLE_INTERVAL) {
				// Trailing slots run from one minute after the newest sample up to, but not
				// including, now. Example: a newest sample 150 s ago gives nulls at 90 s ago and
				// 30 s ago.
				for (long nextSampleTime = nodeStats.lastEntry().getKey() + EXPECTED_SAMPLE_INTERVAL; nextSampleTime < currentTimeStamp; nextSampleTime += EXPECTED_SAMPLE_INTERVAL) {
					nodeStatsSampleBuilder.put(nextSampleTime, null);
				}
			}

			// Filled gap slots are collected here and also written back to the stored map, so
			// later reads and the size check below count them.
			final Map<Long, NodeStatsWithStatus> nullSamplesToAdd = new HashMap<>();

			// From here the window is measured back from the newest sample rather than from now,
			// so the view spans the 15 minutes before the last real sample.
			oldestTimestampLimit = nodeStats.lastKey() - TimeUnit.MINUTES.toMillis(MAX_NODE_STATS_SIZE);
			final List<Long> samplesToRemove = new ArrayList<>();

			// Walks from newest to oldest. lastSampleTime holds the previously visited (later)
			// sample, so each gap is measured between neighbours; after the loop, it holds the
			// oldest kept sample.
			for (Map.Entry<Long, NodeStatsWithStatus> entry : nodeStats.descendingMap().entrySet()) {
				final long currentSampleTime = entry.getKey();
				if (currentSampleTime >= oldestTimestampLimit) {
					// Gap longer than 1 minute? Fill in the hole.
					if (lastSampleTime > 0 && (lastSampleTime - currentSampleTime) >= (2 * EXPECTED_SAMPLE_INTERVAL)) {
						// A null slot goes at each whole minute after the earlier sample that
						// still lies more than one interval before the later one. Example: samples
						// 200 s apart get nulls at +60 s and +120 s, while samples exactly 120 s
						// apart get none.
						for (long nextSampleTime = currentSampleTime + EXPECTED_SAMPLE_INTERVAL; nextSampleTime + EXPECTED_SAMPLE_INTERVAL < lastSampleTime; nextSampleTime += EXPECTED_SAMPLE_INTERVAL) {
							nodeStatsSampleBuilder.put(nextSampleTime, null);
							nullSamplesToAdd.put(nextSampleTime, null);
						}
					}
					nodeStatsSampleBuilder.put(currentSampleTime, entry.getValue());
					lastSampleTime = currentSampleTime;
				} else {
					// Removal waits until after the loop, because removing from the TreeMap while
					// iterating its descending view would throw ConcurrentModificationException.
					samplesToRemove.add(entry.getKey());
				}
			}
			if (!nullSamplesToAdd.isEmpty()) {
				nodeStats.putAll(nullSamplesToAdd);
			}
			for (Long sampleTime : samplesToRemove) {
				nodeStats.remove(sampleTime);
			}
		} else {
			// If we have stale data, then discard all and start with fresh data.
			if (!nodeStats.isEmpty() && nodeStats.lastEntry().getKey() < oldestTimestampLimit) {
				// Clearing here keeps a stale history from showing up again; the view then holds
				// only empty slots.
				nodeStats.clear();
			}
			// The view is anchored on the current minute, truncated in UTC. Example: at 10:07:42
			// the anchor is 10:07:00, and the loop below adds nulls from 10:06:00 down to
			// 09:52:00, 15 slots in all; the anchor minute itself gets none.
			lastSampleTime = Instant.ofEpochMilli(currentTimeStamp).truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
			oldestTimestampLimit = lastSampleTime - TimeUnit.MINUTES.toMillis(MAX_NODE_STATS_SIZE);
		}

		// Pads backwards one minute at a time, from the oldest kept sample down to the window
		// start, but only when the stored map holds fewer than 15 entries. The stored size does
		// not change inside the loop, so only the time limit ends it. Example: three samples at
		// newest, −60 s and −120 s get 13 nulls from −180 s to −900 s, 16 entries in all.
		while ((nodeStats.size() < MAX_NODE_STATS_SIZE) && ((lastSampleTime - EXPECTED_SAMPLE_INTERVAL) >= oldestTimestampLimit)) {
			lastSampleTime -= EXPECTED_SAMPLE_INTERVAL;
			nodeStatsSampleBuilder.put(lastSampleTime, null);
		}

		// The view is a new map. The stored map receives only gap slots and removals, never the
		// trailing or leading padding.
		return nodeStatsSampleBuilder;
	}

	/**
	 * Adds a sample while keeping at most 15 entries; at capacity, the oldest key is evicted
	 * first. Returns whether an eviction happened, which the only caller ignores.
	 */
	private boolean putNodeStatistics(
			TreeMap<Long, NodeStatsWithStatus> nodeStatsMap,
			long timestamp,
			NodeStatsWithStatus nodeStats) {
		synchronized (nodeStatsLock) {
			if (nodeStatsMap.size() >= MAX_NODE_STATS_SIZE) {
				nodeStatsMap.remove(nodeStatsMap.firstKey());
				nodeStatsMap.put(timestamp, nodeStats);
				return true;
			} else {
				nodeStatsMap.put(timestamp, nodeStats);
				return false;
			}
		}
	}

	/**
	 * Replaces one node's thresholds and queues a write. It then recomputes the statuses of every
	 * stored sample of every node, not only the changed one, keeping null slots as null.
	 */
	public void updateNodePerformanceThresholds(NodeId nodeId, NodePerformanceThresholds nodePerformanceThresholds) throws IllegalArgumentException {
		ValidationUtils.checkNull(nodeId);
		ValidationUtils.checkNull(nodePerformanceThresholds);

		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			// This check runs before the lock is taken; only ids present in the thresholds map are
			// accepted.
			if (!nodePerformanceThresholdsMap.keySet().contains(nodeId)) {
				throw new IllegalArgumentException("Node ID: " + nodeId + " not found.");
			}
			synchronized (nodeStatsLock) {
				nodePerformanceThresholdsMap.put(nodeId, nodePerformanceThresholds);
				writeConfigNoError();
				// Results are collected into a new map and then copied back, so the same TreeMap
				// instance stays in nodeStatsMap.
				nodeStatsMap.forEach((id, statsMap) -> {
					TreeMap<Long, NodeStatsWithStatus> newStatsMap = new TreeMap<>();
					statsMap.forEach((serverTimestamp, nodeStatsWithStatus) -> {
						if (nodeStatsWithStatus != null) {
							newStatsMap.put(serverTimestamp, getNodeStatsWithStatusOnCurrentThresholdsSettings(id, nodeStatsWithStatus));
						} else {
							newStatsMap.put(serverTimestamp, null);
						}
					});
					statsMap.clear();
					statsMap.putAll(newStatsMap);
				});
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Recomputes all eight statuses and the overall status of a stored sample against the node's
	 * current thresholds and specification, copying every measured value unchanged. Unlike
	 * populateNodeStatsWithStatus, the RTT statuses come from the stored RTT values, and the
	 * stored RAM percentages are reused rather than recalculated. Both a thresholds entry and a
	 * specification entry must exist for the node.
	 */
	private NodeStatsWithStatus getNodeStatsWithStatusOnCurrentThresholdsSettings(NodeId nodeId, NodeStatsWithStatus nodeStatsWithStatus) {
		synchronized (nodeStatsLock) {
			ValidationUtils.checkNull(nodeId);
			ValidationUtils.checkNull(nodeStatsWithStatus);
			NodePerformanceThresholds nodePerformanceThresholds = nodePerformanceThresholdsMap.get(nodeId);
			SystemSpecificationsInfoStateDto systemSpecificationsInfoState = nodeToSystemSpecificationsInfoMap.get(nodeId);
			NodePerformanceStatus osCpuUsageStatus = calculateOsCpuUsageExceedsStatus(nodePerformanceThresholds.getOsCpuPctExceedsThreshold(), nodeStatsWithStatus.getOsCpuUsage());
			NodePerformanceStatus jvmCpuUsageStatus = calculateJvmCpuUsageExceedsStatus(nodePerformanceThresholds.getJvmCpuPctExceedsThreshold(), nodeStatsWithStatus.getJvmCpuUsage());
			Long configuredMaxHeapSize = systemSpecificationsInfoState.getConfiguredJavaMaxHeapSize();
			// A null heap size gives UNKNOWN; a known size compares the stored percentage against
			// the threshold.
			NodePerformanceStatus jvmUsedRamStatus = configuredMaxHeapSize == null
					? NodePerformanceStatus.UNKNOWN
					: calculateJvmUsedRamExceedsStatus(nodePerformanceThresholds.getJvmRamUsagePctExceedsThreshold(), nodeStatsWithStatus.getJvmRamUsagePct());
			Long osTotalMemoryBytes = systemSpecificationsInfoState.getOsRam();
			NodePerformanceStatus osUsedRamStatus = osTotalMemoryBytes == null
					? NodePerformanceStatus.UNKNOWN
					: calculateOsUsedRamExceedsStatus(nodePerformanceThresholds.getOsRamUsagePctExceedsThreshold(), nodeStatsWithStatus.getOsRamUsagePct());
			NodePerformanceStatus diskUsableSpaceStatus = calculateFreeDiskSpaceDropBelowStatus(nodePerformanceThresholds.getFreeDiskSpaceDropsBelowThreshold(), nodeStatsWithStatus.getDiskUsableSpace());
			NodePerformanceStatus downDevicesExceedStatus = calculateDownDevicesExceedsStatus(nodePerformanceThresholds.getNumberOfDownDevicesExceedsThreshold(), nodeStatsWithStatus.getDownDevices());
			NodePerformanceStatus serverToNodeRttPerformanceStatus = calculateServerToNodeRttStatus(nodePerformanceThresholds.getServerToNodeRttExceedsMsThreshold(), nodeStatsWithStatus.getServerToNodeRTT());
			NodePerformanceStatus nodeToServerRttPerformanceStatus = calculateNodeToServerRttStatus(nodePerformanceThresholds.getNodeToServerRttExceedsMsThreshold(), nodeStatsWithStatus.getNodeToServerRTT());
			final NodePerformanceStatus overallNodePerformanceStatus = calculateOverallNodePerformanceStatus(new HashSet<>(Arrays.asList(
					osCpuUsageStatus,
					jvmCpuUsageStatus,
					jvmUsedRamStatus,
					osUsedRamStatus,
					diskUsableSpaceStatus,
					downDevicesExceedStatus,
					serverToNodeRttPerformanceStatus,
					nodeToServerRttPerformanceStatus)
			));

			return new NodeStatsWithStatus(nodeStatsWithStatus.getOsCpuUsage(), osCpuUsageStatus, nodeStatsWithStatus.getJvmCpuUsage(), jvmCpuUsageStatus,
					nodeStatsWithStatus.getJvmCommittedRam(), nodeStatsWithStatus.getJvmUsedRam(), nodeStatsWithStatus.getJvmRamUsagePct(), jvmUsedRamStatus,
					nodeStatsWithStatus.getOsFreeRam(), nodeStatsWithStatus.getOsFreeRamPct(), nodeStatsWithStatus.getOsUsedRam(), nodeStatsWithStatus.getOsRamUsagePct(),
					osUsedRamStatus, nodeStatsWithStatus.getDiskUsableSpace(), diskUsableSpaceStatus, nodeStatsWithStatus.getServerTimeStamp(),
					nodeStatsWithStatus.getNodeTimeStamp(), nodeStatsWithStatus.getTotalDevices(), nodeStatsWithStatus.getActiveDevices(),
					nodeStatsWithStatus.getLoadingDevices(), nodeStatsWithStatus.getNonConfigurableDevices(), nodeStatsWithStatus.getConfigurableDevices(), nodeStatsWithStatus.getDownDevices(),
					downDevicesExceedStatus, nodeStatsWithStatus.getServerToNodeRTT(), serverToNodeRttPerformanceStatus, nodeStatsWithStatus.getNodeToServerRTT(),
					nodeToServerRttPerformanceStatus, overallNodePerformanceStatus, nodeStatsWithStatus.getLastFlowRate(), nodeStatsWithStatus.getServerToNodeSentBytes(), nodeStatsWithStatus.getServerToNodeEnqueuedMessage(),
					nodeStatsWithStatus.getNodeToServerEnqueuedMessage(), nodeStatsWithStatus.getLastPacketDropRate(),
					nodeStatsWithStatus.getLastApplicationPacketReceiveRate(), nodeStatsWithStatus.getLastAlertFlowDropRate());
		}
	}

	/**
	 * A value strictly greater than the threshold is a WARNING, so a value equal to it stays OK.
	 * With a threshold of 80, 80.0 is OK and 80.01 is WARNING. The same rule holds for JVM CPU,
	 * both RAM percentages and down devices.
	 */
	private static NodePerformanceStatus calculateOsCpuUsageExceedsStatus(double osCpuExceedsThreshold, double osCpuUsage) {
		return osCpuUsage > osCpuExceedsThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	private static NodePerformanceStatus calculateJvmCpuUsageExceedsStatus(double jvmCpuUsageExceedsThreshold, double jvmCpuUsage) {
		return jvmCpuUsage > jvmCpuUsageExceedsThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	private static NodePerformanceStatus calculateJvmUsedRamExceedsStatus(double jvmRamUsagePctExceedsThreshold, double jvmUsedRamPct) {
		return jvmUsedRamPct > jvmRamUsagePctExceedsThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	private static NodePerformanceStatus calculateOsUsedRamExceedsStatus(double osRamUsagePctExceedsThresholds, double osUsedRamPct) {
		return osUsedRamPct > osRamUsagePctExceedsThresholds ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	/**
	 * Inverted rule: WARNING only when usable space falls strictly below the threshold; a value
	 * equal to it counts as OK.
	 */
	private static NodePerformanceStatus calculateFreeDiskSpaceDropBelowStatus(long diskFreeSpaceDropBelowThreshold, long freeDiskSpace) {
		return freeDiskSpace < diskFreeSpaceDropBelowThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	/**
	 * A missing RTT measurement gives UNKNOWN instead of a comparison. Otherwise, a value strictly
	 * greater than the threshold is a WARNING.
	 */
	private static NodePerformanceStatus calculateServerToNodeRttStatus(long serverToNodeRttThreshold, Long serverToNodeRTT) {
		return serverToNodeRTT != null
				? serverToNodeRTT > serverToNodeRttThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK
				: NodePerformanceStatus.UNKNOWN;
	}

	private static NodePerformanceStatus calculateNodeToServerRttStatus(long nodeToServerRttThreshold, Long nodeToServerRTT) {
		return nodeToServerRTT != null
				? nodeToServerRTT > nodeToServerRttThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK
				: NodePerformanceStatus.UNKNOWN;
	}

	private static NodePerformanceStatus calculateDownDevicesExceedsStatus(int numberOfDownDevicesExceedsThreshold, int downDevices) {
		return downDevices > numberOfDownDevicesExceedsThreshold ? NodePerformanceStatus.WARNING : NodePerformanceStatus.OK;
	}

	/**
	 * Any WARNING makes the overall status WARNING; otherwise, any OK makes it OK. Only a set
	 * holding nothing but UNKNOWN, or a null set, gives UNKNOWN. Example: {OK, UNKNOWN} gives OK.
	 * Passing a Set collapses duplicates, which does not change the result.
	 */
	private static NodePerformanceStatus calculateOverallNodePerformanceStatus(Set<NodePerformanceStatus> nodePerformanceStatuses) {
		if (nodePerformanceStatuses == null) {
			return NodePerformanceStatus.UNKNOWN;
		}
		return nodePerformanceStatuses.contains(NodePerformanceStatus.WARNING)
				? NodePerformanceStatus.WARNING
				: nodePerformanceStatuses.contains(NodePerformanceStatus.OK)
				? NodePerformanceStatus.OK
				: NodePerformanceStatus.UNKNOWN;
	}

	/**
	 * Returns a copy of all thresholds. Entries for nodes on defaults may be the shared default
	 * instance.
	 */
	public Map<NodeId, NodePerformanceThresholds> getAllNodePerformanceThresholds() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				return CollectionUtils.toImmutableMap(nodePerformanceThresholdsMap);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns a copy of the node's thresholds, or null for an unknown id. Unlike most public
	 * methods, it does not go through the shutdown synchronizer. stateFired calls it while already
	 * holding nodeStatsLock.
	 */
	public NodePerformanceThresholds getNodePerformanceThresholds(NodeId nodeId) {
		synchronized (nodeStatsLock) {
			if (nodePerformanceThresholdsMap.containsKey(nodeId)) {
				return new NodePerformanceThresholds(nodePerformanceThresholdsMap.get(nodeId));
			}
		}
		return null;
	}

	/**
	 * @param nodeId                             The configured id of the node that is associated with this information.
	 * @param systemSpecificationsInfoStateDto   The configured specifications of the system resources that is
	 *                                           associated with this information.
	 * @param nodeCurrentTime The current time and date configured in the node.
	 * @param nodeStats                          The statistics of the CPU and memory that is to be stored in server.
	 */
	@Override
	public void stateFired(NodeId nodeId, SystemSpecificationsInfoStateDto systemSpecificationsInfoStateDto, long nodeCurrentTime, NodeStats... nodeStats) {
		// Ignored after shutdown. Replaces the node's specification and its whole sample history
		// with the batch, rather than merging them. Each sample time is moved onto the server
		// clock by the difference between the two clocks at the time of the report. Samples that
		// would land in the future, or more than 15 minutes in the past, are dropped with a
		// warning; if all are dropped, the node's sample map ends up empty.
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				LOGGER.debug(() -> "***SystemStatisticsInfoService*** stateFired() invoked from nodeId=" + nodeId);
				// The specification is stored before the samples are built.
				// populateNodeStatsWithStatus receives this same DTO, so the heap and RAM
				// percentages use the new values.
				nodeToSystemSpecificationsInfoMap.put(nodeId, systemSpecificationsInfoStateDto);
				final TreeMap<Long, NodeStatsWithStatus> stats = nodeStatsMap.get(nodeId);
				final long serverCurrentTime = System.currentTimeMillis();
				long oldestTimestampLimit = serverCurrentTime - TimeUnit.MINUTES.toMillis(MAX_NODE_STATS_SIZE);
				// Captured before the clear, only for the debug log below.
				final List<String> beforeNodeTimestamps = stats.keySet().stream()
						.map(timestamp -> Instant.ofEpochMilli(timestamp).toString())
						.collect(Collectors.toList());
				final List<String> nodeStatsTimestamps = new ArrayList<>();
				// Positive when the node clock is behind the server. Example: server time S and
				// node time S − 2000 give an offset of 2000, so a sample the node stamped T is
				// stored at T + 2000.
				final long nodeOffset = serverCurrentTime - nodeCurrentTime;
				// Cleared before the loop, so earlier samples not resent in this batch are lost.
				// No size cap applies here; the 15-minute age filter below bounds the batch
				// instead.
				stats.clear();
				for (final NodeStats nodeStat : nodeStats) {
					final long nodeSampleTime = nodeStat.getTimestamp();
					final long serverSampleTime = nodeSampleTime + nodeOffset;
					if (serverSampleTime > serverCurrentTime) {
						LOGGER.warn(String.format("stateFired() received and is dropping a future sample from node %s with node timestamp %s.", nodeId.getUuid().toString(), Instant.ofEpochMilli(nodeSampleTime).toString()));
						continue;
					} else if (serverSampleTime < oldestTimestampLimit) {
						LOGGER.warn(String.format("stateFired() received and is dropping an outdated sample from node %s with node timestamp %s.", nodeId.getUuid().toString(), Instant.ofEpochMilli(nodeSampleTime).toString()));
						continue;
					}
					// A fresh copy is taken for each sample. The node must have a thresholds
					// entry, since populateNodeStatsWithStatus reads from it.
					final NodePerformanceThresholds nodePerformanceThresholds = getNodePerformanceThresholds(nodeId);
					stats.put(
							serverSampleTime,
							populateNodeStatsWithStatus(
									nodePerformanceThresholds,
									systemSpecificationsInfoStateDto,
									serverSampleTime,
									nodeStat
							)
					);
					nodeStatsTimestamps.add(Instant.ofEpochMilli(nodeSampleTime).toString());
				}
				final List<String> afterNodeTimestamps = stats.keySet().stream()
						.map(timestamp -> Instant.ofEpochMilli(timestamp).toString())
						.collect(Collectors.toList());
				// Gson only turns the timestamp lists into JSON text for the log message, and the
				// lambda defers the formatting until debug logging is enabled.
				final Gson gson = new Gson();
				LOGGER.debug(
						() -> String.format(
								"%s stateFired() for node %s with timestamps %s. Timestamps for this node: Before %s, After %s",
								"***SystemStatisticsInfoService*** ",
								nodeId.getUuid().toString(),
								gson.toJson(nodeStatsTimestamps),
								gson.toJson(beforeNodeTimestamps),
								gson.toJson(afterNodeTimestamps)
						)
				);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Ignored after shutdown. Adds one sample stamped with the server's receive time, not the
	 * node's own timestamp, and keeps at most 15 entries through putNodeStatistics. It then drops
	 * anything older than 15 minutes. A null nodeStats stores a null slot at the receive time and
	 * logs a warning instead of the debug line.
	 */
	@Override
	public void stateUpdated(NodeId nodeId, NodeStats nodeStats) {
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				LOGGER.debug(() -> "***SystemStatisticsInfoService*** stateUpdated() invoked from nodeId=" + nodeId);
				final TreeMap<Long, NodeStatsWithStatus> stats = nodeStatsMap.get(nodeId);
				final long serverCurrentTime = System.currentTimeMillis();
				final List<String> beforeNodeTimestamps = stats.keySet().stream()
						.map(timestamp -> Instant.ofEpochMilli(timestamp).toString())
						.collect(Collectors.toList());
				// Read directly from the maps rather than through getNodePerformanceThresholds, so
				// the stored instance is used.
				final NodePerformanceThresholds nodePerformanceThresolds = nodePerformanceThresholdsMap.get(nodeId);
				final SystemSpecificationsInfoStateDto systemSpecificationsInfoState = nodeToSystemSpecificationsInfoMap.get(nodeId);
				putNodeStatistics(
						stats,
						serverCurrentTime,
						populateNodeStatsWithStatus(
								nodePerformanceThresolds,
								systemSpecificationsInfoState,
								serverCurrentTime,
								nodeStats
						)
				);
				final long oldestTimestampLimit = serverCurrentTime - TimeUnit.MINUTES.toMillis(MAX_NODE_STATS_SIZE);
				// The entry just added sits at serverCurrentTime, which is never older than the
				// limit. This loop therefore always stops before the map is empty, and firstEntry
				// never returns null.
				while (stats.firstEntry().getKey() < oldestTimestampLimit) {
					stats.pollFirstEntry();
				}
				final List<String> afterNodeTimestamps = stats.keySet().stream()
						.map(timestamp -> Instant.ofEpochMilli(timestamp).toString())
						.collect(Collectors.toList());
				if (nodeStats != null) {
					final Gson gson = new Gson();
					LOGGER.debug(
							() -> String.format(
									"%s stateUpdated() for node %s with timestamp %s. Timestamps for this node: Before %s, After %s",
									"***SystemStatisticsInfoService*** ",
									nodeId.getUuid().toString(),
									Instant.ofEpochMilli(nodeStats.getTimestamp()).toString(),
									gson.toJson(beforeNodeTimestamps),
									gson.toJson(afterNodeTimestamps)
							)
					);
				} else {
					LOGGER.warn(String.format("Node %s fired stateUpdated with null nodeStats", nodeId.getUuid().toString()));
				}
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}


	/**
	 * Ignored after shutdown. Patches the node's newest stored sample under its existing key.
	 * Every stored status is kept except the node-to-server RTT status, which is recomputed from
	 * the incoming value, and the overall status. From the incoming stats it also takes the
	 * node-to-server enqueued count, the packet drop rate, the application packet receive rate and
	 * the alert flow drop rate. The newest entry must be a real sample, not a null slot, and the
	 * node must have a thresholds entry.
	 */
	@Override
	public void updateNodeStatsWithNodeToServerRTT(NodeId nodeId, NodeStats nodeStats) {
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				final TreeMap<Long, NodeStatsWithStatus> stats = nodeStatsMap.get(nodeId);
				final Map.Entry<Long, NodeStatsWithStatus> lastNodeStatistic = stats.lastEntry();
				final NodeStatsWithStatus nodeStatsWithStatus = lastNodeStatistic.getValue();
				final NodePerformanceThresholds nodePerformanceThresholds = nodePerformanceThresholdsMap.get(nodeId);
				final NodePerformanceStatus osCpuUsagePerformanceStatus = nodeStatsWithStatus.getOsCpuUsagePerformanceStatus();
				final NodePerformanceStatus jvmCpuUsagePerformanceStatus = nodeStatsWithStatus.getJvmCpuUsagePerformanceStatus();
				final NodePerformanceStatus jvmUsedRamPerformanceStatus = nodeStatsWithStatus.getJvmUsedRamPerformanceStatus();
				final NodePerformanceStatus osUsedRamPerformanceStatus = nodeStatsWithStatus.getOsUsedRamPerformanceStatus();
				final NodePerformanceStatus diskUsableSpacePerformanceStatus = nodeStatsWithStatus.getDiskUsableSpacePerformanceStatus();
				final NodePerformanceStatus downDevicesExceedStatus = nodeStatsWithStatus.getDownDevicesExceedStatus();
				final NodePerformanceStatus serverToNodeRttPerformanceStatus = nodeStatsWithStatus.getServerToNodeRTTPerformanceStatus();
				final NodePerformanceStatus nodeToServerRttPerformanceStatus = calculateNodeToServerRttStatus(
						nodePerformanceThresholds.getNodeToServerRttExceedsMsThreshold(),
						nodeStats.getNodeToServerRTT()
				);
				final NodePerformanceStatus overAllPerformanceStatus = calculateOverallNodePerformanceStatus(
						new HashSet<>(Arrays.asList(
								osCpuUsagePerformanceStatus,
								jvmCpuUsagePerformanceStatus,
								jvmUsedRamPerformanceStatus,
								osUsedRamPerformanceStatus,
								diskUsableSpacePerformanceStatus,
								downDevicesExceedStatus,
								serverToNodeRttPerformanceStatus,
								nodeToServerRttPerformanceStatus)
						));

				stats.put(lastNodeStatistic.getKey(),
						new NodeStatsWithStatus(nodeStatsWithStatus.getOsCpuUsage(), osCpuUsagePerformanceStatus, nodeStatsWithStatus.getJvmCpuUsage(), jvmCpuUsagePerformanceStatus,
								nodeStatsWithStatus.getJvmCommittedRam(), nodeStatsWithStatus.getJvmUsedRam(), nodeStatsWithStatus.getJvmRamUsagePct(),
								jvmUsedRamPerformanceStatus, nodeStatsWithStatus.getOsFreeRam(), nodeStatsWithStatus.getOsFreeRamPct(),
								nodeStatsWithStatus.getOsUsedRam(), nodeStatsWithStatus.getOsRamUsagePct(), osUsedRamPerformanceStatus,
								nodeStatsWithStatus.getDiskUsableSpace(), diskUsableSpacePerformanceStatus, nodeStatsWithStatus.getServerTimeStamp(),
								nodeStatsWithStatus.getNodeTimeStamp(), nodeStatsWithStatus.getTotalDevices(), nodeStatsWithStatus.getActiveDevices(), nodeStatsWithStatus.getLoadingDevices(),
								nodeStatsWithStatus.getNonConfigurableDevices(), nodeStatsWithStatus.getConfigurableDevices(), nodeStatsWithStatus.getDownDevices(), downDevicesExceedStatus,
								nodeStatsWithStatus.getServerToNodeRTT(), serverToNodeRttPerformanceStatus, nodeStats.getNodeToServerRTT(), nodeToServerRttPerformanceStatus, overAllPerformanceStatus,
								nodeStatsWithStatus.getLastFlowRate(), nodeStatsWithStatus.getServerToNodeSentBytes(), nodeStatsWithStatus.getServerToNodeEnqueuedMessage(),
								nodeStats.getNodeToServerEnqueuedMessage(),
								nodeStats.getLastPacketDropRate(), nodeStats.getLastApplicationPacketReceiveRate(), nodeStats.getAlertFlowDropRate()
						));
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Mirror of updateNodeStatsWithNodeToServerRTT for the other direction. It recomputes only the
	 * server-to-node RTT status and the overall status, and takes the server-to-node RTT, sent
	 * bytes and enqueued count from the incoming stats. Together the two methods fill in the RTT
	 * statuses that populateNodeStatsWithStatus leaves UNKNOWN.
	 */
	@Override
	public void updateNodeStatsWithServerToNodeRTT(NodeId nodeId, NodeStats nodeStats) {
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				final TreeMap<Long, NodeStatsWithStatus> stats = nodeStatsMap.get(nodeId);
				final Map.Entry<Long, NodeStatsWithStatus> lastNodeStatistic = stats.lastEntry();
				final NodeStatsWithStatus nodeStatsWithStatus = lastNodeStatistic.getValue();
				final NodePerformanceThresholds nodePerformanceThresholds = nodePerformanceThresholdsMap.get(nodeId);
				final NodePerformanceStatus osCpuUsagePerformanceStatus = nodeStatsWithStatus.getOsCpuUsagePerformanceStatus();
				final NodePerformanceStatus jvmCpuUsagePerformanceStatus = nodeStatsWithStatus.getJvmCpuUsagePerformanceStatus();
				final NodePerformanceStatus jvmUsedRamPerformanceStatus = nodeStatsWithStatus.getJvmUsedRamPerformanceStatus();
				final NodePerformanceStatus osUsedRamPerformanceStatus = nodeStatsWithStatus.getOsUsedRamPerformanceStatus();
				final NodePerformanceStatus diskUsableSpacePerformanceStatus = nodeStatsWithStatus.getDiskUsableSpacePerformanceStatus();
				final NodePerformanceStatus downDevicesExceedStatus = nodeStatsWithStatus.getDownDevicesExceedStatus();
				final NodePerformanceStatus serverToNodeRttPerformanceStatus = calculateServerToNodeRttStatus(
						nodePerformanceThresholds.getServerToNodeRttExceedsMsThreshold(),
						nodeStats.getServerToNodeRTT()
				);
				final NodePerformanceStatus nodeToServerRttPerformanceStatus = nodeStatsWithStatus.getNodeToServerRTTPerformanceStatus();
				final NodePerformanceStatus overAllPerformanceStatus = calculateOverallNodePerformanceStatus(
						new HashSet<>(Arrays.asList(
								osCpuUsagePerformanceStatus,
								jvmCpuUsagePerformanceStatus,
								jvmUsedRamPerformanceStatus,
								osUsedRamPerformanceStatus,
								diskUsableSpacePerformanceStatus,
								downDevicesExceedStatus,
								serverToNodeRttPerformanceStatus,
								nodeToServerRttPerformanceStatus)
						));

				stats.put(lastNodeStatistic.getKey(),
						new NodeStatsWithStatus(nodeStatsWithStatus.getOsCpuUsage(), osCpuUsagePerformanceStatus, nodeStatsWithStatus.getJvmCpuUsage(), jvmCpuUsagePerformanceStatus,
								nodeStatsWithStatus.getJvmCommittedRam(), nodeStatsWithStatus.getJvmUsedRam(), nodeStatsWithStatus.getJvmRamUsagePct(),
								jvmUsedRamPerformanceStatus, nodeStatsWithStatus.getOsFreeRam(), nodeStatsWithStatus.getOsFreeRamPct(), nodeStatsWithStatus.getOsUsedRam(),
								nodeStatsWithStatus.getOsRamUsagePct(), osUsedRamPerformanceStatus, nodeStatsWithStatus.getDiskUsableSpace(), diskUsableSpacePerformanceStatus,
								nodeStatsWithStatus.getServerTimeStamp(), nodeStatsWithStatus.getNodeTimeStamp(), nodeStatsWithStatus.getTotalDevices(), nodeStatsWithStatus.getActiveDevices(),
								nodeStatsWithStatus.getLoadingDevices(), nodeStatsWithStatus.getNonConfigurableDevices(), nodeStatsWithStatus.getConfigurableDevices(), nodeStatsWithStatus.getDownDevices(),
								downDevicesExceedStatus, nodeStats.getServerToNodeRTT(), serverToNodeRttPerformanceStatus, nodeStatsWithStatus.getNodeToServerRTT(),
								nodeToServerRttPerformanceStatus, overAllPerformanceStatus, nodeStatsWithStatus.getLastFlowRate(), nodeStats.getServerToNodeSentBytes(), nodeStats.getServerToNodeEnqueuedMessage(),
								nodeStatsWithStatus.getNodeToServerEnqueuedMessage(),
								nodeStatsWithStatus.getLastPacketDropRate(), nodeStatsWithStatus.getLastApplicationPacketReceiveRate(), nodeStatsWithStatus.getLastAlertFlowDropRate()
						));
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns a copy of the specifications, including placeholders for nodes that have not
	 * reported yet.
	 */
	public Map<NodeId, SystemSpecificationsInfoStateDto> getNodeToSystemSpecificationsInfoMap() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				return CollectionUtils.toImmutableMap(nodeToSystemSpecificationsInfoMap);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Turns raw node stats into a sample with statuses, or returns null for null input so the
	 * caller stores an empty slot. Percentages come from the specification, not from the node.
	 * They are used heap over the configured max heap, and free and used OS RAM over total OS RAM,
	 * each rounded to two decimals.
	 */
	private static NodeStatsWithStatus populateNodeStatsWithStatus(
			NodePerformanceThresholds nodePerformanceThresholds,
			SystemSpecificationsInfoStateDto systemSpecificationsInfoState,
			long serverTimeStamp,
			NodeStats nodeStats
	) {
		if (nodeStats != null) {
			double osCpuUsage = nodeStats.getOsCpuUsage();
			double jvmCpuUsage = nodeStats.getJvmCpuUsage();
			long jvmCommittedRam = nodeStats.getJvmCommittedRam();
			long jvmUsedRam = nodeStats.getJvmUsedRam();
			long osFreeRam = nodeStats.getOsFreeRam();
			long osUsedRam = nodeStats.getOsUsedRam();
			long diskUsableSpace = nodeStats.getDiskUsableSpace();
			long nodeTimeStamp = nodeStats.getTimestamp();
			int totalDevices = nodeStats.getTotalDevices();
			int activeDevices = nodeStats.getActiveDevices();
			int loadingDevices = nodeStats.getLoadingDevices();
			int nonConfigurableDevices = nodeStats.getNonConfigurableDevices();
			int configurableDevices = nodeStats.getConfigurableDevices();
			int downDevices = nodeStats.getDownDevices();
			Long serverToNodeRTT = nodeStats.getServerToNodeRTT();
			Long nodeToServerRTT = nodeStats.getNodeToServerRTT();
			Double lastFlowRate = nodeStats.getLastFlowRate();
			Long serverToNodeSentBytes = nodeStats.getServerToNodeSentBytes();
			Integer serverToNodeEnqueuedMessage = nodeStats.getServerToNodeEnqueuedMessage();
			Integer nodeToServerEnqueuedMessage = nodeStats.getNodeToServerEnqueuedMessage();
			Double lastPacketDropRate = nodeStats.getLastPacketDropRate();
			Double lastApplicationPacketReceiveRate = nodeStats.getLastApplicationPacketReceiveRate();

			NodePerformanceStatus osCpuUsagePerformanceStatus = calculateOsCpuUsageExceedsStatus(nodePerformanceThresholds.getOsCpuPctExceedsThreshold(), osCpuUsage);
			NodePerformanceStatus jvmCpuUsageExceedsStatus = calculateJvmCpuUsageExceedsStatus(nodePerformanceThresholds.getJvmCpuPctExceedsThreshold(), jvmCpuUsage);
			Long configuredMaxHeapSize = systemSpecificationsInfoState.getConfiguredJavaMaxHeapSize();
			// Example: 1,000 bytes used of a 3,000-byte max heap is 33.333…; times 100 that is
			// 3333.33, which rounds to 3333, and divided by 100 gives 33.33. A null or zero size
			// gives 0.
			double jvmRamUsagePct = (configuredMaxHeapSize != null && configuredMaxHeapSize != 0)
					? (Math.round((((double) jvmUsedRam) * 100.0d / (double) configuredMaxHeapSize) * 100.0d) / 100.0d) : 0d;
			// Only a null heap size gives UNKNOWN. A zero size yields 0 %, which is compared
			// against the threshold like any other value.
			NodePerformanceStatus jvmUsedRamExceedsStatus = configuredMaxHeapSize == null
					? NodePerformanceStatus.UNKNOWN
					: calculateJvmUsedRamExceedsStatus(nodePerformanceThresholds.getJvmRamUsagePctExceedsThreshold(), jvmRamUsagePct);
			Long osTotalMemoryBytes = systemSpecificationsInfoState.getOsRam();
			double osFreeRamPct = (osTotalMemoryBytes != null && osTotalMemoryBytes != 0)
					? (Math.round((((double) osFreeRam) * 100.0d / (double) osTotalMemoryBytes) * 100.0d) / 100.0d) : 0d;
			double osRamUsagePct = (osTotalMemoryBytes != null && osTotalMemoryBytes != 0)
					? (Math.round((((double) osUsedRam) * 100.0d / (double) osTotalMemoryBytes) * 100.0d) / 100.0d) : 0d;
			NodePerformanceStatus osUsedRamExceedsStatus = osTotalMemoryBytes == null
					? NodePerformanceStatus.UNKNOWN
					: calculateOsUsedRamExceedsStatus(nodePerformanceThresholds.getOsRamUsagePctExceedsThreshold(), osRamUsagePct);
			NodePerformanceStatus diskFreeSpaceDropBelowStatus = calculateFreeDiskSpaceDropBelowStatus(nodePerformanceThresholds.getFreeDiskSpaceDropsBelowThreshold(), diskUsableSpace);
			NodePerformanceStatus downDevicesExceedsStatus = calculateDownDevicesExceedsStatus(nodePerformanceThresholds.getNumberOfDownDevicesExceedsThreshold(), downDevices);
			// Leave these blank during the state fired only. this will be updated in the realTime.
			NodePerformanceStatus serverToNodeRttPerformanceStatus = NodePerformanceStatus.UNKNOWN;
			// Every other status here is OK or WARNING, so these UNKNOWN entries never change the
			// overall result. The raw RTT values are still stored in the sample.
			NodePerformanceStatus nodeToServerRttPerformanceStatus = NodePerformanceStatus.UNKNOWN;


			return new NodeStatsWithStatus(osCpuUsage, osCpuUsagePerformanceStatus, jvmCpuUsage, jvmCpuUsageExceedsStatus,
					jvmCommittedRam, jvmUsedRam, jvmRamUsagePct, jvmUsedRamExceedsStatus, osFreeRam, osFreeRamPct, osUsedRam, osRamUsagePct, osUsedRamExceedsStatus,
					diskUsableSpace, diskFreeSpaceDropBelowStatus, serverTimeStamp, nodeTimeStamp, totalDevices, activeDevices, loadingDevices, nonConfigurableDevices, configurableDevices, downDevices,
					downDevicesExceedsStatus, serverToNodeRTT, serverToNodeRttPerformanceStatus, nodeToServerRTT, nodeToServerRttPerformanceStatus,
					calculateOverallNodePerformanceStatus(
							new HashSet<>(Arrays.asList(
									osCpuUsagePerformanceStatus,
									jvmCpuUsageExceedsStatus,
									jvmUsedRamExceedsStatus,
									osUsedRamExceedsStatus,
									diskFreeSpaceDropBelowStatus,
									downDevicesExceedsStatus,
									serverToNodeRttPerformanceStatus,
									nodeToServerRttPerformanceStatus)
							)),
					lastFlowRate, serverToNodeSentBytes, serverToNodeEnqueuedMessage, nodeToServerEnqueuedMessage, lastPacketDropRate,
					lastApplicationPacketReceiveRate, nodeStats.getAlertFlowDropRate());
		}
		return null;
	}


	/**
	 * True only when no node has a sample map, that is, when no nodes are registered. A node with
	 * an empty history still counts.
	 */
	@Override
	public boolean isEmpty() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				return nodeStatsMap.isEmpty();
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Closes the synchronizer first, waiting only if this call performed the shutdown, so no
	 * callback can queue another threshold write. It then stops the persistence thread, which
	 * under ExecutorService.shutdown still runs writes already queued.
	 */
	@Override
	public void shutdown() {
		if (shutdownSynchronizer.shutdown()) {
			shutdownSynchronizer.waitForShutdown();
		}
		persistenceThread.shutdown();
	}

	/**
	 * Keeps the four maps in step with the node manager. Unlike the node callbacks, this throws
	 * IllegalStateException after shutdown. Event types other than the three below are ignored.
	 */
	@Override
	public void nodeManagerEvent(NodeManagerEvent event) {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				switch (event.getType()) {
					case NODE_ADDED:
						nodeStatsMap.put(event.getNodeId(), new TreeMap<>());
						nodeToSystemSpecificationsInfoMap.put(
								event.getNodeId(),
								getDefaultSystemSpecificationDto(
										event.getNodeId(),
										event.getNodeInfo().getName(),
										event.getNodeInfo().getState()
								)
						);
						// New nodes start on the shared default thresholds, and the write makes
						// them appear in the store.
						nodePerformanceThresholdsMap.put(event.getNodeId(), DEFAULT_NODE_PERFORMANCE_THRESHOLDS);
						databaseSizeGrowthStatsMap.put(event.getNodeId(), new TreeMap<>());
						writeConfigNoError();
						break;

					case NODE_REMOVED:
						// All four maps lose the node, and the queued write stores the thresholds
						// map without it.
						nodeStatsMap.remove(event.getNodeId());
						nodeToSystemSpecificationsInfoMap.remove(event.getNodeId());
						nodePerformanceThresholdsMap.remove(event.getNodeId());
						databaseSizeGrowthStatsMap.remove(event.getNodeId());
						writeConfigNoError();
						break;

					case NODE_STATE_CHANGED:
						final Long timeStamp = Instant.now().toEpochMilli();
						// Rebuilds the specification, copying every field from the stored one
						// except two: the state display name, taken from the event, and the change
						// time, set to now. The node must already have a specification entry.
						final SystemSpecificationsInfoStateDto specificationOldValues = nodeToSystemSpecificationsInfoMap.get(event.getNodeId());
						nodeToSystemSpecificationsInfoMap.put(event.getNodeId(), new SystemSpecificationsInfoStateDto(
								event.getNodeId().getUuid().toString(),
								specificationOldValues.getNodeName(),
								specificationOldValues.getCpuModel(),
								specificationOldValues.getCpuModelConformanceStatus(),
								specificationOldValues.getNumberOfCpuCores(),
								specificationOldValues.getNumberOfCpuCoresConformanceStatus(),
								specificationOldValues.getOsRam(),
								specificationOldValues.getOsRamConformanceStatus(),
								specificationOldValues.getConfiguredJavaMaxHeapSize(),
								specificationOldValues.getConfiguredJavaMaxHeapSizeConformanceStatus(),
								specificationOldValues.getDiskSize(),
								event.getNodeInfo().getStateDisplayName(),
								specificationOldValues.getStartTime(),
								timeStamp,
								specificationOldValues.getOverallConformanceStatus(),
								specificationOldValues.getTimeZoneId(),
								specificationOldValues.getLastDaysFlowRate(),
								specificationOldValues.getRecommendedDeploymentLevel(),
								specificationOldValues.getCurrentDeploymentLevel()
						));
						break;

					default:
						break;
				}
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Ignored after shutdown. Replaces the node's specification; later stateUpdated samples and
	 * threshold recomputations use its heap and RAM sizes.
	 */
	@Override
	public void stateNodeSpecificationUpdated(final NodeId nodeId, final SystemSpecificationsInfoStateDto systemSpecificationsInfoStateDto) {
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				nodeToSystemSpecificationsInfoMap.put(nodeId, systemSpecificationsInfoStateDto);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Ignored after shutdown. Replaces the node's database size series with the reported map,
	 * moving each timestamp onto the server clock and keeping null entries as null slots. No age
	 * filtering happens here; getNodesDatabaseSizeGrowthStatsMap trims entries older than its
	 * window.
	 */
	@Override
	public void stateDatabasesSizeAndGrowthStatsFired(
			NodeId nodeId,
			long nodeCurrentTime,
			TreeMap<Long, DatabaseSizeGrowthStats> databaseSizeGrowthStats
	) {
		if (!shutdownSynchronizer.acquire()) {
			return;
		}
		try {
			synchronized (nodeStatsLock) {
				databaseSizeGrowthStatsMap.get(nodeId);
				final long serverCurrentTime = System.currentTimeMillis();
				// The sign is the reverse of stateFired's, and the offset is subtracted, so the
				// result matches. Example: a node 5 s ahead gives an offset of 5000, and a node
				// timestamp X is stored at X − 5000.
				final long nodeOffset = nodeCurrentTime - serverCurrentTime;
				final TreeMap<Long, DatabaseSizeGrowthRateResponse> databaseSizeGrowthRateResponseMap = new TreeMap<>();
				databaseSizeGrowthStats.forEach((nodeTimestamp, databaseSizeGrowthStat) -> {
					long serverTimestamp = nodeTimestamp - nodeOffset;
					if (databaseSizeGrowthStat != null) {
						// The response carries the server timestamp and the stat's own date as
						// ISO-8601 strings, alongside the store sizes and growth rates.
						databaseSizeGrowthRateResponseMap.put(serverTimestamp, new DatabaseSizeGrowthRateResponse(
								Instant.ofEpochMilli(serverTimestamp).toString(),
								Instant.ofEpochMilli(databaseSizeGrowthStat.getDate()).toString(),
								databaseSizeGrowthStat.getSnmpStoreSize(),
								databaseSizeGrowthStat.getSnmpStoreGrowthRate(),
								databaseSizeGrowthStat.getFlowStoreSize(),
								databaseSizeGrowthStat.getFlowStoreGrowthRate(),
								databaseSizeGrowthStat.getAlertStoreSize(),
								databaseSizeGrowthStat.getAlertStoreGrowthRate(),
								databaseSizeGrowthStat.getLongTermStoreSize(),
								databaseSizeGrowthStat.getLongTermStoreGrowthRate()
						));
					} else {
						databaseSizeGrowthRateResponseMap.put(serverTimestamp, null);
					}

				});
				databaseSizeGrowthStatsMap.put(nodeId, databaseSizeGrowthRateResponseMap);
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Picks, for each node in the given map, the value at its greatest key. After padding that
	 * value may be null, and an empty inner map makes Collections.max throw
	 * NoSuchElementException. Works only on the caller's map, without locking.
	 */
	public Map<NodeId, NodeStatsWithStatus> getLastNodeStatistics(Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus) {
		ValidationUtils.checkNull(nodeStatsWithStatus);
		final Map<NodeId, NodeStatsWithStatus> nodeStats = new HashMap<>();
		nodeStatsWithStatus.forEach((key, value) -> nodeStats.put(key, value.get(Collections.max(value.keySet()))));
		return nodeStats;
	}

	/**
	 * Returns the latest padded entry for each requested node. getAllNodeStats adds null slots
	 * after a sample that is a minute or more old, so a node whose newest sample is that old maps
	 * to null. Requested ids without a sample map are left out.
	 */
	public Map<NodeId, NodeStatsWithStatus> getAllNodeStatus(List<NodeId> nodes) {
		ValidationUtils.checkEmptyCollection(nodes);
		final Map<NodeId, Map<Long, NodeStatsWithStatus>> nodeStatsWithStatus = getAllNodeStats();
		final Map<NodeId, NodeStatsWithStatus> lastNodeStats = new HashMap<>();
		nodeStatsWithStatus.forEach((key, value) -> lastNodeStats.put(key, value.get(Collections.max(value.keySet()))));
		final Map<NodeId, NodeStatsWithStatus> lastSelectedNodeStats = new HashMap<>();

		lastNodeStats.forEach((nodeId, nodeStatsWithStatusValue) -> {
					if (nodes.contains(nodeId)) {
						lastSelectedNodeStats.put(nodeId, nodeStatsWithStatusValue);
					}
				}
		);
		return lastSelectedNodeStats;
	}

	/**
	 * Builds the daily series for every node through getNodesDatabaseSizeGrowthStatsMap, so each
	 * call also prunes stored entries older than the window.
	 */
	public Map<NodeId, Map<Long, DatabaseSizeGrowthRateResponse>> getAllNodesDatabaseSizeGrowthStatsMap() {
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				final ImmutableMapBuilder<NodeId, Map<Long, DatabaseSizeGrowthRateResponse>> nodesDatabaseSizeGrowthStatsMapBuilder =
						new ImmutableMapBuilder<>(true);
				databaseSizeGrowthStatsMap.keySet().forEach(nodeId -> {
					nodesDatabaseSizeGrowthStatsMapBuilder.put(nodeId, getNodesDatabaseSizeGrowthStatsMap(nodeId));
				});
				return nodesDatabaseSizeGrowthStatsMapBuilder.freeze();
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns one node's database series over a 30-day window that ends at the last millisecond of
	 * yesterday, with null entries standing for days without data. Stored entries older than the
	 * window are removed as a side effect, and entries from today are left out of the result. An
	 * unknown node id gives IllegalArgumentException.
	 */
	public Map<Long, DatabaseSizeGrowthRateResponse> getNodesDatabaseSizeGrowthStatsMap(NodeId nodeId) {
		ValidationUtils.checkNull(nodeId);
		if (!shutdownSynchronizer.acquire()) {
			throw new IllegalStateException(ERROR_SERVER_SYSTEM_STATISTICS_SERVICE_CLOSED);
		}
		try {
			synchronized (nodeStatsLock) {
				TreeMap<Long, DatabaseSizeGrowthRateResponse> dataStoreSizeStats = databaseSizeGrowthStatsMap.get(nodeId);
				if (dataStoreSizeStats == null) {
					throw new IllegalArgumentException("Invalid nodeId" + nodeId);
				}

				final ImmutableMapBuilder<Long, DatabaseSizeGrowthRateResponse> databaseSizeGrowthStatsMapBuilder =
						new ImmutableMapBuilder<>(true);
				// Start of the UTC day 30 days before now.
				long oldestSampleDateLimit = Instant.now().minus(DATA_STORE_STATS_RESPONSE_SIZE, ChronoUnit.DAYS)
						.truncatedTo(ChronoUnit.DAYS)
						.toEpochMilli();

				// One millisecond before the current UTC midnight, so today's partial day is
				// excluded.
				long newestSampleDateLimit = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.MILLIS)
						.toEpochMilli();

				if (!dataStoreSizeStats.isEmpty()) {

					Long firstSampledDate = dataStoreSizeStats.firstKey();

					// When the series starts inside the window, leading null days are added only
					// if the first sample is two or more days after the window start. A first
					// sample on the first or second day of the window gets no leading filler and
					// no start marker.
					if (firstSampledDate >= oldestSampleDateLimit) {
						final TreeMap<Long, DatabaseSizeGrowthRateResponse> dataStoreSizeStatsNullSamples =
								getMapWithNullSamples(oldestSampleDateLimit, firstSampledDate);
						if (!dataStoreSizeStatsNullSamples.isEmpty()) {
							databaseSizeGrowthStatsMapBuilder.put(oldestSampleDateLimit, null);
							while (!dataStoreSizeStatsNullSamples.isEmpty()) {
								Map.Entry<Long, DatabaseSizeGrowthRateResponse> dataStoreNullSample =
										dataStoreSizeStatsNullSamples.pollFirstEntry();
								databaseSizeGrowthStatsMapBuilder.put(dataStoreNullSample.getKey(), dataStoreNullSample.getValue());
							}
						}
					} else {
						// Otherwise, older entries are removed from the stored map itself. If none
						// remain, the window start gets a null marker.
						while (!dataStoreSizeStats.isEmpty() && dataStoreSizeStats.firstKey() < oldestSampleDateLimit) {
							dataStoreSizeStats.pollFirstEntry();
						}
						if (dataStoreSizeStats.isEmpty()) {
							databaseSizeGrowthStatsMapBuilder.put(oldestSampleDateLimit, null);
						}
					}

					// Entries from today, which lie past the newest limit, stay stored but are not
					// returned.
					dataStoreSizeStats.forEach((timestamp, dataStoreSizeStatistics) -> {
						if (timestamp <= newestSampleDateLimit) {
							databaseSizeGrowthStatsMapBuilder.put(timestamp, dataStoreSizeStatistics);
						}
					});

					// Trailing days are filled after the last stored entry, or after the window
					// start when nothing is left. When the last stored entry is from today, it
					// lies past the limit and no trailing filler is added.
					long lastSampledTimeStamp = dataStoreSizeStats.isEmpty() ? oldestSampleDateLimit : dataStoreSizeStats.lastKey();
					if (newestSampleDateLimit >= lastSampledTimeStamp) {
						final TreeMap<Long, DatabaseSizeGrowthRateResponse> dataStoreSizeStatsNullSamples =
								getMapWithNullSamples(lastSampledTimeStamp, newestSampleDateLimit);

						if (!dataStoreSizeStatsNullSamples.isEmpty()) {
							while (!dataStoreSizeStatsNullSamples.isEmpty()) {
								Map.Entry<Long, DatabaseSizeGrowthRateResponse> dataStoreNullSample =
										dataStoreSizeStatsNullSamples.pollFirstEntry();
								databaseSizeGrowthStatsMapBuilder.put(dataStoreNullSample.getKey(), dataStoreNullSample.getValue());
							}
							// The end marker is added only together with filler days, so a series
							// whose last entry is from yesterday or the day before ends at that
							// entry.
							databaseSizeGrowthStatsMapBuilder.put(newestSampleDateLimit, null);
						}
					}


				} else {
					// With no data at all, the result is a null at the window start, filler for
					// each day in between, and a null at the end. Example: with today as day N,
					// the entries fall at N−30 and N−29 through N−2 at midnight, plus the last
					// millisecond of N−1, 30 entries in all.
					databaseSizeGrowthStatsMapBuilder.put(oldestSampleDateLimit, null);
					databaseSizeGrowthStatsMapBuilder.putAll(
							getMapWithNullSamples(oldestSampleDateLimit, newestSampleDateLimit));
					databaseSizeGrowthStatsMapBuilder.put(newestSampleDateLimit, null);
				}
				return databaseSizeGrowthStatsMapBuilder.freeze();
			}
		} finally {
			shutdownSynchronizer.release();
		}
	}

	/**
	 * Returns a null entry for each whole day strictly between startTime and endTime, counted by
	 * UTC day boundaries, each placed at startTime's time of day. Example: a start at midnight of
	 * day D and an end on day D+29 give 28 entries, at D+1 through D+28. Start and end on the same
	 * day or on adjacent days give none.
	 */
	private TreeMap<Long, DatabaseSizeGrowthRateResponse> getMapWithNullSamples(long startTime, long endTime) {
		final TreeMap<Long, DatabaseSizeGrowthRateResponse> dataStoreSizeStatsTreeMap = new TreeMap<>();
		long gapInDays =
				TimeUnit.MILLISECONDS.toDays(
						Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.DAYS).toEpochMilli()
								- Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.DAYS).toEpochMilli()
				);
		if (gapInDays > 1) {
			long timestamp = startTime + TimeUnit.DAYS.toMillis(1);
			while (gapInDays > 1) {
				dataStoreSizeStatsTreeMap.put(timestamp, null);
				gapInDays--;
				timestamp += TimeUnit.DAYS.toMillis(1);
			}
		}
		return dataStoreSizeStatsTreeMap;
	}
}
