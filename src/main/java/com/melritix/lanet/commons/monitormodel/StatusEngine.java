package com.melritix.lanet.commons.monitormodel;

import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;

/**
 * Gives access to the hierarchy monitor model and holds the MonitorModelListeners registered with
 * this engine.
 */
public interface StatusEngine {

	HierarchyMonitorModel getHierarchyMonitorModel();

	/**
	 * Adds a {@link MonitorModelListener}.
	 * @param listener to add
	 */
	void addMonitorModelListener(MonitorModelListener listener);

	/**
	 * Removes a {@link MonitorModelListener}.
	 * @param listener to remove
	 */
	void removeMonitorModelListener(MonitorModelListener listener);
}
