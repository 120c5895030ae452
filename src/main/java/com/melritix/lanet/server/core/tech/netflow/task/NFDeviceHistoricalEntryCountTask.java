/*
 * Counts the stored flow records for a device in one of two modes, chosen by whether both
 * startTime and endTime are negative. In default mode it finds the packet range for the device
 * alone within the day containing date, widens it by ten seconds on each side, and counts
 * approximate flow records over the system query path. Those results are read through the default
 * getters. Otherwise it counts over the explicit range into timeBasedCount. execute must run
 * before the getters mean anything, and it logs failures instead of throwing them.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.util.FileNameUtils;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreQueryParams;
import com.melritix.lanet.server.core.tech.flow.store.StructureType;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceHistoricalEntryCountTask {

    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    /**
     * Counting uses this path, built from the given serial list when that list is non-empty and
     * from the device serial alone when it is empty. The packet range lookup always uses the
     * device's own path.
     */
    private final QueryPath queryPathForSystemQuery;
    private final long date;
    private final long endTime;
    private final long startTime;
    /**
     * This stays at -1, like defaultEndTime, in explicit mode, when no packet range is found, or
     * when the lookup fails.
     */
    private long defaultStartTime = -1;
    private long defaultEndTime = -1;
    private long defaultTimeBasedCount;
    private long timeBasedCount;
    private final FlowStore flowStore;

    public NFDeviceHistoricalEntryCountTask(FlowStore flowStore, long date, long startTime, long endTime, DeviceSerial deviceSerial, String deviceInfoSystemName,
            List<DeviceSerial> deviceSerialsForSystemQuery) {
        ValidationUtils.checkNull(flowStore);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(deviceSerialsForSystemQuery);
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.flowStore = flowStore;
        if (deviceSerialsForSystemQuery.isEmpty()) {
            queryPathForSystemQuery = RawFlowStoreSchemaManager.resolveQueryPathForDevices(this.deviceSerial);
        } else {
            queryPathForSystemQuery = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerialsForSystemQuery);
        }
    }

    public void execute() {
        try {

            QueryPath queryPath = RawFlowStoreSchemaManager.resolveQueryPathForDevices(deviceSerial);
            // Default mode needs both bounds negative. With only one negative bound the explicit
            // branch runs and passes that negative value through as it is.
            if (startTime < 0 && endTime < 0) {
                // no explicit range: use the packet range found within the day of the given date
                long minStartTime = FileNameUtils.adjustTimeToResolution(date, 86400000L);
                long maxEndTime = minStartTime + 86400000L;
                Pair<Long, Long> pair = flowStore.queryPacketRange(new FlowStoreQueryParams().setQueryPath(queryPath).setTimeRange(minStartTime, maxEndTime));
                // A null pair means the device has no packets that day. Returning here leaves both
                // defaults at -1 and the default count at 0.
                if (pair == null) {
                    return;
                }
                defaultStartTime = pair.getFirst();
                defaultEndTime = pair.getSecond();
                LOGGER.debug(() -> "minStartTime: " + minStartTime + ", " + new Date(minStartTime));
                LOGGER.debug(() -> "maxEndTime: " + maxEndTime + ", " + new Date(maxEndTime));
                LOGGER.debug(() -> "this.defaultStartTime: " + defaultStartTime + ", " + new Date(defaultStartTime));
                LOGGER.debug(() -> "this.defaultEndTime: " + defaultEndTime + ", " + new Date(defaultEndTime));
                // widen the count range by ten seconds on each side while it stays within the day
                long adjustedStartTime = this.defaultStartTime;
                // The start is widened only when it is positive and more than 10,000 ms after the
                // day start, so the result stays inside the day. With day start M and packet start
                // M+25,000 the count starts at M+15,000, while a packet start of M+8,000 is left
                // unchanged. The end follows the same rule against the day end.
                if (adjustedStartTime > 0 && adjustedStartTime - minStartTime > 10 * 1000) {
                    adjustedStartTime -= 10 * 1000;
                }
                long adjustedEndTime = this.defaultEndTime;
                if (adjustedEndTime > 0 && maxEndTime - adjustedEndTime > 10 * 1000) {
                    adjustedEndTime += 10 * 1000;
                }
                // These are effectively final copies so the logging lambdas below can capture the
                // adjusted values.
                long adjustedStartTimeFinal = adjustedStartTime;
                long adjustedEndTimeFinal = adjustedEndTime;
                LOGGER.debug(() -> "adjustedStartTime: " + adjustedStartTimeFinal + ", " + new Date(adjustedStartTimeFinal));
                LOGGER.debug(() -> "adjustedEndTime: " + adjustedEndTimeFinal + ", " + new Date(adjustedEndTimeFinal));
                // The range comes from this device's packets, but the count runs over the system
                // query path, which can cover more devices when a serial list was given.
                defaultTimeBasedCount = flowStore.queryApproximateStructureCount(new FlowStoreQueryParams().setQueryPath(queryPathForSystemQuery)
                        .setTimeRange(adjustedStartTime, adjustedEndTime).setStructureTypes(StructureType.FLOW_RECORD));
            } else {
                timeBasedCount = flowStore
                        .queryApproximateStructureCount(new FlowStoreQueryParams().setQueryPath(queryPathForSystemQuery).setTimeRange(startTime, endTime)
                                .setStructureTypes(StructureType.FLOW_RECORD));
            }

        } catch (Exception e) {
            // The exception is swallowed, so fields set before the failure keep their values. For
            // example, default start and end may be set while the default count is still 0.
            LOGGER.error(deviceInfoSystemName + ": Exception", e);
        }
    }

    public long getDefaultStartTime() {
        return defaultStartTime;
    }

    public long getDefaultEndTime() {
        return defaultEndTime;
    }

    /**
     * This count is meaningful only after execute has run in default mode. In explicit mode the
     * count goes to timeBasedCount instead.
     */
    public long getDefaultTimeBasedCount() {
        return defaultTimeBasedCount;
    }

    public long getTimeBasedCount() {
        return timeBasedCount;
    }
}
