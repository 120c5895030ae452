/*
 * Colors a table cell by the alert state of one value under one trigger. The constructor builds an
 * AlertStateTracker from the value, trigger and helper. Both color methods ask that tracker for
 * the current state, which polls the helper and may notify listeners registered through this
 * class, then look that state up in the color mapping. Releasing forwards to the helper at most
 * once.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.table.TableCellColorResolver;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;

import java.awt.Color;

public class AlertStateTableCellColorResolver<T extends Comparable<T>> implements TableCellColorResolver<T> {
    private final T value;
    private final TriggerId alertTriggerId;
    private final AlertStateResolverHelper alertStateResolverHelper;
    private final AlertStateTableCellColorMapping alertStateColorMapping;
    private final AlertStateTracker alertStateTracker;
    /**
     * Set by the first release call so that later calls do nothing.
     */
    private volatile boolean released = false;

    public AlertStateTableCellColorResolver(T value, TriggerId alertTriggerId,
            AlertStateResolverHelper alertStateResolverHelper, AlertStateTableCellColorMapping alertStateColorMapping) {
        // The value itself may be null; only the trigger, helper and mapping are required.
        ValidationUtils.checkNull(alertTriggerId);
        ValidationUtils.checkNull(alertStateResolverHelper);
        ValidationUtils.checkNull(alertStateColorMapping);
        this.value = value;
        this.alertTriggerId = alertTriggerId;
        this.alertStateResolverHelper = alertStateResolverHelper;
        this.alertStateColorMapping = alertStateColorMapping;
        this.alertStateTracker = new AlertStateTracker<>(value, alertTriggerId, alertStateResolverHelper);
    }

    public AlertStateTracker getAlertStateTracker() {
        return alertStateTracker;
    }

    public void addAlertStateResolverListener(AlertStateTracker.AlertStateResolverListener listener) {
        alertStateTracker.addAlertStateResolverListener(listener);
    }

    public void removeAlertStateResolverListener(AlertStateTracker.AlertStateResolverListener listener) {
        alertStateTracker.removeAlertStateResolverListener(listener);
    }

    public T getValue() {
        return value;
    }

    public TriggerId getTriggerId() {
        return alertTriggerId;
    }

    public AlertState getAlertState() {
        return alertStateTracker.getAlertState();
    }

    /**
     * The value argument is ignored: the color comes from the state tracked for the value given at
     * construction, passed to the mapping together with isSelected, so every cell sharing this
     * resolver gets the same color.
     */
    @Override
    public Color getBackgroundColor(T value, boolean isSelected) {
        return alertStateColorMapping.getBackgroundColor(getAlertState(), isSelected);
    }

    @Override
    public Color getForegroundColor(T value, boolean isSelected) {
        return alertStateColorMapping.getForegroundColor(getAlertState(), isSelected);
    }

    public AlertStateResolverHelper getAlertStateResolver() {
        return alertStateResolverHelper;
    }

    /**
     * The volatile flag turns repeated release calls into no-ops after the first, so the helper's
     * release is not requested again from this resolver.
     */
    @Override
    public void release() {
        if (!released) {
            released = true;
            alertStateResolverHelper.release();
        }
    }
}
