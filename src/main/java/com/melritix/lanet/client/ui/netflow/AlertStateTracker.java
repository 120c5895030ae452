/*
 * Tracks the last alert state seen for one value under one trigger and reports changes. Each
 * getAlertState call asks the helper afresh and compares the answer with the stored state. When
 * they differ, it stores the new state and dispatches alertStateChanged with the old and new
 * values to registered listeners; an unchanged state sends nothing.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AlertStateTracker<T extends Comparable<T>> implements AlertStateResolver {
    private final EventDispatcher<AlertStateResolverListener> listeners = EventDispatcher.makeDispatcher(AlertStateResolverListener.class);
    private final T value;
    private final TriggerId alertTriggerId;
    private final AlertStateResolverHelper alertStateResolverHelper;
    /**
     * Starts as UNKNOWN, so the first query that returns any other state fires a change from
     * UNKNOWN to that state.
     */
    private volatile AlertState alertState = AlertState.UNKNOWN;

    public AlertStateTracker(T value, TriggerId alertTriggerId, AlertStateResolverHelper alertStateResolverHelper) {
        ValidationUtils.checkNull(alertTriggerId);
        ValidationUtils.checkNull(alertStateResolverHelper);
        this.value = value;
        this.alertTriggerId = alertTriggerId;
        this.alertStateResolverHelper = alertStateResolverHelper;
    }

    @Override
    public AlertState getAlertState() {
        // The helper is queried on every call, including each time a table cell is colored, so a
        // change is noticed only when someone asks for the state.
        AlertState newAlertState = alertStateResolverHelper.getAlertState(alertTriggerId, value);
        AlertState oldAlertState = alertState;
        if (oldAlertState != newAlertState) {
            alertState = newAlertState;
            listeners.getDispatchingProxy().alertStateChanged(oldAlertState, newAlertState);
            listeners.syncListeners();
        }
        return alertState;
    }

    public void addAlertStateResolverListener(AlertStateResolverListener listener) {
        // Null listeners are rejected on both add and remove.
        ValidationUtils.checkNull(listener);
        listeners.addListener(listener);
    }

    public void removeAlertStateResolverListener(AlertStateResolverListener listener) {
        ValidationUtils.checkNull(listener);
        listeners.removeListener(listener);
    }

    public interface AlertStateResolverListener {
        void alertStateChanged(AlertState oldAlertState, AlertState newAlertState);
    }
}
