/*
 * Callback that receives a batch of alerts as one list.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.lanet.commons.core.alerts.alert.Alert;

import java.util.List;

public interface AlertListener {
    void alertsDispatched(List<Alert> alerts);
}
