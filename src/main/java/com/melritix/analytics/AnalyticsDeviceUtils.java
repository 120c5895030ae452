/*
 * Finds the devices whose settings point at an analytics node that AnalyticsNodeUtils recognises.
 * It reads every device's settings from the config manager in one bulk call and keeps the serials
 * whose settings pass isAnalyticsDevice.
 */
package com.melritix.analytics;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AnalyticsDeviceUtils {
    public static Set<DeviceSerial> getAnalyticsSerials(final SdfConfigManager configManager) {
        ValidationUtils.checkNull(configManager);

        // The bulk map is filtered on its values and reduced to its keys, so the result is an
        // unordered set, and an empty map gives an empty set.
        return configManager.getDeviceSettingsBulk()
                            .entrySet()
                            .stream()
                            .filter(entry -> isAnalyticsDevice(entry.getValue()))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toSet());
    }

    public static boolean isAnalyticsDevice(final DeviceSettings deviceSettings) {
        ValidationUtils.checkNull(deviceSettings);
        final String analyticsNodeName = deviceSettings.getAnalyticsNode();
        // A device with no analytics node name is treated as non-analytics, and isAnalyticsNode
        // only ever receives a non-null name.
        return analyticsNodeName != null && AnalyticsNodeUtils.isAnalyticsNode(analyticsNodeName);
    }
}
