/*
 * Exposes a HierarchyMonitorModel as a StatusEngine: listener registration is passed to the model,
 * and the model itself is returned as is.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.StatusEngine;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class LiveActionStatusEngineImpl implements StatusEngine {

    private static final Logger LOGGER = LogManager.getLogger();

    private final HierarchyMonitorModel monitorModel;

    /**
     * @param monitorModel The model handled by this engine. Must not be null.
     */
    public LiveActionStatusEngineImpl(HierarchyMonitorModel monitorModel) {

        // The model is final and checked once here, so every later method can use it without a
        // null test.
        if (monitorModel == null) {
            throw new IllegalArgumentException("monitorModel is null");
        }

        this.monitorModel = monitorModel;
    }

    @Override
    public void addMonitorModelListener(MonitorModelListener listener) {

        // A null listener is rejected with IllegalArgumentException before the model is touched,
        // and removal applies the same rule.
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        this.monitorModel.addMonitorModelListener(listener);
    }

    @Override
    public void removeMonitorModelListener(MonitorModelListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        this.monitorModel.removeMonitorModelListener(listener);
    }

    @Override
    public HierarchyMonitorModel getHierarchyMonitorModel() {
        // Returns the same instance given to the constructor, not a copy.
        return monitorModel;
    }
}
