/*
 * Wraps another sample ratio service so callers can read settings and register listeners but
 * cannot change settings. Reads and listener registration go straight to the delegate, so the
 * wrapper shows whatever the delegate currently holds. Both write methods throw
 * UnsupportedOperationException.
 */
package com.melritix.lanet.server.core.userdefinedsampleratio;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Map;

/**
 * Unmodifiable user defined sample ratio service.
 */
public class UnmodifiableUserDefinedSampleRatioService implements UserDefinedSampleRatioService {
    /**
     * Receives every read and listener call; the wrapper keeps no state of its own.
     */
    private final UserDefinedSampleRatioService delegate;

    /**
     * Constructor.
     *
     * @param delegate delegate
     */
    public UnmodifiableUserDefinedSampleRatioService(final UserDefinedSampleRatioService delegate) {
        ValidationUtils.checkNull(delegate);

        this.delegate = delegate;
    }

    @Override
    public ImmutableMap<DeviceSerial, Integer> getSettings() {
        return delegate.getSettings();
    }

    @Override
    public void setSettings(final Map<DeviceSerial, Integer> userDefinedSampleRatioSettingsMap) {
        // Writes are refused rather than forwarded, whatever the map holds, including an empty
        // map; updateSettings behaves the same way.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void updateSettings(final Map<DeviceSerial, Integer> updatedUserDefinedSampleRatioSettingsMap) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void addListener(final UserDefinedSampleRatioSettingsChangeListener listener) {
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(final UserDefinedSampleRatioSettingsChangeListener listener) {
        delegate.removeListener(listener);
    }
}
