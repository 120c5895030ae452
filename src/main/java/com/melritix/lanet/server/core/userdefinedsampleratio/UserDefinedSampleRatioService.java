package com.melritix.lanet.server.core.userdefinedsampleratio;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Map;

/**
 * Per-device sample ratios keyed by DeviceSerial. Writes may be refused: the unmodifiable wrapper
 * throws UnsupportedOperationException from both setSettings and updateSettings. Adding a listener
 * calls settingsChanged at once, so it starts with the current map. Adding a listener twice, or
 * removing an unknown one, has no effect.
 */
public interface UserDefinedSampleRatioService {
    /**
     * Gets the user defined sample ratio for each device.
     *
     * @return the user defined sample ratio for each device
     */
    ImmutableMap<DeviceSerial, Integer> getSettings();

    /**
     * Sets the user defined sample ratio for each device.
     *
     * @param userDefinedSampleRatioSettingsMap the user defined sample ratio for each device
     */
    void setSettings(final Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap);

    /**
     * Updates the user defined sample ratio for each device.
     *
     * @param updatedUserDefinedSampleRatioSettingsMap the user defined sample ratio for each device
     */
    void updateSettings(final Map<DeviceSerial, Integer> updatedUserDefinedSampleRatioSettingsMap);

    /**
     * Adds a <code>UserDefinedSampleRatioSettingsChangeListener</code> for being notified when the user defined sample ratio settings change.
     * <p>
     * When a listener is added, it's <code>settingsChanged</code> method is called, so no need to explicitly query the <code>UserDefinedSampleRatioService</code> to get the current user defined sample ratio settings when you listen.
     * <p>
     * If a request is made to add an already registered listener, this operation is ignored.
     *
     * @param listener the listener to add
     */
    void addListener(final UserDefinedSampleRatioSettingsChangeListener listener);

    /**
     * Removes a <code>UserDefinedSampleRatioSettingsChangeListener</code>.
     * <p>
     * If a request is made to remove a non-registered listener, this operation is ignored.
     *
     * @param listener the listener to remove
     */
    void removeListener(UserDefinedSampleRatioSettingsChangeListener listener);
}
