/*
 * Adds registration and removal of interface status change listeners on top of the server
 * hierarchy model's loaded and loading setters.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.commons.monitormodel.InterfaceStatusChangeListener;

public interface ServiceHierarchyMonitorModel
        extends ServerHierarchyMonitorModel {
    void addInterfaceStatusChangeListener(InterfaceStatusChangeListener listener);
    void removeInterfaceStatusChangeListener(InterfaceStatusChangeListener listener);
}
