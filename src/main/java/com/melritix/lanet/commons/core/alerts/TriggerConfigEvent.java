/*
 * Carries one non-null TriggerConfig plus a uniqueness flag to TriggerConfigListener callbacks;
 * both values are set once, in the constructor.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class TriggerConfigEvent implements Serializable {

    private final TriggerConfig triggerConfig;
    /**
     * Assigned only in the constructor, and no method changes it afterwards.
     */
    private boolean isUnique;

    public TriggerConfigEvent(TriggerConfig triggerConfig, boolean isUnique) {
        if (triggerConfig == null) {
            throw new IllegalArgumentException("triggerConfig is null");
        }
        this.triggerConfig = triggerConfig;
        this.isUnique = isUnique;
    }

    public TriggerConfig getTriggerConfig() {
        return triggerConfig;
    }

    public boolean isUnique() {
        return isUnique;
    }
}
