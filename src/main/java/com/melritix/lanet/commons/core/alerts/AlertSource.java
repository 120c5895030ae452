/*
 * Registration point for AlertListener callbacks, offering add and remove.
 */
package com.melritix.lanet.commons.core.alerts;

public interface AlertSource {
    void addAlertListener(AlertListener listener);

    void removeAlertListener(AlertListener listener);
}
