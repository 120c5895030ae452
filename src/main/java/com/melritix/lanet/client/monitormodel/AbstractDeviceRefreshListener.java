package com.melritix.lanet.client.monitormodel;

import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;

/**
 * An {@link AbstractDeferredInitializedEnhancedMonitorModelListener} initialized at construction
 * with the model it is going to listen to. The caller still registers it with the model.
 */
public abstract class AbstractDeviceRefreshListener extends AbstractDeferredInitializedEnhancedMonitorModelListener {

	public AbstractDeviceRefreshListener(HierarchyMonitorModel hierarchyMonitorModel) {
		init(hierarchyMonitorModel);
	}
}
