/*
 * Wraps an IpslaThresholdSettings value as a serializable event: the constructor passes the
 * settings to ValidationUtils.checkNull before storing them, and getSettings returns that stored
 * object.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.io.Serializable;

public class IpslaThresholdEvent implements Serializable {
    private final IpslaThresholdSettings settings;

    public IpslaThresholdEvent(IpslaThresholdSettings settings) {
        super();

        ValidationUtils.checkNull(settings);

        this.settings = settings;
    }

    public IpslaThresholdSettings getSettings() {
        return settings;
    }
}
