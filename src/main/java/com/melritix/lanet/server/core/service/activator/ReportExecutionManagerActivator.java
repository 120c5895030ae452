/*
 * Configures and registers a ReportExecutionManagerImpl under REPORT_EXECUTION_MANAGER_SID.
 * doStart starts from DEFAULT_AVAILABLE_SLOTS and swaps in slots read from
 * report_queue_slots.properties in the app data dir when that file exists, logging the loaded
 * slots and a count per priority. It then reads the fast-lane timeout in minutes and the normal
 * timeout in hours from application properties, and rejects values under their minimums. Only
 * after both checks pass are an empty task factory and the manager built and registered. doStop
 * shuts the manager down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.reporting.ReportExecutionManager;
import com.melritix.lanet.server.core.reporting.ReportExecutionManagerImpl;
import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionSlot;
import com.melritix.lanet.server.core.reporting.ReportExecutionSlotLoader;
import com.melritix.lanet.server.core.reporting.ReportExecutionTaskFactory;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.server.core.reporting.ReportExecutionExecutorImpl.DEFAULT_AVAILABLE_SLOTS;
import static com.melritix.lanet.server.core.service.ServerServicesSids.FILE_LOCATIONS_SID;
import static com.melritix.lanet.server.core.service.ServerServicesSids.REPORT_EXECUTION_MANAGER_SID;
import static java.util.Comparator.reverseOrder;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;

public class ReportExecutionManagerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger();
    private ReportExecutionManager reportExecutionManager;

    public ReportExecutionManagerActivator() {
        super(sids(FILE_LOCATIONS_SID),
                sids(REPORT_EXECUTION_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FileLocations fileLocations = get(FILE_LOCATIONS_SID);
        // an optional file in the app data dir replaces the default execution slots
        List<ReportExecutionSlot> executionSlots = DEFAULT_AVAILABLE_SLOTS;
        // The override path is fixed: the file name is joined to the app data dir and is not read
        // from configuration.
        final File hiddenSlotOverride = new File(fileLocations.getAppDataDir(), "report_queue_slots.properties");
        // isFile excludes a directory of that name, which is then ignored and the defaults are
        // kept.
        if (hiddenSlotOverride.exists() && hiddenSlotOverride.isFile()) {
            LOGGER.warn("Detected report execution slot override at {}", hiddenSlotOverride);
            executionSlots = ReportExecutionSlotLoader.readSlots(hiddenSlotOverride);
            LOGGER.warn("Loaded slots: {}", executionSlots);
            // Priorities that occur in no slot get no key in this map; the getOrDefault below
            // reports them as 0.
            Map<ReportExecutionPriority, Long> countMap = executionSlots.stream().map(ReportExecutionSlot::getPriority).collect(groupingBy(Function.identity(), counting()));
            // Every priority constant is listed, in reverse declaration order since enums compare
            // by ordinal: for an enum declared A, B, C and slots A, A, B, the line reads "C: 0, B:
            // 1, A: 2".
            String logMessage = EnumSet.allOf(ReportExecutionPriority.class).stream()
                    .sorted(reverseOrder())
                    .map(priority -> priority + ": " + countMap.getOrDefault(priority, 0L))
                    .collect(joining(", "));
            LOGGER.warn("Slot counts: {}", logMessage);
        }
        // The second argument, 10, equals the minimum checked below, so the fallback passes the
        // check; normalTimeoutHours likewise falls back to exactly its minimum of 24.
        final int fastLaneTimeoutMinutes = ApplicationProperties.getIntProperty("reporting.queue.timeout.fast.minutes", 10);
        final int normalTimeoutHours = ApplicationProperties.getIntProperty("reporting.queue.timeout.normal.hours", 24);
        // A configured value such as 5 throws here, failing doStart before any manager exists or
        // is registered, even when override slots were already loaded.
        if (fastLaneTimeoutMinutes < 10) {
            throw new IllegalArgumentException("Fastlane queue timeout needs to have a minimum value of 10 minutes");
        }

        if (normalTimeoutHours < 24) {
            throw new IllegalArgumentException("Normal queue timeout needs to have a minimum value of 24 hours");
        }

        // The manager starts with an empty task factory.
        ReportExecutionTaskFactory taskFactory = ReportExecutionTaskFactory.makeEmptyFactory();
        // Receives either the default slots or the slots from the override file, along with both
        // timeouts, which have already been validated.
        reportExecutionManager = new ReportExecutionManagerImpl(taskFactory, executionSlots, fastLaneTimeoutMinutes, normalTimeoutHours);
        register(reportExecutionManager, REPORT_EXECUTION_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Relies on doStart having completed, because the field is used without a null check.
        reportExecutionManager.shutdown();
        reportExecutionManager = null;
    }
}
