package com.melritix.lanet.server.core.userdefinedsampleratio;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Map;

/**
 * Interface for listening to UserDefinedSampleRatio configuration changes.
 * <p>
 * Implementers are typically notified by a <code>UserDefinedSampleRatioService</code> when sampling ratio changes.
 */
public interface UserDefinedSampleRatioSettingsChangeListener {
    /**
     * Receive notification of configuration change
     *
     * @param settingsMap configuration map
     */
    void settingsChanged(final Map<DeviceSerial, Integer> settingsMap);
}
