/*
 * Keeps one time range restriction per report group name in memory, seeded with ANALYSIS set to
 * NO_LIMIT and then overlaid at construction with entries read from the config store. Reads and
 * updates run under configLock and throw IllegalStateException when the shutdown synchronizer
 * refuses acquire. Each update queues a rewrite of the whole map on a serial persistence executor,
 * so the store is written away from the caller's thread. A group's restriction also decides which
 * validator caps the duration of a requested time range.
 */
package com.melritix.lanet.server.core.timeRangeRestriction;

import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificTimeRangeValidator;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimeRangeRestrictionManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final PropNodeStore configStore;

    private static final String ERROR_TIME_RANGE_RESTRICTION_MANAGER_CLOSED = "Time Range Restriction Manager is closed.";

    private static final String ROOT_PROP_NODE_NAME = "timeRangeRestrictions";
    private static final String REPORT_GROUPS_NODE_NAME = "reportGroups";
    private static final String TIME_RANGE_ID_NODE_KEY = "timeRangeId";

    /**
     * Guards timeRangeRestrictionMap for readers, updates and the queued write while it copies the
     * map into the store. Keys are report group names, but readConfig keeps any child node name it
     * finds, so a key need not match a current ReportGroup.
     */
    private final Object configLock = new Object();
    @GuardedBy("configLock")
    private Map<String, TimeRangeRestriction> timeRangeRestrictionMap = new HashMap<>();

    private final SerialExecutor persistenceExecutor;

    protected final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    public TimeRangeRestrictionManager(PropNodeStore configStore) {
        this.persistenceExecutor = new SkipToLastSerialExecutor(getClass().getSimpleName() + " Persistence Executor");
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
        // initialize has to run before readConfig so that a stored value for ANALYSIS replaces the
        // seeded NO_LIMIT rather than being overwritten by it.
        initialize();
        // A failed read keeps the seeded default and any entries loaded before the failure, and
        // construction still succeeds.
        try {
            readConfig();
        } catch (Exception ex) {
            // Best effort.
            LOGGER.warn("Unable to read time range restrictions in config store.", ex);
        }
    }

    private void initialize() {
        synchronized (configLock) {
            timeRangeRestrictionMap.put(ReportGroup.ANALYSIS.name(), TimeRangeRestriction.NO_LIMIT);
        }
    }

    public void updateTimeRangeRestriction(ReportGroup reportGroup, TimeRangeRestriction timeRangeRestriction) {
        ValidationUtils.checkNull(timeRangeRestriction);
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_TIME_RANGE_RESTRICTION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // A null reportGroup ends here in a NullPointerException from name(), after the
                // null check on the restriction has passed.
                timeRangeRestrictionMap.put(reportGroup.name(), timeRangeRestriction);
                // Only the write task is queued while the lock is held. The task takes configLock
                // itself when it runs, so it stores the map as it stands then, including any later
                // updates.
                writeConfigNoError();
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    public TimeRangeRestriction getTimeRangeRestriction(ReportGroup reportGroup) {
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_TIME_RANGE_RESTRICTION_MANAGER_CLOSED);
        }
        try {
            synchronized (configLock) {
                // Groups with no entry, from either the seed or the store, count as NO_LIMIT.
                return timeRangeRestrictionMap.getOrDefault(reportGroup.name(), TimeRangeRestriction.NO_LIMIT);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    /**
     * Returns null, meaning no duration check applies, when reportGroup is null or when its
     * restriction has no millisecond bound, as for NO_LIMIT.
     */
    public ParameterValidator getRequiredTimeRangeRestrictionValidator(ReportGroup reportGroup) {
        if (reportGroup != null) {
            TimeRangeRestriction timeRangeRestriction = getTimeRangeRestriction(reportGroup);
            Long milliseconds = TimeRangeRestrictionUtils.convertTimeRangeRestrictionToMilliseconds(timeRangeRestriction);
            if (milliseconds != null) {
                // The bound is inclusive. For ONE_HOUR, milliseconds is 3,600,000, so a range of
                // 3,600,000 ms passes and one of 3,600,001 ms is rejected with the message naming
                // "1 Hour".
                return new SpecificTimeRangeValidator(
                        timeRange -> timeRange.getDuration() <= milliseconds,
                        "Invalid Time Range, time range must be less than or equals to " + timeRangeRestriction.getDisplayName());
            }
        }

        return null;
    }

    private void readConfig() throws PropNodeStoreException {
        ValidationUtils.checkNull(configStore, "configStore cannot be null");

        configStore.perform(root -> {
            // getOrAddChild lets a store with no saved restrictions pass through, since the loop
            // then finds no children.
            PropNode rootNode = root.getOrAddChild(ROOT_PROP_NODE_NAME);
            PropNode reportGroupsNode = rootNode.getOrAddChild(REPORT_GROUPS_NODE_NAME);

            for (PropNode reportGroupNode : reportGroupsNode.getChildren()) {
                String reportGroupName = reportGroupNode.getName();
                String timeRange = reportGroupNode.getString(TIME_RANGE_ID_NODE_KEY);
                // Children without a timeRangeId value are skipped and keep whatever the map
                // already holds.
                if (timeRange != null) {
                    synchronized (configLock) {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant. The error is logged, only that entry is skipped, and the
                        // remaining children still load.
                        try {
                            timeRangeRestrictionMap.put(reportGroupName, TimeRangeRestriction.valueOf(timeRange));
                        } catch (Throwable e) {
                            LOGGER.error("Error while reading time range config", e);
                        }
                    }
                }
            }
            return null;
        });
    }

    private void writeConfigNoError() {
        persistenceExecutor.execute(() -> {
            try {
                // Write failures are only logged. The in-memory map keeps the update even when the
                // store does not receive it.
                writeConfig();
            } catch (Exception ex) {
                LOGGER.warn("Unable to write time range restrictions in config store.", ex);
            }
        });
    }

    private void writeConfig() throws PropNodeStoreException {
        configStore.perform(root -> {
            synchronized (configLock) {
                PropNode rootNode = root.getOrAddChild(ROOT_PROP_NODE_NAME);
                // reportGroups is rebuilt from the map on each write, one child per entry holding
                // the constant's name under timeRangeId, which is the form readConfig parses back
                // with valueOf.
                PropNode reportGroupsNode = rootNode.addOrReplaceChild(REPORT_GROUPS_NODE_NAME);
                timeRangeRestrictionMap.forEach((reportGroup, timeRangeRestriction) -> {
                    PropNode reportGroupNode = reportGroupsNode.addChild(reportGroup);
                    reportGroupNode.putString(TIME_RANGE_ID_NODE_KEY, timeRangeRestriction.name());
                });
            }
            return null;
        });
    }

    /**
     * Only the call for which shutdown() returns true waits through waitForShutdown. Calls for
     * which it returns false return without waiting.
     */
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }

    }
}
