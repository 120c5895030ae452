package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;

/**
 * Alert data that is bound to a trigger context
 */
public interface ContextualAlertData {
    /**
     * The implementation returns the context of its trigger id.
     */
    TriggerContext getContext();
}
