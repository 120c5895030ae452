/*
 * Callback that receives each TriggerConfigEvent, whose isUnique flag accompanies the config.
 */
package com.melritix.lanet.commons.core.alerts;

public interface TriggerConfigListener {
    void triggerConfigEvent(TriggerConfigEvent event);
}
