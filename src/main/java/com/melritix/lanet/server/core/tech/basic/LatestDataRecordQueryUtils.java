package com.melritix.lanet.server.core.tech.basic;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that size the time window in which a device's latest polled records are looked
 * for.
 */
public class LatestDataRecordQueryUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private LatestDataRecordQueryUtils() {

    }

    /**
     * Returns the polling interval for the given device.
     *
     * @param deviceSerial
     * @param configManager
     * @return long
     */
    public static long getPollingIntervalForDevice(DeviceSerial deviceSerial, SdfConfigManager configManager) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        long pollingInterval;
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
        // Devices without settings fall back to a 30000 ms polling interval.
        if (deviceSettings == null) {
            pollingInterval = 30000L;
        } else {
            pollingInterval = deviceSettings.getPollInterval();
        }
        return pollingInterval;
    }

    /**
     * Returns a multiplier based on the polling interval used to poll data from
     * the devices.
     *
     * @return int
     */
    public static int getPollingIntervalMultiplier(long pollingInterval) {
        if (pollingInterval <= PollingInterval.TEN_SECONDS.getMillis()) {
            return 6;
        } else if (pollingInterval <= PollingInterval.THIRTY_SECONDS.getMillis()) {
            return 4;
        } else if (pollingInterval <= PollingInterval.ONE_MINUTE.getMillis()) {
            return 3;
        } else {
            return 2;
        }

    }

    /**
     * Returns the time range in which latest data should be found in data
     * stores.
     *
     * @param deviceSerial
     * @param configManager
     * @param flowStore
     * @param sampleCount
     * @return LongRange
     */
    public static LongRange getQueryTimeRange(DeviceSerial deviceSerial, SdfConfigManager configManager, FlowStore flowStore, int sampleCount) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(flowStore);
        long pollingInterval = getPollingIntervalForDevice(deviceSerial, configManager);
        // The end is one second after now, so records stamped slightly ahead of this clock still
        // fall inside.
        Long endTime = System.currentTimeMillis() + 1000;
        int pollingIntervalMultiplier = getPollingIntervalMultiplier(pollingInterval);
        // The int sample count is widened to long here. For example, a 30000 ms interval with
        // multiplier 4 and one sample gives start = end - 120000.
        long startTime = endTime - (sampleCount * pollingInterval * pollingIntervalMultiplier);
        return new LongRange(startTime, endTime);
    }

    /**
     * Returns the time range in which latest data should be found in data
     * stores.
     *
     * @param deviceSerial
     * @param configManager
     * @param flowStore
     * @return LongRange
     */
    public static LongRange getQueryTimeRange(DeviceSerial deviceSerial, SdfConfigManager configManager, FlowStore flowStore) {
        return getQueryTimeRange(deviceSerial, configManager, flowStore, 1);
    }

}
