/*
 * Extends JIDE's AlertGroup so that alerts added through it can be counted and read by position.
 * Each add and remove is mirrored into its own list.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.alert.Alert;
import com.jidesoft.alert.AlertGroup;

import java.util.ArrayList;
import java.util.List;

/** Wrapper to access Alerts hidden inside JIDE's AlertGroup */
public class AdvisoryAlertGroup extends AlertGroup {

    /**
     * Holds alerts in the order they were added and changes only through add and remove below.
     */
    private List<Alert> visibleAlerts = new ArrayList<>();

    @Override
    public void add(Alert alert) {
        super.add(alert);
        visibleAlerts.add(alert);
    }

    @Override
    public void remove(Alert alert) {
        super.remove(alert);
        visibleAlerts.remove(alert);
    }

    public int getAlertsCount() {
        return visibleAlerts.size();
    }

    /**
     * An index at or past the size throws IllegalArgumentException with the count; a negative
     * index reaches List.get, which throws IndexOutOfBoundsException.
     */
    public Alert getAlert(int index) {
        if (visibleAlerts.size() > index) {
            return visibleAlerts.get(index);
        } else {
            throw new IllegalArgumentException("No alert for index: " + index + ", Alert count: " + visibleAlerts.size());
        }
    }
}
